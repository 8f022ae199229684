/**
 * Null marker that equals null or itself and prints as null.
 */
final class JsonNull
{
	JsonNull()
	{
	}

	public final boolean equals(final Object object)
	{
		return object == null || object == this;
	}

	public final String toString()
	{
		return "null";
	}
}
