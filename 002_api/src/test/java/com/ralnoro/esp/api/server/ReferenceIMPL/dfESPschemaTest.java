/*
 * Tests schema text parsing: key fields marked with * come first internally, serialize round
 * trips, and malformed items are rejected while unknown types are kept.
 */
package com.ralnoro.esp.api.server.ReferenceIMPL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.server.datavar.FieldTypes;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class dfESPschemaTest {

	@Test
	void keysComeFirstInternallyAndSerializeRoundTrips() throws Exception {
		// Spaces around names and types are trimmed in the serialized form.
		dfESPschema s = new dfESPschema(" isin* : string,price:double,volume:int64,trantime*:date");
		assertEquals(4, s.getNumFields());
		assertEquals(2, s.getNumKeyFields());
		// The internal order is isin, trantime, price, volume; the reverse map sends price to 2,
		// volume to 3 and trantime to 1.
		assertEquals(Arrays.asList(0, 3, 1, 2), s.getInt2Extperm());
		assertEquals(Arrays.asList(0, 2, 3, 1), s.getExt2Intperm());
		assertEquals("isin*:string,price:double,volume:int64,trantime*:date", s.serialize());
		assertEquals(s.serialize(), new dfESPschema(s.serialize()).serialize());
	}

	@Test
	void badItemsAreRejectedAndUnknownTypesKept() throws Exception {
		// A missing type, an extra colon part and an empty type all throw.
		assertThrows(dfESPException.class, () -> new dfESPschema("a"));
		assertThrows(dfESPException.class, () -> new dfESPschema("a:int32:x"));
		assertThrows(dfESPException.class, () -> new dfESPschema("a:"));
		// "float" is not a known type; it is kept as UNKNOWN and written back as "unknown".
		dfESPschema s = new dfESPschema("a:float,b:array(i64)");
		assertEquals(Arrays.asList(FieldTypes.UNKNOWN, FieldTypes.ARRAY_I64), s.getTypes());
		assertEquals("a:unknown,b:array(i64)", s.serialize());
	}
}
