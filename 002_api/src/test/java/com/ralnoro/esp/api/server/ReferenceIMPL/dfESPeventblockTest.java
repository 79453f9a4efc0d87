/*
 * Tests the binary form of event blocks. It checks that serializing and reading back keeps the
 * events and header fields, and that a bad leading magic int is rejected. It also reads a block
 * whose integers were byte-swapped in place as an opposite-endian peer would send them, and reads
 * 8-byte-length-prefixed blocks from a file until the data runs out.
 */
package com.ralnoro.esp.api.server.ReferenceIMPL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.server.eventblock.EventBlockType;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class dfESPeventblockTest {
	static final String SCHEMA = "id*:int64,s:string,v:int32";

	/**
	 * Builds a block from one event per CSV line, parsed against s with a comma separator.
	 */
	static dfESPeventblock block(dfESPschema s, EventBlockType type, String... csv) throws dfESPException {
		ArrayList<dfESPevent> events = new ArrayList<dfESPevent>();
		for (String line : csv) {
			events.add(new dfESPevent(s, line, ','));
		}
		return new dfESPeventblock(events, type);
	}

	/**
	 * Prints every event with opcode and flags, each followed by ';'.
	 */
	static String csv(dfESPeventblock b, dfESPschema s) throws dfESPException {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < b.getSize(); i++) {
			out.append(b.getEvent(i).toStringCSV(s, true, true)).append(';');
		}
		return out.toString();
	}

	@Test
	void serializeAndBackKeepsEventsAndHeader() throws Exception {
		dfESPschema s = new dfESPschema(SCHEMA);
		// "u,n,2,," leaves the string and int32 fields null, and they print back as empty.
		dfESPeventblock b = block(s, EventBlockType.ebt_TRANS, "i,n,1,one,10", "u,n,2,,");
		b.setOrigSystem(0x7f000001);
		b.setOrigPort(5000);
		b.setMessageID(99L);
		ByteBuffer bytes = b.serialize();
		// Serializing twice gives equal buffers, so serialize does not change the block.
		assertEquals(bytes, b.serialize());
		dfESPeventblock back = new dfESPeventblock(bytes, s);
		assertEquals("I,N,1,one,10;U,N,2,,;", csv(back, s));
		assertEquals(EventBlockType.ebt_TRANS, back.getType());
		assertEquals(0x7f000001, back.getOrigSystem());
		assertEquals(5000, back.getOrigPort());
		assertEquals(99L, back.getMessageID());
		assertEquals(0L, back.getTID());
		// The copy is independent: changing its type leaves the original at ebt_TRANS.
		dfESPeventblock copy = back.copy();
		copy.setType(EventBlockType.ebt_NORMAL);
		assertEquals(EventBlockType.ebt_TRANS, back.getType());
		assertEquals(csv(back, s), csv(copy, s));
		// Overwriting the first int, the magic number, makes reading the block fail.
		bytes.putInt(0, 0x12345678);
		assertThrows(dfESPException.class, () -> new dfESPeventblock(bytes, s));
	}

	@Test
	void readsBlockFromByteReversedPeer() throws Exception {
		dfESPschema s = new dfESPschema(SCHEMA);
		dfESPeventblock b = block(s, EventBlockType.ebt_NORMAL, "i,n,300,text,-2", "d,n,4,x,7");
		b.setMessageID(0x0102030405060708L);
		ByteBuffer bb = b.serialize();
		// The block header is 56 bytes: six ints (24 bytes), then four longs from byte 24.
		reverseInts(bb, 0, 6);
		reverseLongs(bb, 24, 4);
		// Each event starts with its int length. The loop body reverses that int before the step
		// reads it, so reverseBytes restores the true length to advance by.
		for (int ev = 56; ev < bb.capacity(); ev += Integer.reverseBytes(bb.getInt(ev))) {
			// The event data starts 64 bytes in: 16 bytes of ints at ev, then six longs from ev +
			// 16.
			int data = ev + 8 + 56;
			int numF = bb.getInt(data + 8);
			// Field values are swapped first, while the field count at data + 8 and the offsets
			// from data + 12 are still readable in native order.
			for (int i = 0; i < numF; i++) {
				int off = bb.getInt(data + 12 + 4 * i);
				// int2extIndex maps the internal field index to the external one used to look up
				// the type; strings are bytes and are left as they are.
				if (s.getTypes().get(s.int2extIndex(i)) == com.ralnoro.esp.api.server.datavar.FieldTypes.INT64) reverseLongs(bb, data + off, 1);
				if (s.getTypes().get(s.int2extIndex(i)) == com.ralnoro.esp.api.server.datavar.FieldTypes.INT32) reverseInts(bb, data + off, 1);
			}
			// The data header is swapped after the fields: three ints, one offset per field, then
			// two more ints.
			reverseInts(bb, data, 3 + numF + 2);
			reverseInts(bb, ev, 4);
			reverseLongs(bb, ev + 16, 6);
		}
		dfESPeventblock back = new dfESPeventblock(bb, s);
		assertEquals("I,N,300,text,-2;D,N,4,x,7;", csv(back, s));
		assertEquals(0x0102030405060708L, back.getMessageID());
		// Reading the swapped bytes and serializing again gives exactly the native bytes.
		assertEquals(b.serialize(), back.serialize());
	}

	/**
	 * Swaps count ints in place, starting at byte at, using absolute get and put so the buffer
	 * position is unchanged.
	 */
	static void reverseInts(ByteBuffer bb, int at, int count) {
		for (int i = 0; i < count; i++) bb.putInt(at + 4 * i, Integer.reverseBytes(bb.getInt(at + 4 * i)));
	}

	static void reverseLongs(ByteBuffer bb, int at, int count) {
		for (int i = 0; i < count; i++) bb.putLong(at + 8 * i, Long.reverseBytes(bb.getLong(at + 8 * i)));
	}

	@Test
	void readsLengthPrefixedRecordsFromFile(@TempDir File dir) throws Exception {
		dfESPschema s = new dfESPschema(SCHEMA);
		File file = new File(dir, "blocks.blk");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			for (String line : Arrays.asList("i,n,1,a,1", "i,n,2,b,2")) {
				// Each record is an 8-byte length followed by that many block bytes.
				byte[] bytes = block(s, EventBlockType.ebt_NORMAL, line).serialize().array();
				out.writeLong(bytes.length);
				out.write(bytes);
			}
			// The last record claims 1000 bytes but only 4 follow, so the third read must end in
			// EOFException.
			out.writeLong(1000);
			out.writeInt(0x40490fdb);
		}
		try (FileInputStream in = new FileInputStream(file)) {
			assertEquals("I,N,1,a,1;", csv(dfESPeventblock.read(in, s), s));
			assertEquals("I,N,2,b,2;", csv(dfESPeventblock.read(in, s), s));
			assertThrows(EOFException.class, () -> dfESPeventblock.read(in, s));
		}
	}
}
