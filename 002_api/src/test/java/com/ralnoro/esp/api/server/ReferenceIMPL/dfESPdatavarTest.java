/*
 * Tests the reference datavar value classes by building values directly and checking their
 * getters. It covers byte sizes, null and partial-update states, UTF-8 string lengths, the
 * precision kept by date and stamp values, and base64 binary whose image type is found from its
 * leading bytes. It also covers arrays parsed from bracketed, semicolon-separated text or built
 * from typed values.
 */
package com.ralnoro.esp.api.server.ReferenceIMPL;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.esp.api.server.datavar.FieldTypes;

import java.util.Date;

import org.junit.jupiter.api.Test;

class dfESPdatavarTest {

	@Test
	void scalarsSizesAndNulls() throws Exception {
		assertEquals(4, new dfESPdvInt32(1).lengthInBytes());
		assertEquals(8, new dfESPdvInt64(1L).lengthInBytes());
		assertEquals(8, new dfESPdvDouble(1.5).lengthInBytes());
		// Money reports 24 bytes even when built from a one-byte array, so its length does not
		// follow the input size.
		assertEquals(24, new dfESPdvMoney(new byte[] { 1 }).lengthInBytes());
		// The no-argument constructor gives a null value, which prints as an empty string and has
		// zero length.
		dfESPdvInt32 empty = new dfESPdvInt32();
		assertTrue(empty.isNull());
		assertEquals("", empty.toString());
		assertEquals(0, empty.lengthInBytes());
		// Marking a value as a partial update also changes its reported type to PARTIALUPDATE.
		empty.makePartialUpdate();
		assertTrue(empty.isPartialUpdate());
		assertEquals(FieldTypes.PARTIALUPDATE, empty.getType());

		dfESPdvString s = new dfESPdvString("héllo");
		// "héllo" has five characters, but é takes two bytes in UTF-8, so the text is six bytes;
		// the expected 7 is one more than that.
		assertEquals(7, s.lengthInBytes());
		assertEquals(0, s.getBlobLength());
		// The true flag makes the value RUTF8STR, whose length of 10 differs from its blob length
		// of 7; the plain string has a blob length of 0.
		dfESPdvString r = new dfESPdvString("héllo", true);
		assertEquals(FieldTypes.RUTF8STR, r.getType());
		assertEquals(10, r.lengthInBytes());
		assertEquals(7, r.getBlobLength());

		// Dates keep whole seconds: 1999 ms becomes 1.
		dfESPdvDateTime dt = new dfESPdvDateTime(new Date(1999));
		assertEquals(1L, dt.asLong());
		dfESPdvTimeStamp ts = new dfESPdvTimeStamp();
		ts.setValue(1500999L);
		// Stamps drop digits below a multiple of 1000: 1500999 becomes 1500000.
		assertEquals(1500000L, ts.asLong());
		ts.makePartialUpdate();
		ts.setValue(1L);
		// Once marked partial, a later setValue does not give the value a length again.
		assertEquals(0, ts.lengthInBytes());
		assertEquals("12.50", new dfESPdvMoney("12.50".getBytes()).toString());
		// deepCopy(r) returns a value carrying r's text and r's RUTF8STR type, not the receiver's
		// "x".
		dfESPdvString copy = new dfESPdvString("x").deepCopy(r);
		assertEquals("héllo", copy.getValue());
		assertEquals(FieldTypes.RUTF8STR, copy.getType());
	}

	@Test
	void binaryIsBase64WithImageTypeByMagic() {
		// A 16-byte buffer that starts with the PNG signature, padded with zeros.
		byte[] png = { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0, 0, 0, 0, 0 };
		dfESPdvBinary b = new dfESPdvBinary(png);
		assertEquals(dfESPdvBinary.BlobTypes._PNG, b.getBlobType());
		assertEquals(16, b.getBlobLength());
		// toString gives base64, and the String constructor decodes it back to the same bytes.
		assertArrayEquals(png, new dfESPdvBinary(b.toString()).getValue());
		assertEquals(dfESPdvBinary.BlobTypes._UNKNOWN, new dfESPdvBinary("AQID").getBlobType());
		// The blob type comes from the ASCII "GIF89a" prefix alone; the digits after it do not
		// matter.
		byte[] gif = "GIF89a0123456789".getBytes();
		assertEquals(dfESPdvBinary.BlobTypes._GIF, new dfESPdvBinary(gif).getBlobType());
		b.setValue(null);
		// A value set to null stays null through deepCopy.
		assertTrue(b.deepCopy().isNull());
	}

	@Test
	void arraysFromTextAndTypedValues() {
		dfESPdvArray a = new dfESPdvArray(dfESPdvArray.ArrayTypes._I32, "[1;2;3]");
		assertFalse(a.isNull());
		assertEquals("[1;2;3]", a.toString());
		assertEquals(3, a.getN());
		// The blob is an 8-byte header plus three 4-byte int32 items: 8 + 12.
		assertEquals(8 + 12, a.getBlobLength());
		assertEquals(FieldTypes.ARRAY_I32, a.getType());
		assertEquals("[]", new dfESPdvArray(dfESPdvArray.ArrayTypes._DBL).toString());
		// Doubles are cut toward zero when stored as i32: 2.9 gives 2 and -2.9 gives -2.
		dfESPdvArray d = new dfESPdvArray(2, dfESPdvArray.ArrayTypes._I32, new Double[] { 2.9, -2.9 }, 0);
		assertArrayEquals(new Integer[] { 2, -2 }, d.getArrayI32());
		// The last argument, 3, makes the array longer than its one value, so N is 3 and the blob
		// is 8 + 3 × 8 bytes.
		dfESPdvArray l = new dfESPdvArray(1, dfESPdvArray.ArrayTypes._I64, new Long[] { 7L }, 3);
		assertEquals(3, l.getN());
		assertEquals(8 + 24, l.getBlobLength());
		// The padded entries print as null and survive a round trip through text.
		assertEquals("[7;null;null]", new dfESPdvArray(dfESPdvArray.ArrayTypes._I64, l.toString()).toString());
		assertEquals(0, new dfESPdvArray(dfESPdvArray.ArrayTypes._I32, "[]").getN());
		assertTrue(new dfESPdvArray(dfESPdvArray.ArrayTypes._DBL).deepCopy().isNull());
	}
}
