/*
 * Reads, builds, copies and writes event blocks, each a fixed header followed by a counted run of
 * length-prefixed events. The static read takes an 8-byte length and a 4-byte magic from a file,
 * loads the rest of the block into one buffer and hands it to the ByteBuffer constructor. That
 * constructor detects byte order from the magic, checks every size against the bytes left, and
 * builds each dfESPevent from its own slice. serialize writes the header in the same field order
 * the constructor parses it, then the events.
 */
package com.ralnoro.esp.api.server.ReferenceIMPL;

import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.server.eventblock;
import com.ralnoro.esp.api.server.schema;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class dfESPeventblock implements eventblock {
    /**
     * eb_MAGIC_RE is eb_MAGIC with its four bytes in reverse order, so reading it tells the code
     * the block was written with the opposite byte order.
     */
    private static final int eb_MAGIC = 0x40490fdb;
    private static final int eb_MAGIC_RE = 0xdb0f4940;
    private int _count;
    private EventBlockType _type;
    private long _tid;
    private long _oHandle;
    private long _pHandle;
    private int _depth;
    private int _oSystem;
    private int _oPort;
    private long _oMessageID;
    private dfESPevent[] _events;

    /**
     * Events from the list are stored by reference in a new array; handles start at -1 and the
     * other header fields at zero.
     */
    public dfESPeventblock(ArrayList<dfESPevent> srcarray, EventBlockType type) {
        _count = srcarray.size();
        _type = type;
        _tid = 0;
        _oHandle = -1;
        _pHandle = -1;
        _depth = 0;
        _oSystem = 0;
        _oPort = 0;
        _oMessageID = 0;
        _events = new dfESPevent[_count];
        for(int i=0; i<_count;i++) {
            _events[i] = srcarray.get(i);
        }
    }
    
    /**
     * Establish an eventblock by reading off the specified filestream
     * @param fs -- the filestream
     * @param sch -- the event block's schema
     * @return a new eventblock
     * @throws IOException
     */
    public static dfESPeventblock read(FileInputStream fs, schema sch) throws IOException, dfESPException {
    	/*
    	 *  create an array to read the message length and the
    	 *  reversed/not reversed bytes, which comprise the leading
    	 *  12 bytes of the event block
    	 */
    	byte[] lead = new byte[12];
    	
    	if(fs.read(lead, 0, 12) == -1) throw new EOFException();
    	
    	// ByteBuffer reads big-endian by default, so the length is swapped below only when the
    	// magic reveals reversed order.
    	ByteBuffer lead_bb = ByteBuffer.wrap(lead);
    	/* get the first 8 bytes as a long */
    	long lenmessage = lead_bb.getLong();
    	
    	/* get the next 4 bytes as an int */
    	boolean byte_reverse = false;
    	int magic = lead_bb.getInt();
    	
    	// Any magic other than the two known forms is rejected before the length is trusted.
    	if(magic == eb_MAGIC) {
    		byte_reverse = false;
    	} else if(magic != eb_MAGIC_RE) {
    		throw new dfESPException(dfESPlibrary.logMessage(dfESPmessages.Server_0005,"dfESPeventblock::read()"));
    	} else {
    		byte_reverse = true;
    	}
    	
    	/* reverse the lenmessage if necessary */
    	if(byte_reverse) lenmessage = Long.reverseBytes(lenmessage);
    	
    	/* the length covers the magic and must fit in a single array */
    	if(lenmessage < 4 || lenmessage > Integer.MAX_VALUE) {
    		// The length counts the magic, so it must be at least 4, and it must fit a Java array
    		// index.
    		throw new dfESPException(dfESPlibrary.logMessage(dfESPmessages.Server_0005,"dfESPeventblock::read()"));
    	}
    	
    	/* the rest of the event block must be present in the file */
    	FileChannel channel = fs.getChannel();
    	// For example, a length of 60 needs 56 more bytes in the file after the 12-byte lead, or
    	// the block is treated as truncated.
    	if(lenmessage - 4 > channel.size() - channel.position()) throw new EOFException();
    	
    	/* create a byte array that will hold the rest of the bytes, including the magic */
    	byte[] srcdata=new byte[(int) lenmessage];
    	
    	// The magic is put back at the front so the ByteBuffer constructor can check it and detect
    	// byte order on its own.
    	ByteBuffer eventblock_bb = ByteBuffer.wrap(srcdata);
    	
    	/* copy the magic to the large array */
    	eventblock_bb.putInt(magic);
    	
    	/* now read the rest of the eventblock */
    	if(fs.read(srcdata, 4, (int) (lenmessage-4)) == -1) throw new EOFException();
    	
    	return(new dfESPeventblock(eventblock_bb, sch));
    }

    /**
     * The header values are copied and a new array is made, but the event objects themselves are
     * shared with the source block.
     */
    public dfESPeventblock(dfESPeventblock srcdata_p)
    {
    	_count = srcdata_p._count;
    	_type = srcdata_p._type;
    	_tid = srcdata_p._tid;
    	_oHandle = srcdata_p._oHandle;
    	_pHandle = srcdata_p._pHandle;
    	_depth = srcdata_p._depth;
    	_oSystem = srcdata_p._oSystem;
    	_oPort = srcdata_p._oPort;
    	_oMessageID = srcdata_p._oMessageID;
    	_events = new dfESPevent[_count];

    	for(int i=0; i<_count;i++) {
    		_events[i] = srcdata_p.getEvent(i);
    	}
    }

    public dfESPeventblock(ByteBuffer srcdata, schema sch) throws dfESPException
    {
    	// Rewinding starts parsing at the magic whatever the buffer's position was.
    	srcdata.rewind();

    	int magic = srcdata.getInt();
    	boolean byte_reverse = false;

    	if(magic == eb_MAGIC) {
    		;
    	} else if(magic == eb_MAGIC_RE) {
    		byte_reverse = true;
    	} else {
    		throw new dfESPException(dfESPlibrary.logMessage(dfESPmessages.Server_0005,"dfESPeventblock::dfESPeventblock()"));
    	}

    	// The header after the magic needs 52 bytes: five ints followed by four longs.
    	if(srcdata.remaining() < 5*4 + 4*8) {
    		throw new dfESPException(dfESPlibrary.logMessage(dfESPmessages.Server_0005,"dfESPeventblock::dfESPeventblock()"));
    	}

    	int eventType = srcdata.getInt();
    	_count = srcdata.getInt();
    	_depth = srcdata.getInt();
    	_oSystem = srcdata.getInt();
    	_oPort = srcdata.getInt();
    	_tid = srcdata.getLong();
    	_oHandle = srcdata.getLong();
    	_pHandle = srcdata.getLong();
    	_oMessageID = srcdata.getLong();

    	// Fields are read in buffer order first and swapped only once reversed order is known.
    	if(byte_reverse) {
    		eventType = Integer.reverseBytes(eventType);
    		_count = Integer.reverseBytes(_count);
    		_depth = Integer.reverseBytes(_depth);
    		_oSystem = Integer.reverseBytes(_oSystem);
    		_oPort = Integer.reverseBytes(_oPort);
    		_tid = Long.reverseBytes(_tid);
    		_oHandle = Long.reverseBytes(_oHandle);
    		_pHandle = Long.reverseBytes(_pHandle);
    		_oMessageID = Long.reverseBytes(_oMessageID);
    	}

    	/* each event occupies at least its 4 byte length field */
    	if(eventType < 0 || eventType >= EventBlockType.values().length
    			|| _count < 0 || _count > srcdata.remaining()/4) {
    		// The type range keeps EventBlockType.convert inside values(). Each event takes at
    		// least 4 bytes, so 40 remaining bytes allow at most 10 events. This bounds the array
    		// allocated next.
    		throw new dfESPException(dfESPlibrary.logMessage(dfESPmessages.Server_0005,"dfESPeventblock::dfESPeventblock()"));
    	}

    	_type = EventBlockType.convert(eventType);
    	_events =  new dfESPevent[_count];
    	byte[] tmpbuf = null;
    	ByteBuffer tmpbb;
    	int tmpeventlen;
    	int eventlen;

    	for(int i=0; i<_count;i++) {
    		if(srcdata.remaining() < 4) {
    			throw new dfESPException(dfESPlibrary.logMessage(dfESPmessages.Server_0005,"dfESPeventblock::dfESPeventblock()"));
    		}
    		// The raw length is kept apart from the swapped copy so it can be written back
    		// unchanged.
    		tmpeventlen = srcdata.getInt();
    		eventlen = tmpeventlen;
    		if(byte_reverse) eventlen = Integer.reverseBytes(eventlen);

    		// The event length includes its own 4-byte field, so at least 4 is needed and the
    		// remaining eventlen-4 bytes must be present.
    		if(eventlen < 4 || eventlen - 4 > srcdata.remaining()) {
    			throw new dfESPException(dfESPlibrary.logMessage(dfESPmessages.Server_0005,"dfESPeventblock::dfESPeventblock()"));
    		}

    		tmpbuf = new byte[eventlen];
    		tmpbb = ByteBuffer.wrap(tmpbuf);
    		// The event buffer keeps the length field in its original byte order, and byte_reverse
    		// is passed along so dfESPevent can interpret it.
    		tmpbb.putInt(tmpeventlen);

    		// With eventlen 20, the next 16 bytes fill positions 4 to 19 and advance srcdata to
    		// the next event.
    		srcdata.get(tmpbuf,4,eventlen-4);
    		_events[i] = new dfESPevent(tmpbb, sch, byte_reverse);
    	}
       
    }

    public int getSize() {
        return _count;
    }

    public EventBlockType getType() {
        return _type;
    }

    public void setType(EventBlockType _type) {
        this._type = _type;
    }

    public long getTID() {
        return _tid;
    }

    public int getOrigSystem() {
        return _oSystem;
    }

    public void setOrigSystem(int _oSystem) {
        this._oSystem = _oSystem;
    }

    public int getOrigPort() {
        return _oPort;
    }

    public void setOrigPort(int _oPort) {
        this._oPort = _oPort;
    }

    public long getMessageID() {
        return _oMessageID;
    }

    public void setMessageID(long _oMessageID) {
        this._oMessageID = _oMessageID;
    }

    public dfESPevent getEvent(int i) {
        return _events[i];
    }

    public dfESPeventblock copy() {
        return new dfESPeventblock(this);
    }

    /**
     * The output has no 8-byte length prefix, so it holds what read passes to the ByteBuffer
     * constructor rather than what read expects from a file.
     */
    public ByteBuffer serialize()
    {
    	// The 56 header bytes (six ints including the magic, four longs) plus each event's
    	// serialized length size the buffer exactly.
    	int total_serial_len = 6*4 + 4*8;

    	for(int i=0; i<_events.length; i++)
    	{
    		total_serial_len += _events[i].getSerializedLen();
    	}

    	ByteBuffer retdata = ByteBuffer.allocate(total_serial_len);

    	// eb_MAGIC is always written with big-endian ByteBuffer order, so a serialized block never
    	// needs swapping when parsed back.
    	retdata.putInt(eb_MAGIC);
    	retdata.putInt(_type.getValue());
    	retdata.putInt(_count);
    	retdata.putInt(_depth);
    	retdata.putInt(_oSystem);
    	retdata.putInt(_oPort);
    	retdata.putLong(_tid);
    	retdata.putLong(_oHandle);
    	retdata.putLong(_pHandle);
    	retdata.putLong(_oMessageID);
    	
    	for(int i = 0; i<_count; i++)
    	{
    		retdata.put(_events[i].serialize());
    	}

       	// Rewinding lets the caller read the whole block from position 0.
       	retdata.rewind();
        return retdata;
    }
}
