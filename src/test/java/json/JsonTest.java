/*
 * Tests that values written by JsonWriter.toJson come back equal from JsonReader.fromJson. Each
 * read is given a target Type: a Class for beans, enums and boxed values, or a field's generic
 * type taken by reflection from Song for element-typed collections. Further cases check text that
 * is not JSON, JSON null in a bean, and the exceptions raised for bad input or unsupported types.
 */
package json;

import static org.junit.Assert.*;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JsonTest {

	enum Mode { LOOP, ONCE }

	static class Item {
		String name;
		double gain;
	}

	static class Song {
		String title;
		int tempo;
		Date saved;
		Mode mode;
		List<Item> items;
		Map<String, Integer> volumes;
		long[] marks;
		List<Long> ticks;
		Mode[] modes;
	}

	/**
	 * The declared generic type of a Song field, for example List<Long> for "ticks", gives the
	 * reader a parameterized type that a class literal cannot express.
	 */
	static Type type(String field) throws Exception {
		return Song.class.getDeclaredField(field).getGenericType();
	}

	static Item item(String name, double gain) {
		Item item = new Item();
		item.name = name;
		item.gain = gain;
		return item;
	}

	@Test
	public void beanGoesThroughToJsonAndBackEqual() {
		Song song = new Song();
		song.title = "鼓 \"loop\"";
		song.tempo = 120;
		song.saved = new Date(1700000000123L);
		song.mode = Mode.ONCE;
		// The gain 2 is an int literal widened to 2.0, which the second item's check compares with
		// zero tolerance.
		song.items = Arrays.asList(item("bass", 0.5), item("pad", 2));
		song.volumes = Collections.singletonMap("drum", 7);
		// 5000000000 is beyond int range, so this checks that long array elements keep their full
		// 64 bits.
		song.marks = new long[] { 3, 5000000000L };
		song.modes = new Mode[] { Mode.LOOP, Mode.ONCE };

		Song back = (Song) JsonReader.fromJson(JsonWriter.toJson(song), Song.class);

		assertEquals(song.title, back.title);
		assertEquals(120, back.tempo);
		assertEquals(song.saved, back.saved);
		assertEquals(Mode.ONCE, back.mode);
		assertEquals(2, back.items.size());
		assertEquals("pad", back.items.get(1).name);
		assertEquals(2.0, back.items.get(1).gain, 0);
		assertEquals(song.volumes, back.volumes);
		assertArrayEquals(song.marks, back.marks);
		assertArrayEquals(song.modes, back.modes);
	}

	@Test
	public void simpleValuesDatesEnumsAndCollectionsRoundTripAlone() throws Exception {
		// Each value is read back as its own runtime class: 42 boxes to Integer and 'c' to
		// Character.
		for (Object value : new Object[] { 42, "a \"b\"", true, 'c', new Date(5), Mode.LOOP }) {
			assertEquals(value, JsonReader.fromJson(JsonWriter.toJson(value), value.getClass()));
		}
		List<Item> items = Arrays.asList(item("x", 1.25));
		// The unchecked cast holds because type("items") asks for List<Item>, so the elements come
		// back as Item beans.
		List<Item> back = (List<Item>) JsonReader.fromJson(JsonWriter.toJson(items), type("items"));
		assertEquals(1.25, back.get(0).gain, 0);
		// A JSON null in a bean leaves a primitive field at its default.
		assertEquals(0, ((Song) JsonReader.fromJson("{\"tempo\":null,\"mode\":null}", Song.class)).tempo);
	}

	@Test
	public void textThatIsNotJsonGoesToTheReadersAsPlainText() throws Exception {
		// Empty text and null both read as null.
		assertNull(JsonReader.fromJson("", Integer.class));
		assertNull(JsonReader.fromJson(null, Integer.class));
		// Whitespace around a number is ignored, so " 12 " reads as 12.
		assertEquals(12, JsonReader.fromJson(" 12 ", Integer.class));
		// "{a" is not valid JSON, yet read as a String it comes back unchanged.
		assertEquals("{a", JsonReader.fromJson("{a", String.class));
		// The List<Long> target makes the elements Long, so they equal 1L and 2L under
		// List.equals.
		assertEquals(Arrays.asList(1L, 2L), JsonReader.fromJson(" [1,2] ", type("ticks")));
		// No reader makes a bean out of plain text: null.
		assertNull(JsonReader.fromJson("abc", Song.class));
		assertThrows(NumberFormatException.class, () -> JsonReader.fromJson("abc", Integer.class));
		assertThrows(IllegalArgumentException.class, () -> JsonReader.fromJson("FAST", Mode.class));
		assertThrows(IllegalArgumentException.class, () -> JsonReader.fromJson("{\"a\":}", Song.class));
		// A raw collection type is rejected.
		assertThrows(IllegalArgumentException.class, () -> JsonReader.fromJson("[1]", List.class));
		// A bare Object cannot be written.
		assertThrows(IllegalArgumentException.class, () -> JsonWriter.toJson(new Object()));
	}
}
