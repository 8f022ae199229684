/*
 * Parses a bracketed list from a tokener into a Vector of values, accepting commas or semicolons
 * between items, and writes it back as bracketed text joined by commas. Index reads return null
 * outside the range, and getDouble converts Integer and String elements.
 */
import java.util.Vector;

public final class JsonArray
{
	private Vector elements;
	
	public JsonArray()
	{
		this.elements = new Vector();
	}
	
	/**
	 * An empty slot between separators becomes a null element, and a separator just before the
	 * closing bracket ends the list without adding an element.
	 */
	public JsonArray(final JsonTokener tokener) throws JsonException
	{
		this();

		if (tokener.nextClean() != '[')
		{
			throw tokener.syntaxError("A JSONArray text must start with '['");
		}
		if (tokener.nextClean() == ']')
		{
			return;
		}
		tokener.next();
		while (true)
		{
			if (tokener.nextClean() == ',')
			{
				tokener.next();
				this.elements.addElement(null);
			}
			else
			{
				tokener.next();
				this.elements.addElement(tokener.nextValue());
			}
			switch (tokener.nextClean())
			{
			case ']':
				return;
			case ',':
			case ';':
				if (tokener.nextClean() == ']')
				{
					return;
				}
				tokener.next();
				continue;
			default:
				throw tokener.syntaxError("Expected a ',' or ']'");
			}
		}
	}

	private String join(final String separator) throws JsonException
	{
		final int len = this.elements.size();
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; ++i)
		{
			if (i > 0)
			{
				sb.append(separator);
			}
			sb.append(JsonObject.valueToString(this.elements.elementAt(i)));
		}
		return sb.toString();
	}

	public final int length()
	{
		return this.elements.size();
	}

	public final Object get(final int index)
	{
		if (index < 0 || index >= this.elements.size())
		{
			return null;
		}
		return this.elements.elementAt(index);
	}
	
	/**
	 * Integer and String elements convert; any other type, a missing index or an unparsable string
	 * gives NaN.
	 */
	public final double getDouble(final int index, final double defaultValue)
	{
		try
		{
			final Object object = this.get(index);
			String className = object.getClass().toString();
			if (className.compareTo("class java.lang.Integer") == 0)
			{
				return ((Integer)object).doubleValue();
			}
			if (className.compareTo("class java.lang.String") == 0)
			{
				return Double.parseDouble((String)object);
			}
			return Double.NaN;
		}
		catch (Exception e)
		{
			return Double.NaN;
		}
	}

	/**
	 * Returns null if serializing any element throws.
	 */
	public final String toString()
	{
		try
		{
			return new StringBuffer("[").append(this.join(",")).append(']').toString();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
