/*
 * Moves event blocks between a dfESPclient's socket streams and the client. reader() loops reading
 * length-prefixed blocks, splits each block into records and queues them on the client, stopping
 * at end of stream or on failure. writer() frames and sends one serialized block, or the
 * end-of-stream marker. Both methods use the stream objects copied from the client in the
 * constructor, so the client must open its streams before this object is built. I/O failures are
 * reported through the client's error callback as a failure kind plus a code, not thrown.
 */
package com.ralnoro.esp.api.pubsub;

import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPeventblock;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPlibrary;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPmessages;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This is an internal class and does not have public access.
 */
class dfESPpubsubReaderWriter {
	/**
	 * These fields are copied once; if the client later replaces its streams, this object keeps
	 * using the old ones.
	 */
	final private dfESPclient _client;
	final private DataOutputStream _socketDataOut;
	final private DataInputStream _socketDataIn;
	final private BufferedOutputStream _socketBufferedOut;
	final private BufferedInputStream _socketBufferedIn;
	
	dfESPpubsubReaderWriter(dfESPclient pclient) {
		_client = pclient;
		_socketDataOut = pclient._socketDataOut;
		_socketDataIn = pclient._socketDataIn;
		_socketBufferedOut = pclient._socketBufferedOut;
		_socketBufferedIn = pclient._socketBufferedIn;
	}
	
	/**
	 * Loops until end of stream or an exception, so the calling thread stays busy for the whole
	 * connection.
	 */
	void reader() {
		try {
			for (;;) {
				int eventBlockLen = _socketDataIn.readInt();
				// readInt always decodes big-endian; the flag reverses the result for a peer using
				// the other order, so bytes 10 00 00 00 read as 268435456 become 16.
				if (_client._needByteSwap) {
					eventBlockLen = Integer.reverseBytes(eventBlockLen);
				}
				eventBlockLen -= 4;	// the transmitted length includes its own 4 bytes
				// A received length below 4 turns negative after the subtraction and is rejected;
				// a received 4 gives an empty block and skips the record loop.
				if (eventBlockLen < 0) {
					throw new IOException("invalid event block length " + eventBlockLen);
				}

				// a fresh buffer per block, since the queued events wrap it
				byte eventBlock[] = new byte[eventBlockLen];
				
				// read one event block
				int totalBytesRead = 0;
				while (totalBytesRead < eventBlockLen) {
					// read may return fewer bytes than asked for, so the loop continues from
					// totalBytesRead; -1 means the peer closed mid-block and becomes an
					// EOFException, reported as a server disconnect.
					int numBytesRead = _socketBufferedIn.read(eventBlock, totalBytesRead, eventBlockLen-totalBytesRead);
					if (numBytesRead < 0) {
						throw new EOFException();
					}
					totalBytesRead += numBytesRead;
				}

				// break up the event block into individual events
				for(int index = 0; index < eventBlockLen; ) {
					// Each record is a 4-byte length followed by that many bytes; a 12-byte block
					// holding one record with length 8 moves index 0 to 4 to 12 and ends the loop.
					if (eventBlockLen - index < 4) {
						throw new IOException("truncated event record length");
					}
					// getInt takes an absolute index into the whole array, so it reads the four
					// bytes at index; the default order is big-endian, hence the same swap as for
					// the block length.
					int recordLen = ByteBuffer.wrap(eventBlock, index, 4).getInt(index);
					if (_client._needByteSwap) {
						recordLen = Integer.reverseBytes(recordLen);
					}
					index += 4;
					// With a 20-byte block and index 4 after the prefix, a recordLen of 20 exceeds
					// the 16 bytes left and is rejected.
					if (recordLen < 0 || recordLen > eventBlockLen - index) {
						throw new IOException("invalid event record length " + recordLen);
					}
					// slice() starts the record at position 0 with capacity recordLen while still
					// sharing eventBlock.
					ByteBuffer eventBlockByteBuffer = ByteBuffer.wrap(eventBlock, index, recordLen).slice();
					index += recordLen;
					
					// Queue the input event block
					dfESPeventblock thisEventBlock = new dfESPeventblock(eventBlockByteBuffer, _client._schema);
					// Records dropped here have still been read off the socket, so the framing
					// stays aligned for the next block.
					if (_client._stopEnqueueing == false) {
						_client.enqueueEventBlock(thisEventBlock);
					}
				}	//end inner for
			}	//	end outer for
		}	//	try
		catch (EOFException eofe) {
			/**
			 * Triggered when server disconnects
			 */
			_client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_SERVERDISCONNECT, clientFailureCodes.pubsubCode_READFAILED, _client._userContext);
			return;
		}
		catch (IOException e) {
			// A "Socket closed" message ends the reader without a report; any other IOException,
			// including the length checks above, is logged and reported as an API failure.
			if (!"Socket closed".equals(e.getMessage())) {
				dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "reader()", "caught IOException", e.getMessage());
				_client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_READFAILED, _client._userContext);
			}
			return;
		}
		catch (dfESPException ee) {
			// Reported with a library-failure code instead of a read failure.
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "reader()", "caught dfESPException", ee.getMessage());
			_client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_LIBRARYFAILED, _client._userContext);
			return;
		}
	}
	
	/**
	 * 
	 * @param pendingEventBlock can be a null value (end-of-stream)
	 * @param autoFlush flush the socket streams after writing the block
	 * @return true if successful
	 */
	boolean writer(dfESPeventblock pendingEventBlock, boolean autoFlush) {
		// Socket.isConnected stays true after the socket is closed, so this only rejects a socket
		// that never connected; later write errors are caught below.
		if (_client._clientTcpSocket.isConnected() == false) {
			return false;
		}
		
		// pendingEventBlock can be a null value (end-of-stream)
		if (pendingEventBlock == null) {
			try {
				_socketDataOut.writeInt(0xffffffff);	// event buffer size (-1 marks end-of-stream)
				// Flushed regardless of autoFlush, so the marker goes out at once.
				_socketDataOut.flush();
				return true;
			}
			catch (IOException e) {
				dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "writer()", "trying to write end-of-stream", e.getMessage());
				_client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_WRITEFAILED, _client._userContext);
				return false;
			}
		}
		
		// The whole range from 0 to capacity of the backing array is sent, so serialize() must
		// return an array-backed buffer filled to its capacity.
		ByteBuffer myBytes = pendingEventBlock.serialize();
		
		// The total counts the payload, the 4-byte block size and the 4-byte total itself,
		// matching reader() subtracting 4: a 100-byte payload is sent as 108, then 100, then the
		// 100 bytes. It is computed as a long so the addition cannot overflow before the check.
		long eventBufferLen = (long)myBytes.capacity() + 4 + 4;
		if (eventBufferLen > 0xffffffffL) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0039, "writer()", myBytes.capacity());
			
			_client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_NOESPEVENTBLOCK, _client._userContext);
			return false;
		}
		
		try {
			_socketDataOut.writeInt((int)eventBufferLen);
		}
		catch (IOException e) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "writer()", "trying to write event buffer size", e.getMessage());
			_client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_WRITEEVENTS, _client._userContext);
			return false;
		}
		
		try {
			_socketDataOut.writeInt(myBytes.capacity());
		}
		catch (IOException e) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "writer()", "trying to write event block size", e.getMessage());
			_client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_WRITEEVENTS, _client._userContext);
			return false;
		}
		
		try {
			// The lengths and the payload go through different stream objects, so both are
			// flushed; without autoFlush the bytes may wait in buffers until a later flush.
			_socketBufferedOut.write(myBytes.array(), 0, myBytes.capacity());
			if (autoFlush) {
				_socketDataOut.flush();
				_socketBufferedOut.flush();
			}
		}
		catch (IOException e) {
			dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "writer()", "trying to write event block", e.getMessage());
			_client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_WRITEEVENTS, _client._userContext);
			return false;
		}
		
		// Sent even without autoFlush, so success means the bytes were handed to the streams, not
		// that the server received them.
		if (_client._pubSuccessCB) {
			_client._userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_NONE, clientFailureCodes.pubsubCode_NOERROR, _client._userContext);
		}
		return true;
	}
		
}	// end class dfESPpubsubReaderWriter
