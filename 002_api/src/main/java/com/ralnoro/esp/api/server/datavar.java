package com.ralnoro.esp.api.server;

import com.ralnoro.esp.api.dfESPException;

public interface datavar {
	
	/**
	 * Codes 0 to 11 name the value types. NULL, PARTIALUPDATE and UNKNOWN are single bits from
	 * 0x1000 upward, so they never equal any of those codes.
	 */
	public static enum FieldTypes {
		INT32 (0),
		INT64 (1),
		DOUBLE (2),
		UTF8STR (3),
		DATETIME (4),
        TIMESTAMP (5),
		MONEY (6),
		BINARY (7),
		RUTF8STR(8),
		ARRAY_I32 (9),	// inline array of int32
		ARRAY_I64 (10),	// inline array of int64
		ARRAY_DBL (11),	// inline array of double
		NULL (0x1000),
		PARTIALUPDATE (0x2000),
		UNKNOWN (0x4000);
		
		private int type;
		FieldTypes(int type) {
			this.type=type;
		}
		public int value() {
			return this.type;
		}
	}
	
	public abstract boolean isNull();
	public abstract String toString();
	public abstract void makeNull();
	public abstract void makePartialUpdate();
	public abstract Object getValue();
	
	public abstract FieldTypes getType();

	// number of bytes the value occupies in the binary encoding
	public abstract int lengthInBytes() throws dfESPException;
	public abstract boolean isPartialUpdate();
	
	// For binary blob types returns number of bytes needed to encode binary data
	public abstract int getBlobLength() throws dfESPException;
}
