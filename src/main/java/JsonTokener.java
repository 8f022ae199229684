/**
 * Reads JSON text one character at a time for JsonObject and JsonArray.
 */
public final class JsonTokener
{
	private final String source;
	private int index;

	public JsonTokener(final String source)
	{
		this.source = source;
		this.index = 0;
	}

	/**
	 * Steps back one character, so the character read last is read again.
	 */
	public final void next()
	{
		if (this.index > 0)
		{
			--this.index;
		}
	}

	/**
	 * Past the end of the text this gives 0, and still counts as a read for next().
	 */
	private char read()
	{
		final char c = this.index < this.source.length() ? this.source.charAt(this.index) : 0;
		++this.index;
		return c;
	}

	/**
	 * The next character that is not whitespace, or 0 at the end of the text.
	 */
	public final char nextClean()
	{
		char c;
		do
		{
			c = this.read();
		}
		while (c != 0 && c <= ' ');
		return c;
	}

	public final JsonException syntaxError(final String message)
	{
		return new JsonException(message + " at character " + this.index);
	}

	/**
	 * Reads a quoted string whose opening quote has been read, up to the matching quote.
	 */
	private String nextString(final char quote) throws JsonException
	{
		final StringBuffer sb = new StringBuffer();
		while (true)
		{
			char c = this.read();
			if (c == 0 || c == '\n' || c == '\r')
			{
				throw this.syntaxError("Unterminated string");
			}
			if (c == quote)
			{
				return sb.toString();
			}
			if (c == '\\')
			{
				c = this.read();
				switch (c)
				{
				case 'b':
					sb.append('\b');
					break;
				case 't':
					sb.append('\t');
					break;
				case 'n':
					sb.append('\n');
					break;
				case 'f':
					sb.append('\f');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 'u':
					if (this.index + 4 > this.source.length())
					{
						throw this.syntaxError("Unterminated escape");
					}
					try
					{
						sb.append((char)Integer.parseInt(this.source.substring(this.index, this.index + 4), 16));
					}
					catch (NumberFormatException e)
					{
						throw this.syntaxError("Illegal escape");
					}
					this.index += 4;
					break;
				case '"':
				case '\'':
				case '\\':
				case '/':
					sb.append(c);
					break;
				default:
					throw this.syntaxError("Illegal escape");
				}
			}
			else
			{
				sb.append(c);
			}
		}
	}

	/**
	 * An object, array, string, Boolean, JsonObject.NULL or Integer. Any other bare token is
	 * returned as its text, so "1.5" comes back as the String "1.5".
	 */
	public final Object nextValue() throws JsonException
	{
		char c = this.nextClean();
		switch (c)
		{
		case '"':
		case '\'':
			return this.nextString(c);
		case '{':
			this.next();
			return new JsonObject(this);
		case '[':
			this.next();
			return new JsonArray(this);
		}
		final StringBuffer sb = new StringBuffer();
		while (c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0)
		{
			sb.append(c);
			c = this.read();
		}
		this.next();
		final String token = sb.toString().trim();
		if (token.length() == 0)
		{
			throw this.syntaxError("Missing value");
		}
		if (token.equals("true"))
		{
			return Boolean.TRUE;
		}
		if (token.equals("false"))
		{
			return Boolean.FALSE;
		}
		if (token.equals("null"))
		{
			return JsonObject.NULL;
		}
		final char first = token.charAt(0);
		if ((first >= '0' && first <= '9') || first == '-')
		{
			try
			{
				return new Integer(Integer.parseInt(token));
			}
			catch (NumberFormatException e)
			{
			}
		}
		return token;
	}
}
