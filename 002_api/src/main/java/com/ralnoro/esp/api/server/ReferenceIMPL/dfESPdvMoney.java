/*
 * Holds an optional MONEY field value as raw bytes, counted as a fixed 24 bytes when set and shown
 * by decoding those bytes as text with the platform charset.
 */
package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.server.datavar;

public class dfESPdvMoney extends dfESPdatavarABS {
	private byte[] _data;

	public dfESPdvMoney() {
		this._null = true;
		this._type = datavar.FieldTypes.MONEY;
		this._data = new byte[24];
	}
	public dfESPdvMoney(byte[] value) {
		this._type = datavar.FieldTypes.MONEY;
		this._data = new byte[24];
		this.setValue(value);
	}
	public String toString() {
		String val;
		if(this._null) val="";
		else val = new String(this._data);
		return val;
	}
	public void setValue(byte[] value) {
		if(value!=null) {
			this._null=false;
			// The caller's array is stored as is, replacing the preallocated 24-byte buffer, so
			// later changes to that array show through this value.
			this._data = value;
		}
		else this._null=true;
	}
	public byte[] getValue() {
		return this._data;
	}
	@Override
	public int lengthInBytes() {
		int len = 0;
		if(!(this._null || this.isPartialUpdate())) len = 24;
		return len;	
	}
	@Override
	public int getBlobLength() {
		return 0;
	}
}
