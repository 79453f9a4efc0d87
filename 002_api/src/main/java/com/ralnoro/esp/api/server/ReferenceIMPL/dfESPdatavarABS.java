package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.server.datavar;

/**
 * An abstract base class for single data elements
 */
public abstract class dfESPdatavarABS implements datavar {
	/** true if null, else false */
	protected boolean _null = false;
	
	/** An enumerated type representing the field type */

	protected FieldTypes _type;
	
	public boolean isNull() {
		return _null;
	}
	public void makeNull() {
		_null = true;
	}
	
	/**
	 * The type is replaced, so the original type is lost, and the value becomes null.
	 */
	public void makePartialUpdate() {
		_type = FieldTypes.PARTIALUPDATE;
		makeNull();
	}
	
	public FieldTypes getType() {
		return _type;
	}

	@Override
	public boolean isPartialUpdate() {
		// Checks the type only, so a later setValue clears null but this stays true.
		return _type==FieldTypes.PARTIALUPDATE;
	}
}
