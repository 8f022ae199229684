/**
 * Checked exception carrying a message; wrapping a cause keeps only the cause's message text.
 */
public final class JsonException extends Exception
{
	public JsonException(String message)
	{
		super(message);
	}

	public JsonException(Throwable cause)
	{
		super(cause.getMessage());
	}
}
