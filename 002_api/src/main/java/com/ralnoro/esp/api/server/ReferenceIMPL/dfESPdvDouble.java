/*
 * Holds an optional DOUBLE field value; passing null marks it null, after which toString gives an
 * empty string and both length methods give 0.
 */
package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.server.datavar;

public class dfESPdvDouble extends dfESPdatavarABS {
	private Double _data;

	public dfESPdvDouble() {
		this._null = true;
		this._type = datavar.FieldTypes.DOUBLE;
	}
	public dfESPdvDouble(Double value) {
		this._type = datavar.FieldTypes.DOUBLE;
		this.setValue(value);
	}
	public String toString() {
		String val;
		if(this._null) val="";
		else val = this._data.toString();
		return val;
	}
	public void setValue(Double value) {
		if(value!=null) {
			this._null=false;
			this._data = value;
		}
		else this._null=true;
	}
	public Double getValue() {
		return this._data;
	}
	@Override
	public int lengthInBytes() {
		int len = 0;
		// A set value takes 8 bytes; a null or partial-update value takes none.
		if(!(this._null || this.isPartialUpdate())) len = 8;
		return len;	
	}
	@Override
	public int getBlobLength() {
		return 0;
	}
}
