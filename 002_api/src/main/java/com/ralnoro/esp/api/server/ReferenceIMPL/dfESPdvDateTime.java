/*
 * Holds an optional DATETIME field value as a Date cut down to whole seconds, read back as a Date,
 * as seconds since the epoch through asLong, or as text through dfESPlibrary.
 */
package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.server.datavar;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class dfESPdvDateTime extends dfESPdatavarABS {
	private Date _data;
	
	public dfESPdvDateTime() {
		this._null = true;
		this._type = datavar.FieldTypes.DATETIME;
	}

	public dfESPdvDateTime(Date value) {
		this._type = datavar.FieldTypes.DATETIME;
		this.setValue(value);
	}

	@Override
	public String toString() {
		String val;
		if(this._null) val="";
		else val = dfESPlibrary.formatDtDateFormat(this._data);
		return val;
	}
	public void setValue(Date value) {
		if(value!=null) {
			this._null=false;
  		    // times less than seconds precision are dropped
			this._data = new Date(1000*TimeUnit.SECONDS.convert(value.getTime(), TimeUnit.MILLISECONDS));
		}
		else this._null=true;
	}
	/**
	 * This takes seconds, not milliseconds, and always marks the value as set.
	 */
	public void setValue(long value) {
		this._null=false;
		this._data = new Date(value*1000);
	}
	public Date getValue() {
		return this._data;
	}

	// seconds long value
	public long asLong() {
		return this._data.getTime()/1000;
	}
	@Override
	public int lengthInBytes() {
		int len = 0;
		if(!(this._null || this.isPartialUpdate())) len = 8;
		return len;	
	}
	@Override
	public int getBlobLength() {
		return 0;
	}
}
