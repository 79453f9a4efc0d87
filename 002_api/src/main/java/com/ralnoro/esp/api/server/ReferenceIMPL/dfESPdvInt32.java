/*
 * Holds an optional INT32 field value; passing null marks it null, after which toString gives an
 * empty string and both length methods give 0.
 */
package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.server.datavar;

public class dfESPdvInt32 extends dfESPdatavarABS {
	private Integer _data;

	public dfESPdvInt32() {
		this._null = true;
		this._type = datavar.FieldTypes.INT32;
	}
	public dfESPdvInt32(Integer value) {
		this._type = datavar.FieldTypes.INT32;
		this.setValue(value);
	}
	public String toString() {
		String val;
		if(this._null) val="";
		else val = this._data.toString();
		return val;
	}
	public void setValue(Integer value) {
		if(value!=null) {
			this._null=false;
			this._data = value;
		}
		else this._null=true;
	}
	public Integer getValue() {
		return this._data;
	}
	@Override
	public int lengthInBytes() {
		int len = 0;
		// A set value takes 4 bytes; a null or partial-update value takes none.
		if(!(this._null || this.isPartialUpdate())) len = 4;
		return len;	
	}
	@Override
	public int getBlobLength() {
		return 0;
	}
}
