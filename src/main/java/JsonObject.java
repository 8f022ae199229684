import java.util.Enumeration;
import java.util.Hashtable;

public final class JsonObject
{
	/**
	 * The one JSON null. JsonNull equals Java null too, so NULL.equals(missing) is true.
	 */
	public static final Object NULL = new JsonNull();

	private final Hashtable values;

	public JsonObject(final String source) throws JsonException
	{
		this(new JsonTokener(source));
	}

	/**
	 * Pairs are separated by ',' or ';', as JsonArray separates elements, and a separator
	 * directly before '}' ends the object.
	 */
	public JsonObject(final JsonTokener tokener) throws JsonException
	{
		this.values = new Hashtable();

		if (tokener.nextClean() != '{')
		{
			throw tokener.syntaxError("A JSONObject text must start with '{'");
		}
		if (tokener.nextClean() == '}')
		{
			return;
		}
		tokener.next();
		while (true)
		{
			final char c = tokener.nextClean();
			if (c == 0 || c == '{' || c == '[')
			{
				throw tokener.syntaxError("Expected a key");
			}
			tokener.next();
			final String key = tokener.nextValue().toString();
			if (tokener.nextClean() != ':')
			{
				throw tokener.syntaxError("Expected a ':' after a key");
			}
			this.values.put(key, tokener.nextValue());
			switch (tokener.nextClean())
			{
			case '}':
				return;
			case ',':
			case ';':
				if (tokener.nextClean() == '}')
				{
					return;
				}
				tokener.next();
				continue;
			default:
				throw tokener.syntaxError("Expected a ',' or '}'");
			}
		}
	}

	public final Enumeration keys()
	{
		return this.values.keys();
	}

	/**
	 * The value when it is an object, else null.
	 */
	public final JsonObject getObject(final String key)
	{
		final Object object = this.values.get(key);
		return object instanceof JsonObject ? (JsonObject)object : null;
	}

	/**
	 * The value when it is an array, else null.
	 */
	public final JsonArray getArray(final String key)
	{
		final Object object = this.values.get(key);
		return object instanceof JsonArray ? (JsonArray)object : null;
	}

	/**
	 * True for a JSON null and for a missing key.
	 */
	public final boolean isNull(final String key)
	{
		return NULL.equals(this.values.get(key));
	}

	/**
	 * Only Integer and numeric String values convert, as in JsonArray.getDouble. Anything else,
	 * a missing key included, gives NaN.
	 */
	public final double getDouble(final String key)
	{
		final Object object = this.values.get(key);
		try
		{
			if (object instanceof Integer)
			{
				return ((Integer)object).doubleValue();
			}
			if (object instanceof String)
			{
				return Double.parseDouble((String)object);
			}
		}
		catch (Exception e)
		{
		}
		return Double.NaN;
	}

	/**
	 * The value's text, or null for a missing key.
	 */
	public final String getString(final String key)
	{
		final Object object = this.values.get(key);
		return object == null ? null : object.toString();
	}

	/**
	 * A value's JSON text: strings quoted and escaped, null and NULL as null, objects and arrays
	 * through their toString.
	 */
	public static String valueToString(final Object value)
	{
		if (value == null || NULL.equals(value))
		{
			return "null";
		}
		if (value instanceof String)
		{
			return quote((String)value);
		}
		return value.toString();
	}

	private static String quote(final String string)
	{
		final StringBuffer sb = new StringBuffer("\"");
		for (int i = 0; i < string.length(); ++i)
		{
			final char c = string.charAt(i);
			switch (c)
			{
			case '"':
			case '\\':
				sb.append('\\').append(c);
				break;
			case '\b':
				sb.append("\\b");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\r':
				sb.append("\\r");
				break;
			default:
				if (c < ' ')
				{
					final String hex = Integer.toHexString(c);
					sb.append("\\u").append("0000".substring(hex.length())).append(hex);
				}
				else
				{
					sb.append(c);
				}
			}
		}
		return sb.append('"').toString();
	}

	public final String toString()
	{
		final StringBuffer sb = new StringBuffer("{");
		final Enumeration keys = this.values.keys();
		while (keys.hasMoreElements())
		{
			final Object key = keys.nextElement();
			if (sb.length() > 1)
			{
				sb.append(',');
			}
			sb.append(quote(key.toString())).append(':').append(valueToString(this.values.get(key)));
		}
		return sb.append('}').toString();
	}
}
