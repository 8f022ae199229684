/*
 * JUnit tests that pin down how JsonObject and JsonArray parse and read values: lenient separators
 * and empty array slots, nesting, string escapes, numeric coercion, getters checked by type, null
 * handling, error messages and toString round trips. Array cases are parsed by wrapping them as
 * the value of key a in an object, and getArray then reads them back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JsonTest
{
	private static JsonArray array(String text) throws JsonException
	{
		// The wrapping is needed because a bare top-level array is rejected, as the "[1]" case in
		// syntaxErrorsRaise shows.
		return new JsonObject("{\"a\":" + text + "}").getArray("a");
	}

	@Test
	public void emptyAndSemicolonSlots() throws JsonException
	{
		JsonArray a = array("[,1]");
		assertEquals(2, a.length());
		// A leading comma in "[,1]" makes a Java null slot, while a trailing comma in "[1,]" adds
		// no slot; semicolons separate like commas in both arrays and objects.
		assertNull(a.get(0));
		assertEquals(1, array("[1,]").length());
		assertEquals(0, array("[ ]").length());
		assertEquals(3, array("[1;2;3]").length());

		JsonObject o = new JsonObject("{\"x\":1;\"y\":2,}");
		assertEquals(1.0, o.getDouble("x"), 0);
		assertEquals(2.0, o.getDouble("y"), 0);
	}

	@Test
	public void nesting() throws JsonException
	{
		JsonObject o = new JsonObject("{\"a\": {\"b\": [ {\"c\": [1, 2]}, [3] ]}}");
		JsonArray b = o.getObject("a").getArray("b");
		assertEquals(2, b.length());
		assertEquals(2, ((JsonObject)b.get(0)).getArray("c").length());
		assertEquals(3.0, ((JsonArray)b.get(1)).getDouble(0, 0), 0);
	}

	@Test
	public void escapes() throws JsonException
	{
		JsonObject o = new JsonObject("{\"s\": \"q\\\" b\\\\ s\\/ n\\n t\\t u\\u0041\\u00e9\"}");
		assertEquals("q\" b\\ s/ n\n t\t uA\u00e9", o.getString("s"));
	}

	@Test
	public void numbers() throws JsonException
	{
		JsonObject o = new JsonObject("{\"i\": -42, \"d\": 1.5, \"s\": \"30\", \"w\": \"word\", \"t\": true}");
		assertEquals(-42.0, o.getDouble("i"), 0);
		assertEquals(1.5, o.getDouble("d"), 0);
		// The numeric string "30" converts to 30.0, but a non-numeric string, a boolean or a
		// missing key gives NaN instead of throwing.
		assertEquals(30.0, o.getDouble("s"), 0);
		assertTrue(Double.isNaN(o.getDouble("w")));
		assertTrue(Double.isNaN(o.getDouble("t")));
		assertTrue(Double.isNaN(o.getDouble("missing")));
		assertEquals("true", o.getString("t"));
		assertEquals(1.5, array("[1.5, 7]").getDouble(0, 0), 0);
		assertEquals(7.0, array("[1.5, 7]").getDouble(1, 0), 0);
	}

	@Test
	public void objectAndArrayOnlyForTheirTypes() throws JsonException
	{
		JsonObject o = new JsonObject("{\"o\": {}, \"a\": [], \"s\": \"x\", \"n\": 1}");
		assertNull(o.getObject("a"));
		assertNull(o.getObject("s"));
		assertNull(o.getArray("o"));
		assertNull(o.getArray("n"));
		assertNull(o.getObject("missing"));
		assertTrue(o.getObject("o") != null);
		assertTrue(o.getArray("a") != null);
	}

	@Test
	public void isNullForNullAndMissing() throws JsonException
	{
		JsonObject o = new JsonObject("{\"n\": null, \"z\": 0, \"e\": \"\"}");
		assertTrue(o.isNull("n"));
		assertTrue(o.isNull("missing"));
		assertFalse(o.isNull("z"));
		assertFalse(o.isNull("e"));
		// A JSON null is stored as the JsonObject.NULL sentinel, unlike the Java null left by an
		// empty slot.
		assertTrue(JsonObject.NULL.equals(array("[null]").get(0)));
	}

	@Test
	public void syntaxErrorsRaise()
	{
		String[] bad = { "", "[1]", "{\"a\" 1}", "{\"a\": 1", "{\"a\": 1 \"b\": 2}", "{\"a\": [1}",
				"{\"a\": [1", "{\"a\": \"open}", "{\"a\": \"\\x\"}", "{\"a\": \"\\u12\"}", "{\"a\": }" };
		for (int i = 0; i < bad.length; ++i)
		{
			try
			{
				new JsonObject(bad[i]);
				fail("parsed: " + bad[i]);
			}
			catch (JsonException e)
			{
				// indexOf("at character") > 0 means every syntax error must report its position
				// somewhere after the first character of the message.
				assertTrue(e.getMessage(), e.getMessage().indexOf("at character") > 0);
			}
		}
	}

	@Test
	public void toStringRendersJson() throws JsonException
	{
		assertEquals("[1,\"a\\\"b\",null,true,[],{}]", array("[1, \"a\\\"b\", null, true, [], {}]").toString());
		// An empty slot is written out as null, so "[,2]" renders as "[null,2]".
		assertEquals("[null,2]", array("[,2]").toString());
		assertEquals("{\"k\":[\"v\\n\"]}", new JsonObject("{\"k\": [\"v\\n\"]}").toString());
		// Parsing the output of toString again must give back the same values, which shows the
		// rendering is valid parser input.
		JsonObject round = new JsonObject(new JsonObject("{\"a\": 1, \"b\": {\"c\": \"d\"}}").toString());
		assertEquals("d", round.getObject("b").getString("c"));
		assertEquals(1.0, round.getDouble("a"), 0);
	}
}
