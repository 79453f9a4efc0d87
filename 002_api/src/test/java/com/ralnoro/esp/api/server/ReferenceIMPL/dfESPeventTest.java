/*
 * Tests events made from CSV text and from datavar lists against a schema. It covers a CSV round
 * trip of every field type, quoted and escaped commas, opcode and flag letters, parse errors, and
 * dates parsed with a SimpleDateFormat. It also checks that key fields come first internally, that
 * meta slots work, and that a copy keeps the opcode and flags.
 */
package com.ralnoro.esp.api.server.ReferenceIMPL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.server.datavar;
import com.ralnoro.esp.api.server.event;
import com.ralnoro.esp.api.server.event.EventOpcodes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class dfESPeventTest {

	@Test
	void csvOfEveryFieldTypeRoundTrips() throws Exception {
		dfESPschema s = new dfESPschema("id*:int64,i:int32,d:double,s:string,dt:date,ts:stamp,b:blob,r:rstring,"
				+ "ai:array(i32),al:array(i64),ad:array(dbl)");
		String csv = "I,N,7,-3,2.5,\"a,b\",1000,1500000,AQID,rs,[1;2;3],[4;5],[1.5;2.5]";
		dfESPevent e = new dfESPevent(s, csv.replace("I,N", "i,n"), ',');
		assertFalse(e.csvParseError());
		assertEquals(csv, e.toStringCSV(s, true, true));
		StringBuffer buf = new StringBuffer("x:");
		// With both flags false, the opcode and flag letters are left out and the text is appended
		// to the buffer's existing contents; substring(4) drops "I,N," from the expected line.
		e.toStringBufCSV(s, false, false, buf);
		assertEquals("x:" + csv.substring(4), buf.toString());
		// Spaces around the opcode and flag letters are ignored, and a backslash-escaped comma
		// reads the same as the quoted field.
		assertEquals(csv, new dfESPevent(s, " i , n ,7,-3,2.5,a\\,b,1000,1500000,AQID,rs,[1;2;3],[4;5],[1.5;2.5]", ',')
				.toStringCSV(s, true, true));
	}

	@Test
	void arrayFieldFromCsvKeepsItsValue() throws Exception {
		dfESPschema s = new dfESPschema("k*:int32,x:array(i32)");
		assertEquals("I,N,1,[1;2;3]", new dfESPevent(s, "i,n,1,[1;2;3]", ',').toStringCSV(s, true, true));
	}

	@Test
	void nullOrUnchangedBlobFieldBeforeAnotherKeepsTheNext() throws Exception {
		dfESPschema s = new dfESPschema("id*:int32,pic:blob,v:array(dbl)");
		// An empty blob field must not swallow or shift the array field that follows it.
		assertEquals("I,N,42,,[1.5;2.5]", new dfESPevent(s, "i,n,42,,[1.5;2.5]", ',').toStringCSV(s, true, true));
		dfESPeventblock b = new dfESPeventblock(new ArrayList<dfESPevent>(Arrays.asList(
				new dfESPevent(s, "i,n,42,,[1.5;2.5]", ','), new dfESPevent(s, "u,p,42,\u0015,[3.5]", ','))),
				com.ralnoro.esp.api.server.eventblock.EventBlockType.ebt_NORMAL);
		dfESPeventblock back = new dfESPeventblock(b.serialize(), s);
		assertEquals("I,N,42,,[1.5;2.5]", back.getEvent(0).toStringCSV(s, true, true));
		// Internal index 2 is v, because the internal order is id, pic, v with the key first.
		assertEquals("[3.5]", back.getEvent(1).copyByIntID(s, 2).toString());
	}

	@Test
	void opcodesFlagsAndParseErrors() throws Exception {
		dfESPschema s = new dfESPschema("k*:int32,t:date");
		String[] ops = { "i", "u", "p", "d", "s" };
		EventOpcodes[] codes = { EventOpcodes.eo_INSERT, EventOpcodes.eo_UPDATE, EventOpcodes.eo_UPSERT,
				EventOpcodes.eo_DELETE, EventOpcodes.eo_SAFEDELETE };
		for (int i = 0; i < ops.length; i++) {
			assertEquals(codes[i], new dfESPevent(s, ops[i] + ",n,1,2", ',').getOpcode());
		}
		// The "p" flag letter sets the PARTIALUPDATE flag value.
		assertEquals(event.EventFlags.ef_PARTIALUPDATE.value, new dfESPevent(s, "u,p,1,2", ',').getFlags());
		// These throw: an unknown opcode letter, an unknown flag letter, and a line holding only
		// the opcode.
		assertThrows(dfESPException.class, () -> new dfESPevent(s, "x,n,1,2", ','));
		assertThrows(dfESPException.class, () -> new dfESPevent(s, "i,x,1,2", ','));
		assertThrows(dfESPException.class, () -> new dfESPevent(s, "i", ','));
		dfESPschema q = new dfESPschema("k*:int32,s:string");
		// An unterminated quote runs to the end of the line, and a trailing backslash is dropped;
		// both give "ab".
		assertEquals("I,N,1,ab", new dfESPevent(q, "i,n,1,\"ab", ',').toStringCSV(q, true, true));
		assertEquals("I,N,1,ab", new dfESPevent(q, "i,n,1,ab\\", ',').toStringCSV(q, true, true));

		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Dates print as epoch seconds. 2020-01-02 03:04:05 is 1577934245 only in UTC, so this
		// expectation holds only when the JVM's default time zone is UTC.
		assertEquals("I,N,1,1577934245", new dfESPevent(s, "i,n,1,2020-01-02 03:04:05", ',', f).toStringCSV(s, true, true));
		// Unparsable date text sets csvParseError instead of throwing.
		assertTrue(new dfESPevent(s, "i,n,1,not a date", ',', f).csvParseError());
	}

	@Test
	void fromDatavarsWithIdsMetaAndCopy() throws Exception {
		// The key is the second field, so internally b comes before a.
		dfESPschema s = new dfESPschema("a:int32,b*:string");
		ArrayList<datavar> data = new ArrayList<datavar>(Arrays.asList(new dfESPdvInt32(5), new dfESPdvString("k")));
		// A list shorter than the schema's field count is rejected.
		assertThrows(dfESPException.class, () -> new dfESPevent(s, new ArrayList<datavar>(data.subList(0, 1)), EventOpcodes.eo_INSERT, 0));
		dfESPevent e = new dfESPevent(s, data, EventOpcodes.eo_UPSERT, 0);
		// External index 0 is a (5), while internal index 0 is the key b ("k").
		assertEquals(5, ((dfESPdvInt32) e.copyByExtID(s, 0)).getValue());
		assertEquals("k", e.copyByIntID(s, 0).toString());
		assertEquals(event.EventFlags.ef_NORMAL.value, e.getFlags());
		assertEquals(2, e.getNumFields());
		// The row time is set from the clock when the event is built; this allows a minute of
		// slack.
		assertTrue(Math.abs(System.currentTimeMillis() - e.getRowtime()) < 60000);
		e.setMeta(2, 42L);
		assertEquals(42L, e.getMeta(2));
		e.setOpcode(EventOpcodes.eo_DELETE);
		e.setFlags(event.EventFlags.ef_RETENTION.value);
		event c = e.copy();
		assertEquals(EventOpcodes.eo_DELETE, c.getOpcode());
		assertEquals("D,R,5,k", c.toStringCSV(s, true, true));
	}
}
