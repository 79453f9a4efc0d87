/*
 * Declares what a stream event offers: an opcode and bit flags, numbered meta values, a row time
 * in seconds, and fields copied out as datavar values through a schema by internal or external
 * field ID. An event can also be rendered as CSV text, optionally with its opcode and flags, or
 * handed out as ByteBuffer data.
 */
package com.ralnoro.esp.api.server;

import com.ralnoro.esp.api.dfESPException;

import java.nio.ByteBuffer;

public interface event {

	public static enum EventOpcodes {
	    eo_NOOP(0),
	    eo_INSERT(1),
	    eo_UPDATE(2),
	    eo_DELETE(3),
		eo_UPSERT(4),
		eo_SAFEDELETE(5),
		eo_UPDATEBLOCK(6);

	    private int value;
	    EventOpcodes(int value) { this.value = value; }
	    /**
	     * This indexes values() by position, which matches each declared number, so convert(3)
	     * gives eo_DELETE; numbers outside 0 to 6 throw ArrayIndexOutOfBoundsException.
	     */
	    public static EventOpcodes convert(int enum_id) { return EventOpcodes.values()[enum_id]; }
	    public int getValue() { return value; }
	    public void setValue(int val) { value=val; }
	 }
	
	/**
	 * Each value is a single bit, so getFlags and setFlags carry them OR-ed together in one int.
	 */
	public static enum EventFlags {
	    ef_NORMAL (1),         // no flags: the normal case
	    ef_PARTIALUPDATE (2),  // bit 0x2: partial update
	    ef_RETENTION (4);      // bit 0x4: retention

        public int value;

	    EventFlags(int value) { this.value = value; }
	};
	
	public abstract boolean csvParseError();	
	public abstract event copy();
	public abstract datavar copyByIntID(schema sch, int field) throws dfESPException;
	public abstract datavar copyByExtID(schema sch, int field) throws dfESPException;
	public abstract EventOpcodes getOpcode();  
	public abstract int getFlags();
	
	public abstract void setOpcode(EventOpcodes opcode);
	public abstract void setFlags(int flags);
	
	public abstract long getMeta(int num);
	public abstract void setMeta(int num, long val);
	
	// the event's Unix time in TimeUnit.SECONDS granularity
	public abstract long getRowtime();
	// the number of fields in the event
	public abstract int getNumFields();
	public abstract String toStringCSV(schema sch, boolean print_opcode, boolean print_flags) throws dfESPException;
	public abstract void toStringBufCSV(schema sch, boolean print_opcode, boolean print_flags, StringBuffer stringbuf) throws dfESPException;
	
	public abstract ByteBuffer serialize();
	public abstract ByteBuffer getRawData();
}
