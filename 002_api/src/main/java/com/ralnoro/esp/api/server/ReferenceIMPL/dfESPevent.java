/*
 * Holds one stream event as two byte buffers: a fixed 56-byte metadata block and a data block. The
 * metadata block carries the opcode, the flags, a long that new events set to zero, a row time in
 * milliseconds and four general meta longs. The data block has a header that maps each field to an
 * offset, then inline field values, then a trailing area of length-prefixed blob records. Events
 * are built from typed values plus a schema, from a delimited text line whose first two fields
 * give opcode and flags, or from a serialized buffer whose byte order can be reversed. Getters
 * decode fresh datavars from the buffers, and serialize() writes the layout that the buffer
 * constructor reads back.
 */
package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.server.datavar;
import com.ralnoro.esp.api.server.event;
import com.ralnoro.esp.api.server.schema;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Field values live only in the packed data buffer; every field getter decodes a new datavar, so
 * changing a returned value does not change the event.
 */
public class dfESPevent implements event {
    
    /**
     * Values arrive in external (schema) order; dataevent throws if their count differs from the
     * schema's field count, and the metadata block is stamped with the current time.
     */
    public dfESPevent(schema s, ArrayList<datavar> data, event.EventOpcodes opcode, int eventFlags)
	    throws dfESPException {	
	_dataEvent = new dataevent(s, data);
	_metaEvent = new metaevent(opcode, eventFlags);
    }

    /**
     * The copy shares the source's dataevent object rather than duplicating its buffer. Its
     * metadata is new: opcode and flags carry over, but row time is the current time and the four
     * meta longs start at zero, so copyMetaTimestamps is needed to carry those.
     */
    public dfESPevent(dfESPevent copyEvent) {
	_dataEvent = copyEvent._dataEvent;
	_metaEvent = new metaevent(copyEvent.getOpcode(), copyEvent.getFlags());
    }

    /**
     * Reads the layout serialize() writes: total length, metadata length plus four, metadata
     * bytes, then data bytes. The two header ints are read in b's own byte order and are reversed
     * when swap is set.
     */
    public dfESPevent(ByteBuffer b, schema s, boolean swap) throws dfESPException {	
	b.rewind();
	int esize = b.getInt();
	int msize = b.getInt();
	if (swap) {
	    esize = Integer.reverseBytes(esize);
	    msize = Integer.reverseBytes(msize);
	}
	// The stored metadata length carries four extra bytes; a 56-byte block is stored as 60, which
	// leaves msize at 56.
	msize = msize - 4;
	int avail = b.remaining();
	// Computed as long so that a large esize cannot wrap before the range check; for esize 164 and
	// msize 56, dsize is 100. Both sizes are checked against what remains after the two header
	// ints, so the copies below never read past the end of b.
	long dsize = (long) esize - 8 - msize;
	if (msize < 0 || msize > avail || dsize < 0 || dsize > avail - msize) {
	    String emsg = dfESPlibrary.logMessage(dfESPmessages.Server_0004, "dfESPevent::dfESPevent()", avail, esize);
	    throw new dfESPException(emsg);
	}
	// Both blocks are copied into arrays of their own, so the new event shares no storage with b,
	// and each wrapped buffer starts at position zero.
	byte [] metabytes = new byte[msize];	
	ByteBuffer metabuf = ByteBuffer.wrap(metabytes);
	b.get(metabytes);
	byte[] datab = new byte[esize - 8 - msize];
	ByteBuffer databuf = ByteBuffer.wrap(datab);
	b.get(datab);
	databuf.rewind();
	metabuf.rewind();
	// Byte reversal of the data block happens inside dataevent and is driven by the schema's field
	// types.
	_dataEvent = new dataevent(databuf, s, swap);
	// metaevent rejects a metadata block that is not exactly 56 bytes, which is why that size
	// check is not repeated here.
	_metaEvent = new metaevent(metabuf, swap);
    }

    /**
     * Views one 56-byte buffer through an int view (opcode at int 0, flags at int 1) and through a
     * long view over the same bytes in 8-byte steps. Long 0 therefore overlaps opcode and flags
     * and is never used; long 1 is zeroed for new events, long 2 is the row time, and longs 3 to 6
     * are the four meta values.
     */
    private class metaevent {
	
	private static final int OC_index = 0;
	private static final int FL_index = 1;
	
	private static final int RN_index = 1;	
	private static final int RT_index = 2;
	private static final int M0_index = 3;

	/**
	 * Seven longs: 8 bytes of opcode and flags plus six 8-byte slots.
	 */
	private static final int ME_size = 56;

	/**
	 * Adopts buf without copying; with swap, each field is reversed in place at its own width,
	 * ints for opcode and flags and longs for the rest.
	 */
	private metaevent(ByteBuffer buf, boolean swap) throws dfESPException {
	    if (buf.capacity() != ME_size) {
		String emsg = dfESPlibrary.logMessage(dfESPmessages.Server_0004, "metaevent::metaevent()", buf.capacity(), ME_size);
		throw new dfESPException(emsg);
	    }
	    _rawdata = buf;
	    _ib = buf.asIntBuffer();
	    _lb = buf.asLongBuffer();
	    if (swap) {
		_ib.put(OC_index, Integer.reverseBytes(_ib.get(OC_index)));
		_ib.put(FL_index, Integer.reverseBytes(_ib.get(FL_index)));
		_lb.put(RN_index, Long.reverseBytes(_lb.get(RN_index)));
		_lb.put(RT_index, Long.reverseBytes(_lb.get(RT_index)));
		_lb.put(M0_index + 0, Long.reverseBytes(_lb.get(M0_index + 0)));
		_lb.put(M0_index + 1, Long.reverseBytes(_lb.get(M0_index + 1)));
		_lb.put(M0_index + 2, Long.reverseBytes(_lb.get(M0_index + 2)));
		_lb.put(M0_index + 3, Long.reverseBytes(_lb.get(M0_index + 3)));
	    }
	}
	
	/**
	 * Row time is the wall clock in milliseconds at construction.
	 */
	private metaevent(event.EventOpcodes op, int flags) {
	    _rawdata = ByteBuffer.allocate(ME_size);
	    _ib = _rawdata.asIntBuffer();
	    _lb = _rawdata.asLongBuffer();
	    _ib.put(OC_index, op.getValue());
	    setFlags(flags);
	    _lb.put(RN_index, 0);
	    _lb.put(RT_index, System.currentTimeMillis());	
	    _lb.put(M0_index + 0, 0);
	    _lb.put(M0_index + 1, 0);
	    _lb.put(M0_index + 2, 0);
	    _lb.put(M0_index + 3, 0);
	}
	
	private int getFlags() {
	    return _ib.get(FL_index);
	}
	
	/**
	 * Zero is stored as the normal flag, so a caller passing 0 reads back ef_NORMAL's value, not
	 * 0.
	 */
	private void setFlags(int flags) {
	    if (flags == 0)
		_ib.put(FL_index, event.EventFlags.ef_NORMAL.value);
	    else
		_ib.put(FL_index, flags);
	}

	private event.EventOpcodes getOpcode() {
	    return event.EventOpcodes.convert(_ib.get(OC_index));
	}
	
	private void setOpcode(event.EventOpcodes op) {
	    _ib.put(OC_index, op.getValue());
	}
	
	/**
	 * index runs from 0 to 3; the long view holds seven longs, so an index above 3 throws
	 * IndexOutOfBoundsException.
	 */
	private void setMeta(int index, long val) {
	    _lb.put(M0_index + index, val);
	}
	
	private long getMeta(int index) {
	    return _lb.get(M0_index + index);
	}
	
	/**
	 * Copies only the four meta longs; opcode, flags and row time stay as they are.
	 */
	private void copyTimestamps(metaevent other) {
	    for (int i = 0; i < 4; i++) {
		_lb.put(M0_index + i, other.getMeta(i));
	    }
	}

	private long getRowtime() {
	    return _lb.get(RT_index);
	}
	
	private int sizeInBytes() {
	    return _rawdata.capacity();
	}
	
	/**
	 * Writes an opcode letter and then a flag letter. An insert with normal flags gives "I,N,"
	 * when newstyle is set and "I,N:" otherwise; a no-op writes "N:" before its flag letter, and
	 * an opcode that is not listed writes no letter.
	 */
	private void toDelimited(boolean newstyle, StringBuffer buf) {
	    EventOpcodes oc = EventOpcodes.convert(_ib.get(OC_index));
	    int fl = getFlags();
	    if (oc == EventOpcodes.eo_INSERT)
		buf.append("I,");
	    else if (oc == EventOpcodes.eo_UPDATE)
		buf.append("U,");
	    else if (oc == EventOpcodes.eo_UPSERT)
		buf.append("P,");
	    else if (oc == EventOpcodes.eo_DELETE)
		buf.append("D,");
	    else if (oc == EventOpcodes.eo_SAFEDELETE)
		buf.append("SD,");
	    else if (oc == EventOpcodes.eo_UPDATEBLOCK)
		buf.append("UB,");
	    else if (oc == EventOpcodes.eo_NOOP)
		buf.append("N:");
	    // Flag bits are tested in the order normal, partial update, retention, so a value with
	    // several bits prints only the first match, and a value with none of the three prints U.
	    if (0 != (fl & event.EventFlags.ef_NORMAL.value))
		buf.append("N");
	    else if (0 != (fl & event.EventFlags.ef_PARTIALUPDATE.value))
		buf.append("P");
	    else if (0 != (fl & event.EventFlags.ef_RETENTION.value))
		buf.append("R");
	    else
		buf.append("U");
	    if (newstyle)
		buf.append(",");
	    else
		buf.append(":");
	}

	/**
	 * _ib and _lb are views over _rawdata, so writes through either one are what serialize()
	 * copies out.
	 */
	private ByteBuffer _rawdata;
	private IntBuffer _ib;
	private LongBuffer _lb;
    }

    /**
     * Uses the library's default date and timestamp parsing and expects the key field to be
     * present.
     */
    public dfESPevent(schema s, String csv, char topLevelDelim) throws dfESPException {
	this(s, csv, topLevelDelim, null);
    }

    public dfESPevent(schema s, String csv, char topLevelDelim, SimpleDateFormat format) throws dfESPException {
	this(s, csv, topLevelDelim, false, format);
    }


    public dfESPevent(schema s, String csv, char topLevelDelim, boolean noTypePrefix) throws dfESPException {
	this(s, csv, topLevelDelim, noTypePrefix, null);
    }

    /**
     * Only the first character of the first field counts; i, u, p, d and s (in any case) select
     * the opcode. The second field's first character, n or p, selects the flag, and the remaining
     * fields fill the schema in external order. A missing first or second field, an unknown opcode
     * letter or any other flag letter throws dfESPException. A field that fails with
     * dfESPException sets csvParseError() and keeps its slot, while other exceptions propagate.
     */
    public dfESPevent(schema s, String csv, char topLevelDelim, boolean noTypePrefix, SimpleDateFormat format)
            throws dfESPException {
        dfESPparseDelimited delim = new dfESPparseDelimited(topLevelDelim);
        event.EventOpcodes oc = event.EventOpcodes.eo_NOOP;
        // fl stays -1 unless the flag letter is n or p, and that case is rejected below.
        int fl = -1;
        _csvParseError = false;
        String csvField = null, errMsg = null;
        csvField = delim.getFirst(csv);
        if (csvField != null) {
            // "Insert" and "i" both select an insert. No letter selects update block or no-op, so
            // such lines are rejected once the flag field has been read.
            char firstChar = Character.toLowerCase(csvField.charAt(0));
            if (firstChar == 'i') {
                oc = event.EventOpcodes.eo_INSERT;
            }
            if (firstChar == 'u') {
                oc = event.EventOpcodes.eo_UPDATE;
            }
            if (firstChar == 'p') {
                oc = event.EventOpcodes.eo_UPSERT;
            }
            if (firstChar == 'd') {
                oc = event.EventOpcodes.eo_DELETE;
            }
            if (firstChar == 's') {
                oc = event.EventOpcodes.eo_SAFEDELETE;
            }
            csvField = delim.getNext();
            if (csvField != null) {
                firstChar = Character.toLowerCase(csvField.charAt(0));
                if (firstChar == 'n') {
                    fl = event.EventFlags.ef_NORMAL.value;
                }
                if (firstChar == 'p') {
                    fl = event.EventFlags.ef_PARTIALUPDATE.value;
                }
                // The opcode is checked only after the flag field has been read, so a line with a
                // bad opcode and no second field reports missing row flags instead.
                if (oc == event.EventOpcodes.eo_NOOP) {
                    errMsg = dfESPlibrary.logMessage(dfESPmessages.Server_0009, "dfESPevent::dfESPevent():", "opCode", csv);
                    throw new dfESPException(errMsg);
                }
                if (fl < 0) {
                    errMsg = dfESPlibrary.logMessage(dfESPmessages.Server_0009, "dfESPevent::dfESPevent():", "rowflag", csv);
                    throw new dfESPException(errMsg);
                }
                boolean isPU = (fl == event.EventFlags.ef_PARTIALUPDATE.value);
                // Metadata is built before any field is parsed, so the row time is taken when
                // parsing of the fields begins.
                _metaEvent = new metaevent(oc, fl);
                ArrayList<datavar.FieldTypes> _sc = s.getTypes();
                ArrayList<datavar> fields_by_ext = new ArrayList<datavar>();
                int nf = s.getNumFields();
                // With noTypePrefix, the first key field in external order still consumes its
                // token, but the token is discarded and the field gets no value; ate_key limits
                // this to one field.
                boolean ate_key = false;
                ArrayList<Boolean> keys = s.getKeys();
                for (int i = 0; i < nf; i++) {
                    datavar newDV = null;
                    boolean skipPK = false;
                    if (noTypePrefix && keys.get(i) && !ate_key) {
                        skipPK = true;
                        ate_key = true;
                    }
                    try {
                        // Exactly one token is taken for each schema field; a null token leaves
                        // that field without a value.
                        csvField = delim.getNext();
                        if (_sc.get(i) == datavar.FieldTypes.INT32) {
                            newDV = new dfESPdvInt32();
                            // A token whose first character is NUL counts as no value, the same as
                            // a null token.
                            if (csvField != null && csvField.charAt(0) != '\0' && skipPK == false) {
                                ((dfESPdvInt32) newDV).setValue(Integer.parseInt(csvField));
                            }
                        } else if (_sc.get(i) == datavar.FieldTypes.INT64) {
                            newDV = new dfESPdvInt64();
                            if (csvField != null && csvField.charAt(0) != '\0' && skipPK == false) {
                                ((dfESPdvInt64) newDV).setValue(Long.parseLong(csvField));
                            }
                        } else if (_sc.get(i) == datavar.FieldTypes.DOUBLE) {
                            newDV = new dfESPdvDouble();
                            if (csvField != null && csvField.charAt(0) != '\0' && skipPK == false) {
                                ((dfESPdvDouble) newDV).setValue(Double.parseDouble(csvField));
                            }
                        } else if (_sc.get(i) == datavar.FieldTypes.DATETIME) {
                            newDV = new dfESPdvDateTime();
                            if (csvField != null && csvField.charAt(0) != '\0' && skipPK == false) {
                                Date value = null;
                                // Without a caller format, the library's date parser is used. With
                                // a format, it is switched to UTC before parsing, which also
                                // changes the caller's format object.
                                if (format == null)
                                    value = dfESPlibrary.parseDtDateFormat(csvField, i, csv);
                                else {
                                    try {
                                        format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                        value = format.parse(csvField);
                                    } catch (ParseException pe) {
                                        errMsg = dfESPlibrary.logMessage(dfESPmessages.Server_0010, "dfESPevent::dfESPevent()",
                                                csvField, i, csv);
                                        throw new dfESPException(errMsg);
                                    }
                                }
                                ((dfESPdvDateTime) newDV).setValue(value);
                            }
                        } else if (_sc.get(i) == datavar.FieldTypes.TIMESTAMP) {
                            newDV = new dfESPdvTimeStamp();
                            if (csvField != null && csvField.charAt(0) != '\0' && skipPK == false) {
                                Date value = null;
                                // Same date handling as DATETIME, but through the timestamp
                                // parser.
                                if (format == null)
                                    value = dfESPlibrary.parseTsDateFormat(csvField, i, csv);
                                else {
                                    try {
                                        format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                        value = format.parse(csvField);
                                    } catch (ParseException pe) {
                                        errMsg = dfESPlibrary.logMessage(dfESPmessages.Server_0010, "dfESPevent::dfESPevent()",
                                                csvField, i, csv);
                                        throw new dfESPException(errMsg);
                                    }
                                }
                                ((dfESPdvTimeStamp) newDV).setValue(value);
                            }
                        } else if (_sc.get(i) == datavar.FieldTypes.UTF8STR) {
                            newDV = new dfESPdvString();
                            // Strings skip the NUL check, so a token that starts with NUL is
                            // stored as it is.
                            if (csvField != null && skipPK == false) {
                                ((dfESPdvString) newDV).setValue(csvField);
                            }
                        } else if (_sc.get(i) == datavar.FieldTypes.RUTF8STR) {
                            newDV = new dfESPdvString(true);
                            if (csvField != null && skipPK == false) {
                                ((dfESPdvString) newDV).setValue(csvField);
                            }
                        } else if (_sc.get(i) == datavar.FieldTypes.MONEY) {
                            newDV = new dfESPdvMoney();
                            // MONEY keeps the token's bytes in the platform's default charset.
                            if (csvField != null && csvField.charAt(0) != '\0' && skipPK == false) {
                                ((dfESPdvMoney) newDV).setValue(csvField.getBytes());
                            }
                        } else if (_sc.get(i) == datavar.FieldTypes.BINARY) {
                            // Binary and array types parse the token in their constructor, or are
                            // built empty when there is no value.
                            if (csvField != null && csvField.charAt(0) != '\0' && skipPK == false) {
                                newDV = new dfESPdvBinary(csvField);
                            } else {
                                newDV = new dfESPdvBinary();
                            }
                        } else if (_sc.get(i) == datavar.FieldTypes.ARRAY_I32) {
                            if (csvField != null && csvField.charAt(0) != '\0' && skipPK == false) {
                                newDV = new dfESPdvArray(dfESPdvArray.ArrayTypes._I32, csvField);
                            } else {
                                newDV = new dfESPdvArray(dfESPdvArray.ArrayTypes._I32);
                            }
                        } else if (_sc.get(i) == datavar.FieldTypes.ARRAY_I64) {
                            if (csvField != null && csvField.charAt(0) != '\0' && skipPK == false) {
                                newDV = new dfESPdvArray(dfESPdvArray.ArrayTypes._I64, csvField);
                            } else {
                                newDV = new dfESPdvArray(dfESPdvArray.ArrayTypes._I64);
                            }
                        } else if (_sc.get(i) == datavar.FieldTypes.ARRAY_DBL) {
                            if (csvField != null && csvField.charAt(0) != '\0' && skipPK == false) {
                                newDV = new dfESPdvArray(dfESPdvArray.ArrayTypes._DBL, csvField);
                            } else {
                                newDV = new dfESPdvArray(dfESPdvArray.ArrayTypes._DBL);
                            }
                        }
                        // In a partial-update line, a field whose first character is code 21 is
                        // marked unchanged, and dataevent then stores it with offset -1.
                        if (isPU && csvField.charAt(0) == (char) 21 && skipPK == false) {
                            newDV.makePartialUpdate();
                        }
                    } catch (dfESPException deFE) {
                        // newDV still takes the failed field's slot, so the list size stays equal
                        // to the schema's field count.
                        _csvParseError = true;
                    }
                    fields_by_ext.add(i, newDV);
                }
                // dataevent reorders these external-order values into internal order.
                _dataEvent = new dataevent(s, fields_by_ext);
            } else {
                // Reached when the line has an opcode field but no second field.
                errMsg = dfESPlibrary.logMessage(dfESPmessages.Server_0008, "dfESPevent::dfESPevent()", "rowflags", csv);
                throw new dfESPException(errMsg);
            }
        } else {
            errMsg = dfESPlibrary.logMessage(dfESPmessages.Server_0008, "dfESPevent::dfESPevent()", "opcode", csv);
            throw new dfESPException(errMsg);
        }
    }

    /**
     * True when any field of the text line failed with dfESPException; always false for events not
     * built from text.
     */
    public boolean csvParseError() {
	return _csvParseError;
    }

    /**
     * Data is shared with this event and metadata is new; see the copy constructor.
     */
    public event copy() {
	return new dfESPevent(this);
    }

    /**
     * i is an internal field index; each call decodes a new datavar from the buffer.
     */
    public datavar copyByIntID(schema s, int i) throws dfESPException {
	return _dataEvent.get(s, i);
    }

    /**
     * Maps an external (schema) index to its internal slot first; if ext2int maps 0 to 2, asking
     * for field 0 reads the third offset slot.
     */
    public datavar copyByExtID(schema s, int i) throws dfESPException {
	int mapped_id = s.getExt2Intperm().get(i);
	return _dataEvent.get(s, mapped_id);
    }

    public event.EventOpcodes getOpcode() {
	return _metaEvent.getOpcode();
    }

    public int getFlags() {
	return _metaEvent.getFlags();
    }

    public void setOpcode(EventOpcodes op) {
	_metaEvent.setOpcode(op);
    }

    public void setFlags( int f) {
	_metaEvent.setFlags(f);
    }
    


    /**
     * index 0 to 3 selects one of the four meta longs.
     */
    public long getMeta(int index) {
	return _metaEvent.getMeta(index);
    }
    
    public void setMeta(int index, long value) {
	_metaEvent.setMeta(index, value);
    }
    
    public void copyMetaTimestamps(dfESPevent other) {
	_metaEvent.copyTimestamps(other._metaEvent);
    }
    
    public long getRowtime() {
	return _metaEvent.getRowtime();
    }

    public int getNumFields() {
	return _dataEvent.getNumFields();
    }

    /**
     * Field values are always comma-separated, whatever delimiter the line was parsed with.
     */
    public String toStringCSV(schema s, boolean literalOpcode, boolean newstyle)
	    throws dfESPException {
	StringBuffer buf = new StringBuffer();
	toStringBufCSV(s, literalOpcode, newstyle, buf);
	return buf.toString();
    }

    public void toStringBufCSV(schema s, boolean literalOpcode, boolean newstyle,
	    StringBuffer buf) throws dfESPException {
	// With literalOpcode the opcode and flag prefix comes first; an insert with normal flags and
	// fields 5 and x gives "I,N,5,x" in new style.
	if (literalOpcode) {
	    _metaEvent.toDelimited(newstyle, buf);
	}
	_dataEvent.toDelimited(s, buf);
    }

    /**
     * Matches the total length that serialize() writes in its first int.
     */
    public int getSerializedLen() {
	return 8 + _metaEvent.sizeInBytes() + _dataEvent.sizeInBytes();
    }

    public ByteBuffer serialize() {
	int me_size = _metaEvent.sizeInBytes();
	int de_size = _dataEvent.sizeInBytes();
	int all_size = 8 + me_size + de_size;
	ByteBuffer ret = ByteBuffer.allocate(all_size);
	ret.putInt(all_size);
	// The metadata length is stored plus four; 56 metadata bytes and 100 data bytes give 164 and
	// 60, which the buffer constructor turns back into 56 and 100.
	ret.putInt(me_size + 4);
	// copies from duplicates, so the buffers' own positions stay put for the next serialize()
	ret.put(_metaEvent._rawdata.duplicate().rewind());
	ret.put(_dataEvent._rawdata.duplicate().rewind());
	// Returned rewound, so a reader starts at the total-length int.
	ret.rewind();
	return ret;
    }

    /**
     * Returns the data block itself, not a copy; writes to it change this event and any copy that
     * shares its dataevent.
     */
    public ByteBuffer getRawData() {
	return _dataEvent._rawdata;
    }

    // multiplicative hash over the key bytes
    
    private static final int hash(byte[] data) {
	// Bytes are signed, so values 0x80 and above subtract, and overflow wraps; bytes 1 and 2 give
	// 1 * 65599 + 2 = 65601.
	int hash = 0;
	for (byte c : data) {
	  hash = c + (hash * 65599);
	}
	return hash;
    }

    /**
     * Header layout, as 4-byte ints from the start: header plus inline data length (which is also
     * where the blob area begins), magic number, field count, one offset per field in internal
     * order, key hash, and hashed byte count. Inline values follow, then blob records made of an
     * 8-byte length and a payload.
     */
    private class dataevent {

	private static final int LEN_INDEX  = 0;
	private static final int MAGIC_INDEX  = 1;
	private static final int NUMF_INDEX  = 2;
	private static final int OFF1_INDEX  = 3;

	private static final int MAGIC_NO    = 0xFEDCBA98;
	/**
	 * Marks a block that holds at least one blob record.
	 */
	private static final int MAGIC_NO_WITH_PTRS    = 0xFEDCBA99;

	private dataevent(schema s, ArrayList<datavar> data)
		throws dfESPException {
	    int numF = s.getNumFields();
	    if (numF != data.size()) {
		String errMsg = dfESPlibrary.logMessage(dfESPmessages.Server_0001, "dfESPevent::dataevent()", data.size(), numF);
		throw new dfESPException(errMsg);
	    }
	    // For numF 2, the offsets sit at ints 3 and 4, the hash at int 5, the hash length at int
	    // 6, and inline data starts at byte 28.
	    int hashIndex = OFF1_INDEX + numF;
	    int hashLenIndex = hashIndex + 1;
	    // firstOff and mapFirstOff are equal, both 4 * (5 + numF).
	    int firstOff = 4 * (5 + numF);
	    int mapFirstOff = 4 * (OFF1_INDEX + numF + 2);
	    int hashbytes = 0, dlen = 0, blobbytes = 0;
	    boolean hasptrs = false; 
	    ArrayList<Integer> _perm = s.getInt2Extperm();
	    ArrayList<Boolean> keys = s.getKeys();
	    // data and keys are both indexed by i here. Every field's lengthInBytes counts toward the
	    // inline area, even if the field is later written as null or unchanged.
	    for (int i = 0; i < numF; i++) {
		int f_size = data.get(i).lengthInBytes();
		dlen += f_size;
		if (keys.get(i))
		    hashbytes += f_size;
		int blobLen = data.get(i).getBlobLength();
		if (blobLen > 0) {
		    blobbytes += (8 + blobLen);
		     hasptrs = true;
		}
	    }
	    // Four more bytes, so the hash also covers the hash-length slot, which is still zero when
	    // hashed.
	    hashbytes += 4; 
	    int totalRawBytes = mapFirstOff + dlen + blobbytes;
	    _rawdata = ByteBuffer.allocate(totalRawBytes);
	    IntBuffer map = _rawdata.asIntBuffer();
	    // The length slot ends at the inline data, so readers find the first blob record at this
	    // offset.
	    map.put(LEN_INDEX, mapFirstOff + dlen);	
	    map.put(MAGIC_INDEX, hasptrs ? MAGIC_NO_WITH_PTRS : MAGIC_NO);
	    map.put(NUMF_INDEX, numF);
	    int nextOff = firstOff;
	    int nextBlobOff = mapFirstOff + dlen;
	    // Fields are laid down in internal order, and int2ext names the external value for each
	    // internal slot. Offset -1 marks an unchanged partial-update field and 0 a null one; real
	    // offsets start at firstOff, so they are always positive.
	    for (int i = 0; i < numF; i++) {
		datavar dv = data.get(_perm.get(i));
		if (dv.isPartialUpdate()) {
		    map.put(OFF1_INDEX + i, -1);
		} else {
		    if (dv.isNull()) {
			map.put(OFF1_INDEX + i, 0) ;
		    } else {
			int sz = writeData(nextOff, dv);
			map.put(OFF1_INDEX + i, nextOff);
			nextOff += sz;
			int blobSize = dv.getBlobLength();
			// Blob records are appended in the same internal order that getBlobOffset walks when
			// reading.
			if (blobSize > 0) {
			    _rawdata.putLong(nextBlobOff, blobSize);
			    writeBlobData(nextBlobOff + 8, dv);
			    nextBlobOff += (8 + blobSize);
			}
		    }
		}
	    }
	    // Hashes the zeroed hash-length slot plus the first hashbytes - 4 inline bytes in internal
	    // order, a count equal to the key fields' total size. The slot is filled only afterwards,
	    // so the hash never includes the length value.
	    byte [] keybuf = new byte[hashbytes];
	    for (int i = 0; i < hashbytes; i++) {
		keybuf[i] = _rawdata.get(4 * hashLenIndex + i);
	    }
	    int hashval = dfESPevent.hash(keybuf);
	    map.put(hashLenIndex, hashbytes);
	    map.put(hashIndex, hashval);
	}

	/**
	 * Adopts b without copying. With swap, the header ints, offsets, hash and hash length are
	 * reversed first, because later steps read the field count, the offsets and the blob start.
	 * Each present field's fixed-width value is then reversed in place, and blob records are
	 * walked from the length slot in internal order.
	 */
	private dataevent(ByteBuffer b, schema s, boolean swap) {
	    _rawdata = b;
	    IntBuffer map = b.asIntBuffer();
	    if (swap) {
		// The relative put advances from position zero, so each reversed int lands back in slot i.
		for(int i = 0; i < OFF1_INDEX; i++) {
		    map.put(Integer.reverseBytes(map.get(i)));
		}
		int nfields = map.get(NUMF_INDEX);
		// Covers the offsets plus the hash and hash-length slots.
		for(int i = OFF1_INDEX; i < (OFF1_INDEX + nfields + 2); i++) {
		    map.put(i, Integer.reverseBytes(map.get(i)));
		}
        	ArrayList<Integer> int2ext = s.getInt2Extperm();
        	int blobOff = map.get(LEN_INDEX);
		for(int i = 0; i < nfields; i++) {
		    int foffset = map.get(OFF1_INDEX + i);
		    // Null (0) and unchanged (-1) fields have nothing stored; strings and money fall to
		    // the default case and are left unreversed.
		    if (foffset > 0) {
		      int field = int2ext.get(i);
		      ArrayList<datavar.FieldTypes> types = s.getTypes();
		      datavar.FieldTypes type = types.get(field);
		      switch (type) {
		      case INT32:
		       if (foffset != 0) {
		         _rawdata.putInt(foffset, Integer.reverseBytes(_rawdata.getInt(foffset)));
		       }
		       break;
		      case INT64:
		      case DOUBLE:
		      case DATETIME:
		      case TIMESTAMP:
		       if (foffset != 0) {
		         _rawdata.putLong(foffset, Long.reverseBytes(_rawdata.getLong(foffset)));
		       }
		       break;
		      case BINARY:
		      case RUTF8STR:
		      case ARRAY_I32: 
		      case ARRAY_I64:
		      case ARRAY_DBL: {
		           // The record length is reversed first because it bounds the element loops. For
		           // arrays it includes the 8 bytes of array type and count, which is why the
		           // loops start at 8.
		           long len = Long.reverseBytes(_rawdata.getLong(blobOff));
		         _rawdata.putLong(blobOff, len);
		         blobOff += 8;
			 if ((type == datavar.FieldTypes.ARRAY_I32) ||
			     (type == datavar.FieldTypes.ARRAY_I64) ||
			     (type == datavar.FieldTypes.ARRAY_DBL) ) {
		            _rawdata.putInt(blobOff, Integer.reverseBytes(_rawdata.getInt(blobOff)));
		            _rawdata.putInt(blobOff + 4, Integer.reverseBytes(_rawdata.getInt(blobOff + 4)));
			 }
		         if (type == datavar.FieldTypes.ARRAY_I32) {
			   for(int j = 8; j < len; j+=4) {
		              _rawdata.putInt(blobOff + j, Integer.reverseBytes(_rawdata.getInt(blobOff + j)));
			   }
		         } else if ((type == datavar.FieldTypes.ARRAY_I64) || 
			            (type == datavar.FieldTypes.ARRAY_DBL) ) {
			   for(int j = 8; j < len; j+=8) {
		              _rawdata.putLong(blobOff + j, Long.reverseBytes(_rawdata.getLong(blobOff + j)));
			   }
		         }
			 // Moves to the next record in internal order, matching the order in which the records
			 // were written.
			 blobOff += (int) len;
			 break;
		      }
		      default:
		       break;
		     }
		   }
		}
	    }
	}

	/**
	 * Writes one value at absolute offset off and returns how far to advance. UTF8STR writes UTF-8
	 * bytes plus a NUL, so "ab" takes 3 bytes; MONEY writes nothing and advances 0.
	 */
	private int writeData(int off, datavar dv) throws dfESPException {
	    switch (dv.getType()) {
	    case INT32: {
		dfESPdvInt32 dv_i32 = (dfESPdvInt32) dv;
		_rawdata.putInt(off, dv_i32.getValue().intValue());
		return dv_i32.lengthInBytes();
	    }
	    case INT64: {
		dfESPdvInt64 dv_i64 = (dfESPdvInt64) dv;
		_rawdata.putLong(off, dv_i64.getValue().longValue());
		return dv_i64.lengthInBytes();
	    }
	    case DOUBLE: {
		dfESPdvDouble dv_d = (dfESPdvDouble) dv;
		_rawdata.putDouble(off, dv_d.getValue().doubleValue());
		return dv_d.lengthInBytes();
	    }
	    case DATETIME: {
		dfESPdvDateTime dv_dt = (dfESPdvDateTime) dv;
		_rawdata.putLong(off, dv_dt.asLong());
		return dv_dt.lengthInBytes();
	    }
	    case TIMESTAMP: {
		dfESPdvTimeStamp dv_ts = (dfESPdvTimeStamp) dv;
		_rawdata.putLong(off, dv_ts.asLong());
		return dv_ts.lengthInBytes();
	    }
	    case UTF8STR: {
		dfESPdvString dv_s = (dfESPdvString) dv;
		byte[] strBytes;
		try {
		    strBytes = dv_s.getValue().getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
		    String errMsg = dfESPlibrary.logMessage(dfESPmessages.Server_0002, "dfESPevent::dataevent::writeData()", e.getMessage());
		    throw new dfESPException(errMsg);
		}
		for (int index = 0; index < strBytes.length; index++) {
		    _rawdata.put(off + index, strBytes[index]);
		}
		_rawdata.put(off + strBytes.length, (byte) 0);
		return strBytes.length + 1;
	    }
	    case MONEY:
		return 0;
	    case BINARY:
	    case RUTF8STR:
	    case ARRAY_I32:
	    case ARRAY_I64:
	    case ARRAY_DBL: {
		// inline slot for out-of-line data: marker byte, field type, then 0xFF filler
		_rawdata.put(off, (byte) 0xC1);
		_rawdata.put(off + 1, (byte) dv.getType().value());
		for (int index = 2; index < 10; index++) {
		    _rawdata.put(off + index, (byte) 0xFF);
		}
		// The caller advances by the type's lengthInBytes, not by the ten bytes written here.
		return dv.lengthInBytes();
	    }
	    default:
		return 0;
	    }
	}

	/**
	 * Writes the payload after the 8-byte length the caller has already stored: BINARY copies
	 * getBlobLength bytes, RUTF8STR writes UTF-8 bytes and a NUL, and arrays write type, count and
	 * elements.
	 */
	private void writeBlobData(int off, datavar dv) throws dfESPException {
	    switch (dv.getType()) {
	    case BINARY: {
		dfESPdvBinary dv_bin = (dfESPdvBinary) dv;
		byte[] byteBuf = dv_bin.getValue();
		int blobLen = dv_bin.getBlobLength();
		for (int index = 0; index < blobLen; index++) {
		    _rawdata.put(off + index, byteBuf[index]);
		}
		break;
	    }
	    case RUTF8STR: {
		dfESPdvString dv_rs = (dfESPdvString) dv;
		byte[] strBytes;
		try {
		    strBytes = dv_rs.getValue().getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
		    String errMsg = dfESPlibrary.logMessage(dfESPmessages.Server_0002, "dfESPevent::dataevent::writeBlobData()", e.getMessage());
		    throw new dfESPException(errMsg);
		}
		for (int index = 0; index < strBytes.length; index++) {
		    _rawdata.put(off + index, strBytes[index]);
		}
		_rawdata.put(off + strBytes.length, (byte) 0);
		break;
	    }
	    case ARRAY_I32: {
		dfESPdvArray dv_arr = (dfESPdvArray) dv;
		_rawdata.putInt(off, dfESPdvArray.ArrayTypes._I32.value());
		int nelems = dv_arr.getN();
		_rawdata.putInt(off + 4, nelems);
		off += 8; // skip over array type and count
		for (int index = 0; index < nelems; index++) {
		    _rawdata.putInt(off + (4 * index), dv_arr.getI32(index));
		}
		break;
	    }
	    case ARRAY_I64: {
		dfESPdvArray dv_arr = (dfESPdvArray) dv;
		_rawdata.putInt(off, dfESPdvArray.ArrayTypes._I64.value());
		int nelems = dv_arr.getN();
		_rawdata.putInt(off + 4, nelems);
		off += 8; // skip over array type and count
		for (int index = 0; index < nelems; index++) {
		    _rawdata.putLong(off + (8 * index), dv_arr.getI64(index));
		}
		break;
	    }
	    case ARRAY_DBL: {
		dfESPdvArray dv_arr = (dfESPdvArray) dv;
		_rawdata.putInt(off, dfESPdvArray.ArrayTypes._DBL.value());
		int nelems = dv_arr.getN();
		_rawdata.putInt(off + 4, nelems);
		off += 8; // skip over array type and count
		for (int index = 0; index < nelems; index++) {
		    _rawdata.putDouble(off + (8 * index), dv_arr.getDbl(index));
		}
		break;
	    }
	    default:
		break;
	    }
	}

	private int getNumFields() {
	    // The rewind matters because the int view starts at the buffer's current position, so
	    // NUMF_INDEX maps to the header only when that position is zero.
	    _rawdata.rewind();
	    IntBuffer ib = _rawdata.asIntBuffer();
	    return ib.get(NUMF_INDEX);
	}

	/**
	 * Walks blob-typed fields in internal order from bloboff (the first record) and steps past the
	 * record of each earlier present blob field. With internal fields binary (10-byte payload)
	 * then a stored string, the string's record starts at bloboff + 18. Returns 0 if findex is not
	 * blob-typed.
	 */
	private int getBlobOffset(int findex, schema s, int bloboff) {
	    int nf = s.getNumFields();
	    ArrayList<Integer> _perm = s.getInt2Extperm();
	    for (int i = 0; i < nf; i++) {
		int field = _perm.get(i);
		datavar.FieldTypes type = s.getTypes().get(field);
		if ( (type == datavar.FieldTypes.BINARY) ||
	     	     (type == datavar.FieldTypes.RUTF8STR) ||
	     	     (type == datavar.FieldTypes.ARRAY_I32) ||
	     	     (type == datavar.FieldTypes.ARRAY_I64) ||
	     	     (type == datavar.FieldTypes.ARRAY_DBL)) {
		  if (i == findex) 
		     return bloboff;
		  if (_rawdata.getInt(4 * (OFF1_INDEX + i)) <= 0)
		     continue; // null and unchanged fields hold no blob record
	      	  long len = _rawdata.getLong(bloboff);	
		  bloboff += (8 + len);
		}
	    }
	    return 0;
	}

	/**
	 * field_index is internal; offset 0 gives an empty datavar, a negative offset a partial-update
	 * datavar, and a positive one the value read there.
	 */
	private datavar get(schema s, int field_index) throws dfESPException {	
	    // Rewound so that the int view below starts at the header.
	    _rawdata.rewind();
	    IntBuffer map = _rawdata.asIntBuffer();
	    int fieldOff = map.get(OFF1_INDEX + field_index);
	    int field = s.getInt2Extperm().get(field_index);
	    datavar.FieldTypes type = s.getTypes().get(field);
	    switch (type) {
	    case INT32:
		dfESPdvInt32 newdv_i32 = new dfESPdvInt32();
		if (fieldOff > 0)
	    	    newdv_i32.setValue(_rawdata.getInt(fieldOff));
		if(fieldOff < 0)
		    newdv_i32.makePartialUpdate();
		return newdv_i32;
		
	    case INT64:
		dfESPdvInt64 newdv_i64 = new dfESPdvInt64();
		if (fieldOff > 0)
	    	    newdv_i64.setValue(_rawdata.getLong(fieldOff));	
		if(fieldOff < 0)
		    newdv_i64.makePartialUpdate();
		return newdv_i64;
		
	    case DOUBLE:
		dfESPdvDouble newdv_d = new dfESPdvDouble();
		if (fieldOff > 0)
	    	    newdv_d.setValue(_rawdata.getDouble(fieldOff));
		if(fieldOff < 0)
		    newdv_d.makePartialUpdate();
		return newdv_d;
		
	    case DATETIME:
		dfESPdvDateTime newdv_dt = new dfESPdvDateTime();
		if (fieldOff > 0)	
		    newdv_dt.setValue(_rawdata.getLong(fieldOff));
		if(fieldOff < 0)
		    newdv_dt.makePartialUpdate();
		return newdv_dt;
		
	    case TIMESTAMP:
		dfESPdvTimeStamp newdv_ts = new dfESPdvTimeStamp();
		if (fieldOff > 0)	
		    newdv_ts.setValue(_rawdata.getLong(fieldOff));
		if(fieldOff < 0)
		    newdv_ts.makePartialUpdate();
		return newdv_ts;
		
	    case UTF8STR:
		dfESPdvString newdv_s = new dfESPdvString();
		if (fieldOff == 0) // instantiated and null
		    return newdv_s;
		else if (fieldOff < 0) {
		    newdv_s.makePartialUpdate();
		    return newdv_s;
		}
		// Scans to the NUL terminator that writeData placed after the string bytes.
		int len = 0;
		byte tmp = _rawdata.get(fieldOff);
		while (tmp != 0) {
		    len++;
		    tmp = _rawdata.get(fieldOff + len);
		}
		byte[] strBytes = new byte[len];
		for (int index = 0; index < len; index++) {
		    strBytes[index] = _rawdata.get(fieldOff + index);
		}
		try {
		    newdv_s.setValue(new String(strBytes, "UTF8"));
		    return newdv_s;
		} catch (UnsupportedEncodingException e) {
		    String errMsg = dfESPlibrary.logMessage(dfESPmessages.Server_0002, "dfESPevent::get()", e.getMessage());
		    throw new dfESPException(errMsg);
		}
		
	    // No money value is ever written, so only the unchanged state is restored.
	    case MONEY:
		dfESPdvMoney newdv_m = new dfESPdvMoney();
		if(fieldOff < 0)
		    newdv_m.makePartialUpdate();
		return newdv_m;

	    case BINARY:
		dfESPdvBinary newdv_bin = new dfESPdvBinary();
		if (fieldOff == 0) // instantiated and null
		    return newdv_bin;
		else if (fieldOff < 0) {
		    newdv_bin.makePartialUpdate();
		    return newdv_bin;
		}

		// The blob is found by walking the records, not through the field's offset, which points
		// at the inline stub.
		int blobOff = getBlobOffset(field_index, s, map.get(LEN_INDEX));
		int blobLen = (int) _rawdata.getLong(blobOff);
		byte [] byteBuf = new byte[blobLen];	
		blobOff += 8;
	    	for (int index = 0; index < blobLen; index++) {
		    byteBuf[index] = _rawdata.get(blobOff + index);
		}
		newdv_bin.setValue(byteBuf);
		return newdv_bin;

	    case RUTF8STR:
		dfESPdvString newdv_rs = new dfESPdvString(true);
		if (fieldOff == 0) // instantiated and null
		    return newdv_rs;
		else if (fieldOff < 0) {
		    newdv_rs.makePartialUpdate();
		    return newdv_rs;
		}

		int blobOff_rs = getBlobOffset(field_index, s, map.get(LEN_INDEX));
		blobOff_rs += 8;
		len = 0;
		byte tmp_rs = _rawdata.get(blobOff_rs);
		while (tmp_rs != 0) {
		    len++;
		    tmp_rs = _rawdata.get(blobOff_rs + len);
		}
		byte [] strBytes_rs = new byte[len];
		for (int index = 0; index < len; index++) {
		    strBytes_rs[index] = _rawdata.get(blobOff_rs + index);
		}
		try {
		    newdv_rs.setValue(new String(strBytes_rs, "UTF8"));
		    return newdv_rs;
		} catch (UnsupportedEncodingException e) {
		    String errMsg = dfESPlibrary.logMessage(dfESPmessages.Server_0002, "dfESPevent::get()", e.getMessage());
		    throw new dfESPException(errMsg);
		}

	    case ARRAY_I32: {
		dfESPdvArray newdv_arr = new dfESPdvArray(dfESPdvArray.ArrayTypes._I32);
		if (fieldOff == 0) // instantiated and null
		    return newdv_arr;
		else if (fieldOff < 0) {
		    newdv_arr.makePartialUpdate();
		    return newdv_arr;
		}
		int blobOff_arr = getBlobOffset(field_index, s, map.get(LEN_INDEX));
		int blobTotalBytes = (int) _rawdata.getLong(blobOff_arr);
		blobOff_arr += 8;
		// The record length counts the 8-byte array type and count; three ints give a length of
		// 20, which leaves 12 bytes and 3 elements.
		blobTotalBytes -= 8;
		int nelems = blobTotalBytes / 4;
                Integer [] intBuf = new Integer[nelems];
		blobOff_arr += 8; // skip over array type and count
	    	for (int index = 0; index < nelems; index++) {
                    intBuf[index] =  _rawdata.getInt(blobOff_arr + (4 * index));
		}
		newdv_arr.setValue(nelems, dfESPdvArray.ArrayTypes._I32, intBuf, 0);
		return newdv_arr;
	      }

	    case ARRAY_I64: {
		dfESPdvArray newdv_arr = new dfESPdvArray(dfESPdvArray.ArrayTypes._I64);
		if (fieldOff == 0) // instantiated and null
		    return newdv_arr;
		else if (fieldOff < 0) {
		    newdv_arr.makePartialUpdate();
		    return newdv_arr;
		}
		int blobOff_arr = getBlobOffset(field_index, s, map.get(LEN_INDEX));
		int blobTotalBytes = (int) _rawdata.getLong(blobOff_arr);
		blobOff_arr += 8;
		blobTotalBytes -= 8;
		int nelems = blobTotalBytes / 8;
                Long [] longBuf = new Long[nelems];
		blobOff_arr += 8; // skip over array type and count
	    	for (int index = 0; index < nelems; index++) {
                    longBuf[index] = _rawdata.getLong(blobOff_arr + (8 * index));
		}
		newdv_arr.setValue(nelems, dfESPdvArray.ArrayTypes._I64, longBuf, 0);
		return newdv_arr;
	      }

	    case ARRAY_DBL: {
		dfESPdvArray newdv_arr = new dfESPdvArray(dfESPdvArray.ArrayTypes._DBL);
		if (fieldOff == 0) { // instantiated and null
		    return newdv_arr;
		}
		else if (fieldOff < 0) {
		    newdv_arr.makePartialUpdate();
		    return newdv_arr;
		}
		int blobOff_arr = getBlobOffset(field_index, s, map.get(LEN_INDEX));
		int blobTotalBytes = (int) _rawdata.getLong(blobOff_arr);
		blobOff_arr += 8;
		blobTotalBytes -= 8;
		int nelems = blobTotalBytes / 8;
                Double [] dblBuf = new Double[nelems];
		blobOff_arr += 8; // skip over array type and count
	    	for (int index = 0; index < nelems; index++) {
                    dblBuf[index] =  _rawdata.getDouble(blobOff_arr + (8 * index));
		}
		newdv_arr.setValue(nelems, dfESPdvArray.ArrayTypes._DBL, dblBuf, 0);
		return newdv_arr;
		}
	    }
	    // Reached for a field type that has no case above.
	    return null;
	}
	/**
	 * Null and unchanged fields append nothing, so they show as an empty slot between commas;
	 * MONEY has no case and also appends nothing.
	 */
	private void appendString(schema s, int field_index, StringBuffer sbuf)
		throws dfESPException {
	    _rawdata.rewind();
	    IntBuffer map = _rawdata.asIntBuffer();
	    int fieldOff = map.get(OFF1_INDEX + field_index);
	    if (fieldOff <= 0) // null or noUpdate
		return;
	    int field = s.getInt2Extperm().get(field_index);
	    datavar.FieldTypes type = s.getTypes().get(field);
	    switch (type) {
	    case INT32:
		sbuf.append(_rawdata.getInt(fieldOff));
		break;
	    case INT64:
		sbuf.append(_rawdata.getLong(fieldOff));
		break;
	    case DOUBLE:
		sbuf.append(_rawdata.getDouble(fieldOff));
		break;
	    case DATETIME:	
		long tval = _rawdata.getLong(fieldOff);
		// DATETIME is stored in seconds, so 90 becomes 90000 ms.
		Date utc = new Date(tval * 1000);
		String newStr = dfESPlibrary.formatDtDateFormat(utc);
		sbuf.append(newStr);
		break;
	    case TIMESTAMP:
		// 1500000 microseconds becomes 1500 ms, dropping sub-millisecond digits.
		tval = _rawdata.getLong(fieldOff);
		utc = new Date(tval / 1000); // micro
		newStr = dfESPlibrary.formatTsDateFormat(utc);
		sbuf.append(newStr);
		break;
	    case UTF8STR:
		if(fieldOff > 0)
		  stringCopyExpand(fieldOff, sbuf);
		break;
	    case BINARY:
		// Binary and array fields are decoded through get() and printed with their own toString.
		sbuf.append(get(s,field_index).toString());
		break;
	    case RUTF8STR:
		if(fieldOff > 0) {
		  // RUTF8STR text lives in the blob record, past its 8-byte length.
		  int blobOff = getBlobOffset(field_index, s, map.get(LEN_INDEX));
		  blobOff += 8;
		  stringCopyExpand(blobOff, sbuf);
		}
		break;
	    case ARRAY_I32: {
		sbuf.append(get(s,field_index).toString());
		break;
	    }
	    case ARRAY_I64: {
		sbuf.append(get(s,field_index).toString());
		break;
	    }
	    case ARRAY_DBL: {
		sbuf.append(get(s,field_index).toString());
		break;
	    }
	    default:
		break;
	    }
	}

	/**
	 * Makes two passes over the NUL-terminated bytes at fieldOff. The first decides quoting: a
	 * comma anywhere, a first byte that is a space or NUL, or a last byte that is a space. The
	 * second writes the bytes with a backslash before each double quote, wrapped in quotes when
	 * needed; a,b becomes "a,b", and a "x" b stays unquoted as a \"x\" b.
	 */
	private void stringCopyExpand(int fieldOff, StringBuffer sbuf) throws dfESPException {
		int charVal = 0, index = 0;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		boolean quote = false;
		char firstChar = (char) _rawdata.get(fieldOff + index);
		if ((firstChar == 0) || (firstChar == ' ')) {
		    quote = true;
		}
		while (true) {
		    charVal = (char) _rawdata.get(fieldOff + index);
		    if (charVal == ',') {
			quote = true;
		    }
		    if (charVal == 0) {
			charVal = (char) _rawdata.get(fieldOff + index - 1);
			if (charVal == ' ') {
			    quote = true;
			} 
			if (quote) {
			    bos.write('\"');
		    	}
		    	// The second pass restarts at the first byte and returns on reaching the
		    	// terminator, which also ends the outer loop.
		    	for (index = 0; ; index++) {
			    charVal = (char) _rawdata.get(fieldOff + index);
			    if (charVal == 0) {
			      if (quote) {
				bos.write('\"');
			      }
			      try {
				// Bytes are collected first and decoded once as UTF-8, so multibyte characters
				// stay whole.
				sbuf.append(bos.toString("UTF8"));
                    	      } catch (UnsupportedEncodingException uee) {
				String errMsg = dfESPlibrary.logMessage(dfESPmessages.Server_0002, "dfESPevent::dataevent::stringCopyExpand()", uee.getMessage());
				throw new dfESPException(errMsg);
			      }
			      return;
			    }
			    if (charVal == '\"') {
			        bos.write('\\');
			    }
			    bos.write(_rawdata.get(fieldOff + index));
		       }
		    }
		    index++;
		}
	}

	private int sizeInBytes() {
	    return _rawdata.capacity();
	}

	/**
	 * Walks external positions and maps each one to its internal slot, so text comes out in schema
	 * order whatever the storage order.
	 */
	private void toDelimited(schema s, StringBuffer buf) throws dfESPException {
	    int numf = getNumFields();
	    ArrayList<Integer> _ext_perm = s.getExt2Intperm();
	    for (int i = 0; i < numf; i++) {
		int fieldIndex = _ext_perm.get(i);
		if (i != 0)
		    buf.append(",");
		appendString(s, fieldIndex, buf);
	    }
	}

	private ByteBuffer _rawdata;

    }

    /**
     * Set only by the text constructor.
     */
    private boolean _csvParseError = false;
    
    /**
     * May be shared with copies made by copy(); metadata always belongs to a single event.
     */
    private dataevent _dataEvent;

    private metaevent _metaEvent;
    
}
