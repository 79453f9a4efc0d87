/*
 * Runs one publish/subscribe client connection to an event stream server. startClient sends the
 * URL tagged as pub or sub, may run a Kerberos token exchange, reads and parses the schema, sends
 * back a one-byte result, then swaps the handshake streams for buffered ones and starts the
 * connection thread. Event blocks move through two queues whose roles swap: enqueueEventBlock adds
 * under _queueLock, and dequeueEventBlocks drains the other queue into the reader/writer
 * (publisher) or the subscriber callback. Guaranteed-delivery mode adds a publisher listen server,
 * one ack thread per subscriber, and a one-second monitor timer. Failures are logged and reported
 * through the user's error callback.
 */
package com.ralnoro.esp.api.pubsub;

import com.ralnoro.cas.security.CASKerberosTokenProvider;
import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPeventblock;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPlibrary;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPmessages;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPschema;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLSocket;

/**
 * Holds every socket, stream, queue and guaranteed-delivery table for one connection. startClient
 * reads the sockets, the handshake streams, _ephemeralServerURL and _needByteSwap without setting
 * them first, so they must already be set before it runs.
 */
public class dfESPclient {
    String _serverURL;
    /**
     * startClient sends this URL with "?type=pub" or "?type=sub" appended, and logServerError
     * prints it.
     */
    String _ephemeralServerURL;
    final clientCallbacks _userCallbacks;
    final boolean _publisher;
    final Object _userContext;

    Socket _clientTcpSocket;
    SSLSocket _clientSslSocket;
    DataOutputStream _socketDataOut;
    DataInputStream _socketDataIn;
    BufferedOutputStream _socketBufferedOut;
    BufferedInputStream _socketBufferedIn;
    /**
     * When true, ints read from the server are byte-reversed. A schema size of 256 would arrive as
     * 65536, and reverseBytes turns it back into 256.
     */
    boolean _needByteSwap;

    private dfESPclientConnThread _connThread;
    dfESPclientDequeueThread _dequeueThread;
    /**
     * Guards both queue references and the _queueTrigger wait/signal pair.
     */
    final Lock _queueLock = new ReentrantLock();
    private final Condition _queueTrigger = _queueLock.newCondition();

    dfESPschema _schema;
    dfESPpubsubReaderWriter _readerWriter;

    /**
     * Set to true once dequeueEventBlocks has left its loop.
     */
    boolean _stopEnqueueing;
    /**
     * The two queues trade the enqueue and dequeue roles on each swap, so producers add to one
     * while the dequeue thread drains the other without holding the lock.
     */
    private final Queue<dfESPeventblock> _workQueue1;
    private final Queue<dfESPeventblock> _workQueue2;
    Queue<dfESPeventblock> _enqueueWorkQueue;
    Queue<dfESPeventblock> _dequeueWorkQueue;
    /**
     * Identity of the running dequeue thread. Its loop continues only while this still refers to
     * that thread, and stopDequeueThread clears it to end the loop.
     */
    private volatile Thread _dequeueBlinker;
    /**
     * Set when an empty enqueue queue receives its first block (or by stopDequeueThread), and
     * cleared by the dequeue thread when it swaps. It is the condition that await loops on.
     */
    private final AtomicBoolean _queueNotEmpty = new AtomicBoolean(false);

    /**
     * Both sides send this value. Reading it reversed (0xEFCDAB89) means the peer uses the other
     * byte order.
     */
    private static final int _pubsubMagicNumber = 0x89ABCDEF;

    boolean _started;

    // Externalized options
    private int _pubsubStreamBufSize = 0;
    boolean _pubSuccessCB = false;

    // gd related publisher data
    private boolean _GDclient;
    Timer _GDMonitorTimer;
    private CountDownLatch _GDMonitorLatch;
    int _GDpub_port;
    int _GDpub_timeout;
    int _GDpub_numSubsRequired;
    int _GDpub_numSubsConnected;
    InetAddress _GDpub_localHost;
    int _GDpub_localPort;
    /**
     * Outstanding message ids, each with its ack count and age in seconds. It is read and changed
     * under _GDpub_IDMapLock.
     */
    Hashtable<Long, dfESPGDpub_IDInfo> _GDpub_IDMap;
    final Lock _GDpub_IDMapLock = new ReentrantLock();
    boolean _GDpub_subsReady;
    ServerSocket _GDpub_listenSocket;
    Vector<Socket> _GDpub_connections;
    final Lock _GDpub_connLock = new ReentrantLock();

    /**
     * Publishers this subscriber must connect to, keyed by id. It is read and changed under
     * _GDsub_pubMapLock.
     */
    Hashtable<Long, dfESPGDsub_pubInfo> _GDsub_pubMap;
    final Lock _GDsub_pubMapLock = new ReentrantLock();
    /**
     * Seconds to wait between connect attempts, and the number of failed attempts after which
     * GDMonitorTimer stops trying.
     */
    int _GDsub_retryInt;
    int _GDsub_maxRetries;

    String _host;
    int _port;
    /**
     * Both indices start at -1.
     */
    int _portEndIndex;
    int _portIndex;
    String _password;
    String _kerberosServicename;

    /**
     * Sets every connection, guaranteed-delivery and authentication field to its empty state. The
     * two queues begin with fixed roles: _workQueue1 for enqueueing and _workQueue2 for
     * dequeueing.
     */
    dfESPclient(String url, clientCallbacks userCallbacks, boolean pub, Object userContext) {
        _serverURL = url;
        _ephemeralServerURL = null;
        _userCallbacks = userCallbacks;
        _publisher = pub;
        _userContext = userContext;
        _clientTcpSocket = null;
        _clientSslSocket = null;
        _socketDataOut = null;
        _socketDataIn = null;
        _socketBufferedOut = null;
        _socketBufferedIn = null;
        _needByteSwap = false;
        _schema = null;
        _readerWriter = null;
        _stopEnqueueing = false;
        _workQueue1 = new LinkedList<dfESPeventblock>();
        _workQueue2 = new LinkedList<dfESPeventblock>();
        _enqueueWorkQueue = _workQueue1;
        _dequeueWorkQueue = _workQueue2;

        _GDclient = false;
        _GDpub_port = 0;
        _GDpub_timeout = 0;
        _GDpub_numSubsRequired = 0;
        _GDpub_numSubsConnected = 0;
        _GDpub_localHost = null;
        _GDpub_localPort = 0;
        _GDpub_IDMap = null;
        _GDpub_subsReady = false;
        _GDsub_pubMap = null;
        _GDsub_retryInt = 0;
        _GDsub_maxRetries = 0;
        _GDMonitorTimer = null;
        _GDMonitorLatch = null;

        // The connections vector is created under the same lock that GDPubServer and
        // GDPubConnection hold while they add or remove sockets.
        _GDpub_connLock.lock();
        _GDpub_connections = new Vector<Socket>();
        _GDpub_connLock.unlock();

        _started = false;

        _host = null;
        _port = 0;
        _portEndIndex = -1;
        _portIndex = -1;
        _password = null;
        _kerberosServicename = null;
    }

    /**
     * Turns a negative status sent by the server, either a schema size or a Kerberos token length,
     * into a log message. For example, -8 reports an authenticating server given a URL without an
     * oauth token. Any code outside -1 to -13 gets the generic "unknown error code" message.
     */
    void logServerError(int errcode, String url) {
        switch(errcode) {
        case -1:
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0035,"logServerError()", url);
            break;
        case -2:
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0036,"logServerError()", url);
            break;
        case -3:
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0037,"logServerError()", url);
            break;
        case -4:
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0038,"logServerError()", url);
            break;
        case -5:
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0060,"logServerError()", url);
            break;
        case -6:
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0059,"logServerError()", "sent an oauth token but authentication is disabled on the server");
            break;
        case -7:
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0059,"logServerError()", "see server log for details");
            break;
        case -8:
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0059,"logServerError()", "authentication is enabled on the server but pubsub url did not contain oauth token, url = " +url);
            break;
        case -9:
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0059,"logServerError()", "sent a username/password but authentication is disabled on the server");
            break;
        case -10:
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0059,"logServerError()", "authentication is enabled on the server but pubsub url did not contain username/password, url = " +url);
            break;
        case -11:
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007,"logServerError()", "Access denied", "url = " + url);
            break;
        case -12:
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0059,"logServerError()", "sent a kerberos service name but authentication is disabled on the server");
            break;
        case -13:
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0059,"logServerError()", "authentication is enabled on the server but pubsub url did not contain kerberos service name, url = " +url);
            break;
        default:
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007,"logServerError()", "pubsub server rejected client", "unknown error code");
            break;
        }
    }

    /**
     * Runs the server handshake in a fixed order and returns false after the first failure, having
     * already reported it through the error callback. It returns true once the connection thread
     * (and any guaranteed-delivery threads) have started.
     */
    boolean startClient() {
        int size;
        int retCode = 0;
        String s;
        byte[] b;

        // Only a subscriber needs the dequeue thread here. It starts before the handshake and
        // waits on _queueTrigger until blocks arrive.
        if(!_publisher) {
            _dequeueThread = new dfESPclientDequeueThread(this);
            new Thread(_dequeueThread).start();
        }

        // The URL goes out as a 4-byte length followed by the bytes from getBytes in the platform
        // default charset.
        s = _ephemeralServerURL + (_publisher ? "?type=pub" : "?type=sub");
        b = s.getBytes();
        try {
            _socketDataOut.writeInt(b.length);
            _socketDataOut.write(b, 0, b.length);
            _socketDataOut.flush();
        } catch (IOException e) {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "startClient()", "trying to write url", e.getMessage());
            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
                                                   clientFailureCodes.pubsubCode_WRITEFAILED,
                                                   _userContext);
            return(false);
        }

        size = 0;
        // krb5Execute returns 0 or 1 when a schema size should follow in the stream, or a negative
        // server error code that skips that read.
        if(_kerberosServicename != null) {
            size = krb5Execute();
        }

        // a non-negative value means the next 4 bytes in the stream
        // are the size of the schema
        if(size >= 0) {
            try {
                size = _socketDataIn.readInt();
            } catch (IOException e) {
                dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "startClient()", "trying to read schema size", e.getMessage());
                _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
                                                       clientFailureCodes.pubsubCode_READFAILED,
                                                       _userContext);
                return(false);
            }
            if(_needByteSwap) size = Integer.reverseBytes(size);

        }
        // A negative value here comes either from krb5Execute or from the schema size field. Both
        // are decoded by logServerError and reported as an invalid URL.
        if(size < 0) {
            logServerError(size, _ephemeralServerURL);
            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
                                                   clientFailureCodes.pubsubCode_INVALIDURL,
                                                   _userContext );
            return(false);
        }

        byte[] schemaBytes;
        try {
            // Reads exactly size bytes, even when they arrive over several reads. A size of 0
            // gives an empty schema string.
            schemaBytes = readBytes(_socketDataIn, size);
        } catch (IOException e) {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "startClient()", "trying to read schema", e.getMessage());
            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
                                                   clientFailureCodes.pubsubCode_READFAILED,
                                                   _userContext);
            return(false);
        }

        String schemaString = new String(schemaBytes);
        try {
            _schema = new dfESPschema(schemaString);
        } catch (dfESPException e) {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "startClient()", "caught dfESPException", e.getMessage());
            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
                                                   clientFailureCodes.pubsubCode_LIBRARYFAILED,
                                                   _userContext);
            // A parse failure still goes on to the next step, so the server receives return code 1
            // before this method returns false.
            retCode = 1;
        }

        try {
            // The single byte 0 tells the server the schema was accepted. Streaming begins only
            // after this byte is flushed.
            _socketDataOut.writeByte(retCode);
            _socketDataOut.flush();
        } catch (IOException e) {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "startClient()", "trying to write return code", e.getMessage());
            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
                                                   clientFailureCodes.pubsubCode_WRITEFAILED,
                                                   _userContext);
            return(false);
        }

        if(retCode != 0) {
            return(false);
        }

        // The handshake output stream is dropped. A publisher rebuilds it as a buffered writer. A
        // subscriber keeps it null and instead replaces its input with a buffered reader, while a
        // publisher keeps the unbuffered input that doPubEndOfStream reads.
        _socketDataOut = null;

        try {
            if(_publisher) {
                // A buffer size set by setBufSize is used; otherwise the stream's default size
                // applies. The SSL socket takes priority over the plain TCP socket whenever it is
                // set.
                if(_pubsubStreamBufSize > 0) {
                    if(_clientSslSocket != null) {
                        _socketBufferedOut = new BufferedOutputStream(_clientSslSocket.getOutputStream(), _pubsubStreamBufSize);
                    } else {
                        _socketBufferedOut = new BufferedOutputStream(_clientTcpSocket.getOutputStream(), _pubsubStreamBufSize);
                    }
                } else {
                    if(_clientSslSocket != null) {
                        _socketBufferedOut = new BufferedOutputStream(_clientSslSocket.getOutputStream());
                    } else {
                        _socketBufferedOut = new BufferedOutputStream(_clientTcpSocket.getOutputStream());
                    }
                }
                _socketDataOut = new DataOutputStream(_socketBufferedOut);
            } else {
                _socketDataIn = null;
                if(_pubsubStreamBufSize > 0) {
                    if(_clientSslSocket != null) {
                        _socketBufferedIn = new BufferedInputStream(_clientSslSocket.getInputStream(), _pubsubStreamBufSize);
                    } else {
                        _socketBufferedIn = new BufferedInputStream(_clientTcpSocket.getInputStream(), _pubsubStreamBufSize);
                    }
                } else {
                    if(_clientSslSocket != null) {
                        _socketBufferedIn = new BufferedInputStream(_clientSslSocket.getInputStream());
                    } else {
                        _socketBufferedIn = new BufferedInputStream(_clientTcpSocket.getInputStream());
                    }
                }
                _socketDataIn = new DataInputStream(_socketBufferedIn);
            }
        } catch (IOException e) {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "startClient()", "trying to create socket streams", e.getMessage());
            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
                                                   clientFailureCodes.pubsubCode_MALLOCFAIL,
                                                   _userContext);
            return(false);
        }

        // The reader/writer is created only after the final streams are in place.
        _readerWriter = new dfESPpubsubReaderWriter(this);

        // start connection thread
        _connThread = new dfESPclientConnThread(this);
        new Thread(_connThread).start();

        // if gd related, check for pub/sub and create necessary threads not
        // yet created
        if(_GDclient) {
            // for a publisher, need to create the listening thread
            if(_publisher) {
                dfESPGDPubServerThread serverThread = new dfESPGDPubServerThread(this);
                new Thread(serverThread).start();
            }

            // The monitor first runs one second after start and then every 1000 ms, for both
            // publishers and subscribers in guaranteed-delivery mode.
            _GDMonitorTimer = new Timer();
            _GDMonitorTimer.schedule(new dfESPGDMonitorTimer(this), 1000, 1000);
        }

        return(true);
    }

    /*
     * This is the enqueueWriter called by a user to put an event in the
     * enqueueBuffer area
     */
    void enqueueEventBlock(dfESPeventblock peventblock) {
        // The signal is sent only when the enqueue queue goes from empty to non-empty. Blocks
        // added later rely on _queueNotEmpty still being set, until the dequeue thread swaps
        // queues and clears it.
        boolean needToSignal = false;
        _queueLock.lock();
        try {
            if(_enqueueWorkQueue.peek() == null)
                needToSignal = true;

            _enqueueWorkQueue.add(peventblock);

            if (needToSignal) {
                _queueNotEmpty.set(true);
                _queueTrigger.signalAll();
            }
        } finally {
            _queueLock.unlock();
        }
    }

    /*
     * Dequeue event blocks and either write to the socket (publisher) or call
     * subscriber callback (subscriber).
     */
    void dequeueEventBlocks() {
        boolean shouldDequeue = true;
        Thread dthread = Thread.currentThread();
        // Records the current thread so that stopDequeueThread can end the outer loop by clearing
        // this field.
        _dequeueBlinker = dthread;

        restartDequeue:
        while (_dequeueBlinker == dthread) {
            _queueLock.lock();
            try {
                // An interrupt is only logged, and the loop goes back to waiting. Only a set
                // _queueNotEmpty lets this thread continue.
                while (!_queueNotEmpty.get()) {
                    try {
                        // lock is released here while waiting, reacquired before return
                        _queueTrigger.await();
                    } catch(InterruptedException e) {
                        dfESPlibrary.logMessage(dfESPmessages.PubSub_0041,"dequeueEventBlocks()", e.getMessage());
                    }
                }

                // Clearing the flag and swapping under the lock means that later enqueues fill the
                // now-empty queue and raise a fresh signal. Meanwhile this thread drains the
                // swapped-out queue without the lock.
                _queueNotEmpty.set(false);
                // swap work queues
                Queue<dfESPeventblock> tmp = _enqueueWorkQueue;
                _enqueueWorkQueue = _dequeueWorkQueue;
                _dequeueWorkQueue = tmp;
            } finally {
                _queueLock.unlock();
            }

            int size;
            // Marks the final block of the swapped batch. With three blocks the writer sees false,
            // false, true.
            boolean lastInBatch = false;

            while((size = _dequeueWorkQueue.size()) > 0) {
                if(size == 1) {
                    lastInBatch = true;
                }

                dfESPeventblock peventblock = _dequeueWorkQueue.peek();
                if (!_publisher) {
                    // The block stays at the head of the queue while the subscriber callback runs,
                    // and is removed only after the callback returns.
                    _userCallbacks.dfESPsubscriberCB_func(peventblock, _schema, _userContext);
                    _dequeueWorkQueue.remove();
                } else {
                    // When the writer returns false, draining stops and the outer loop ends, even
                    // if blocks are still queued.
                    shouldDequeue = _readerWriter.writer(peventblock, lastInBatch);
                    _dequeueWorkQueue.remove();
                    if (shouldDequeue == false) {
                        break;
                    }
                }
            }

            if(shouldDequeue == false) {
                break restartDequeue;
            }

        }  // end while loop

        // Once the loop ends, both queues are emptied without taking the lock.
        _stopEnqueueing = true;
        // dequeue any remaining entries so we free them
        while(_enqueueWorkQueue.poll() !=  null);
        while(_dequeueWorkQueue.poll() !=  null);
    }

    /*
     * Do pubsub specific end-of-stream handling.
     */
    boolean doPubEndOfStream() {
        int eos;

        // If the TCP socket is already closed, end of stream succeeds only when nothing is left in
        // either queue. Otherwise the error callback reports the client as not connected.
        if(_clientTcpSocket.isClosed()) {
            if(_enqueueWorkQueue.size() > 0 || _dequeueWorkQueue.size() > 0) {
                dfESPlibrary.logMessage(dfESPmessages.PubSub_0022, "doPubEndOfStream()");
                _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
                                               clientFailureCodes.pubsubCode_CLIENTNOTCONNECTED,
                                               _userContext );
                return(false);
            }

            return(true);
        }

        // A null block is queued behind any pending blocks and is passed to the writer like any
        // other block.
        enqueueEventBlock(null);

        try {
            // The server's end-of-stream reply is read from the unbuffered handshake input. No
            // byte swap is needed, because -1 (0xFFFFFFFF) reads the same in either byte order.
            eos = _socketDataIn.readInt();
        } catch (IOException e) {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "doPubEndOfStream()", "trying to read end-of-stream response", e.getMessage());
            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
                                                   clientFailureCodes.pubsubCode_READFAILED,
                                                   _userContext);
            return(false);
        }

        if(eos != -1) {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "doPubEndOfStream()", "trying to read end-of-stream response", "Invalid end-of-stream response");
            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
                                                   clientFailureCodes.pubsubCode_READFAILED,
                                                   _userContext);
            return(false);
        }

        return(true);
    }

    void stopDequeueThread() {
        // Clearing the thread identity and then forcing the flag true wakes the dequeue thread. It
        // drains the current batch once more, then finds it no longer matches and exits.
        _dequeueBlinker = null;

        _queueLock.lock();
        /* force dequeue thread to finish processing if it is not already finishing */
        _queueNotEmpty.set(true);
        _queueTrigger.signalAll();
        _queueLock.unlock();
    }

    void doGDCallback(long mid, clientGDStatus status) {
        // Both callers in this class hold _GDpub_IDMapLock while this removes the id, so an id is
        // reported at most once, as either ACK or NACK.
        _userCallbacks.dfESPGDpublisherCB_func(status, mid, _userContext);

        _GDpub_IDMap.remove(mid);
    }

    void stopGDMonitorTimer() {
        // Cancelling the timer stops later runs. Waiting on the latch lets a run already in
        // progress finish before this returns. The latch exists only while a run is active.
        if(_GDMonitorTimer != null) {
            _GDMonitorTimer.cancel();
            if(_GDMonitorLatch != null) {
                try{
                    _GDMonitorLatch.await();
                } catch(InterruptedException e) {}
            }
        }
    }

    /**
     * Client side of the magic-number exchange: write first, then read. It returns true when the
     * peer's number arrives byte-reversed. Any other value raises dfESPException after the
     * BADENDIAN callback, and I/O failures are reported and rethrown.
     */
    boolean doClientHandshake(DataInputStream socketDataIn, DataOutputStream socketDataOut) throws IOException, dfESPException {
        boolean needByteSwap = false;
        int magic;

        try {
            socketDataOut.writeInt(_pubsubMagicNumber);
            socketDataOut.flush();
        } catch (IOException e) {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "doClientHandshake()", "trying to write magic number", e.getMessage());
            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
                                                   clientFailureCodes.pubsubCode_WRITEFAILED,
                                                   _userContext);
            throw e;
        }

        try {
            magic = socketDataIn.readInt();
        } catch (IOException e) {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "doClientHandshake()", "trying to read magic number", e.getMessage());
            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
                                                   clientFailureCodes.pubsubCode_READFAILED,
                                                   _userContext);
            throw e;
        }
        needByteSwap = magic != _pubsubMagicNumber;

        if (needByteSwap != false) {
            if (Integer.reverseBytes(magic) != _pubsubMagicNumber) {
                String msg = dfESPlibrary.logMessage(dfESPmessages.PubSub_0030, "doClientHandshake()");
                if (_userCallbacks != null) {
                    _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
                            clientFailureCodes.pubsubCode_BADENDIAN, _userContext);
                }
                throw new dfESPException(msg);
            }
        }

        return (needByteSwap);
    }

    /**
     * Sends a Kerberos token and reads the server's reply. It returns 1 on success, the server's
     * negative length as an error code, or 0 on any local failure, so startClient then tries to
     * read the schema size anyway.
     */
    int krb5Execute() {
        byte [] token = null;

        String jaasPath=dfESPlibrary.fileFind("jaas.conf");
        if(jaasPath == null) {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0059,"krb5Execute()", "could not find jaas.conf in ESP configuration directory");
            return(0);
        }
        // This sets a JVM-wide system property, so it affects every JAAS login in the process.
        System.setProperty("java.security.auth.login.config", jaasPath);
        try {
            String host = _host;
            // The name "localhost" is replaced with the machine's host name before the security
            // context is built for it.
            if(_host.equals("localhost")) {
                host = InetAddress.getLocalHost().getHostName();
            }
            // The first context token is produced from an empty input token, using the realm taken
            // from a system property.
            token = CASKerberosTokenProvider.getGSSContext(host,
                                          CASKerberosTokenProvider.getKerberosTicket(),
                                          _kerberosServicename,
                                          System.getProperty("com.ralnoro.cas.kerberos.realm.name"))
                                          .initSecContext(new byte[0],0,0);
        } catch (Exception e) {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "krb5Execute()", "trying to get token", e.getMessage());
            return(0);
        }

        // token is ready send it over
        try {
            _socketDataOut.writeInt(token.length);
            _socketDataOut.write(token,0,token.length);
            _socketDataOut.flush();
        } catch (IOException e) {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "krb5Execute()", "trying to write token", e.getMessage());
            return(0);
        }

        // read the server's returned token

        int len;
        try {
            len = _socketDataIn.readInt();
        } catch (IOException e) {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "krb5Execute()", "trying to read token length", e.getMessage());
            return(0);
        }
        // A negative length is a server error code rather than a size, and it is passed straight
        // back to startClient.
        if(len < 0) {
            return(len);
        }
        try {
            // The reply token is read in full so that the stream is positioned at the schema size
            // field.
            token = readBytes(_socketDataIn, len);
        } catch (IOException e) {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "krb5Execute()", "trying to read token", e.getMessage());
            return(0);
        }

        return(1);
    }

    /**
     * Reads exactly len bytes in chunks of at most 8192. For len 20000, the reads ask for 8192,
     * 8192 and 3616 bytes, with more loops if any read returns fewer. It throws EOFException if
     * the stream ends early, and returns an empty array for len 0 or less.
     */
    private static byte[] readBytes(DataInputStream in, int len) throws IOException {
        byte[] chunk = new byte[8192];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, chunk.length));
        int remaining = len;
        while(remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if(n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return(out.toByteArray());
    }

    /*
     * Method to execute every second to try and connect to
     * publisher thread if we are a subscriber, and check for
     * subscriber acks outstanding too long.
     */
    void GDMonitorTimer() {
        // Runs once a second on the timer thread. Subscriber-side publisher connections are
        // handled under _GDsub_pubMapLock, then publisher-side ack ageing under _GDpub_IDMapLock.
        // The latch brackets the whole run for stopGDMonitorTimer.
        Enumeration<Long> GDKeys;

        _GDMonitorLatch = new CountDownLatch(1);
        _GDsub_pubMapLock.lock();
        if(_GDsub_pubMap != null) {
            for (GDKeys = _GDsub_pubMap.keys(); GDKeys.hasMoreElements();) {
                long mid = GDKeys.nextElement().longValue();
                dfESPGDsub_pubInfo pinfo = _GDsub_pubMap.get(mid);
                if(pinfo._pubSocket == null) {
                    // A first attempt (_retries 0) connects at once. After a failure, ticks are
                    // counted until _secsElapsed reaches _GDsub_retryInt; with an interval of 5,
                    // five ticks pass before the next try. Once retries reach the maximum, the
                    // error callback fires on every tick instead.
                    if ((pinfo._retries != 0) && ((pinfo._secsElapsed < _GDsub_retryInt) || (pinfo._retries >= _GDsub_maxRetries))) {
                        if (pinfo._retries >= _GDsub_maxRetries) {
                            dfESPlibrary.logMessage(dfESPmessages.PubSub_0054, "GDMonitorTimer()", _GDsub_maxRetries);
                            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
                                                                   clientFailureCodes.pubsubCode_GDRETRIESEXHAUSTED,
                                                                   _userContext);
                            continue;
                        }
                        pinfo._secsElapsed++;
                        continue;
                    }

                    // try to connect
                    Socket socket;
                    // The publisher port is stored as a string and parsed on each attempt.
                    int pport = Integer.parseInt(pinfo._port);
                    try {
                        socket = new Socket(pinfo._host, pport);
                        socket.setTcpNoDelay(true);
                        // turn off linger functionality
                        socket.setSoLinger(true, 0);

                        pinfo._pubSocket = socket;
                        pinfo._socketOut = new DataOutputStream(pinfo._pubSocket.getOutputStream());
                        pinfo._socketIn = new DataInputStream(pinfo._pubSocket.getInputStream());
                        // Each publisher connection keeps its own byte-swap flag from its own
                        // handshake.
                        pinfo._needByteSwap = doClientHandshake(pinfo._socketIn, pinfo._socketOut);
                    } catch (Exception e) {
                        // Any failure, including a handshake failure, discards the socket,
                        // restarts the interval count and uses up one retry.
                        dfESPlibrary.logMessage(dfESPmessages.PubSub_0050,"GDMonitorTimer()",pinfo._host, pinfo._port);
                        pinfo._pubSocket = null;
                        pinfo._secsElapsed = 0;
                        pinfo._retries++;
                    }
                }
            }
        }
        _GDsub_pubMapLock.unlock();

        _GDpub_IDMapLock.lock();
        if(_GDpub_IDMap != null) {
            for (GDKeys = _GDpub_IDMap.keys(); GDKeys.hasMoreElements();) {
                long mid = GDKeys.nextElement().longValue();
                dfESPGDpub_IDInfo info = _GDpub_IDMap.get(mid);
                // Each outstanding id ages by one second per run. With a timeout of 3, an id that
                // is never acked gets a NACK on the third run and is removed.
                info._secsElapsed++;
                if (info._secsElapsed >= _GDpub_timeout) {
                    doGDCallback(mid, clientGDStatus.esp_GD_NACK);
                }
            }
        }
        _GDpub_IDMapLock.unlock();

        _GDMonitorLatch.countDown();
        _GDMonitorLatch=null;
    }

    /**
     * Accepts subscriber connections on _GDpub_port and starts one ack thread per accepted socket,
     * but only while the connected count is below the required count. It runs until accept or
     * socket setup throws.
     */
    void GDPubServer() {
        Socket socket;

        try {
            _GDpub_listenSocket = new ServerSocket(_GDpub_port);
            _GDpub_listenSocket.setReuseAddress(true);

            while(true) {
                // wait for connection request from sub
                socket = _GDpub_listenSocket.accept();
                if(_GDpub_numSubsConnected < _GDpub_numSubsRequired) {
                        socket.setTcpNoDelay(true);
                        // turn off linger functionality
                        socket.setSoLinger(true, 0);
                        // connection made now launch a thread for this connection
                        _GDpub_localHost = socket.getLocalAddress();
                        _GDpub_localPort = socket.getLocalPort();

                        _GDpub_connLock.lock();
                        _GDpub_connections.add(socket);
                        _GDpub_connLock.unlock();

                        dfESPGDPubConnectionThread connThread = new dfESPGDPubConnectionThread(this, socket);
                        new Thread(connThread).start();
                } else
                    dfESPlibrary.logMessage(dfESPmessages.PubSub_0049, "GDPubServer", _GDpub_numSubsRequired, _GDpub_numSubsConnected);
            }
        } catch (IOException e) {
            // An IOException whose message is exactly "Socket closed" is not logged, but the error
            // callback still runs.
            if (!"Socket closed".equals(e.getMessage())) {
                dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "GDPubServer()", "caught IOException", e.getMessage());
            }
            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_READFAILED, _userContext);
        }

    }

    /**
     * Server side of the handshake, the mirror of doClientHandshake: it reads the subscriber's
     * magic number first and replies with its own. It then reads 8-byte message ids until an
     * IOException, counting acks against _GDpub_IDMap.
     */
    void GDPubConnection(Socket socket) {
        DataInputStream socketDataIn;
        DataOutputStream socketDataOut;
        boolean needByteSwap = false;
        long mid;
        int magic = 0;

        try {
            socketDataOut = new DataOutputStream(socket.getOutputStream());
            socketDataIn = new DataInputStream(socket.getInputStream());

            magic = socketDataIn.readInt();
            if (magic != _pubsubMagicNumber) {
                if (Integer.reverseBytes(magic) != _pubsubMagicNumber) {
                    dfESPlibrary.logMessage(dfESPmessages.PubSub_0030, "GDPubConnection()");
                    _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
                                                           clientFailureCodes.pubsubCode_BADENDIAN,
                                                           _userContext);
                    return;
                }
                // Later ids from this subscriber are byte-reversed with Long.reverseBytes.
                needByteSwap = true;
            }
            socketDataOut.writeInt(_pubsubMagicNumber);
            socketDataOut.flush();

        } catch (IOException e) {
            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "GDPubConnection()", "caught IOException", e.getMessage());
            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL, clientFailureCodes.pubsubCode_WRITEFAILED, _userContext);
            _GDpub_connLock.lock();
            _GDpub_connections.remove(socket);
            _GDpub_connLock.unlock();
            return;
        }

        // we are connected
        dfESPlibrary.logMessage(dfESPmessages.PubSub_0047, "GDPubConnection()", _GDpub_localPort);
        _GDpub_numSubsConnected++;

        // test to see if all expected subscribers are ready
        if (_GDpub_numSubsConnected >= _GDpub_numSubsRequired) {
            // use message id 0 in the callback
            _userCallbacks.dfESPGDpublisherCB_func(clientGDStatus.esp_GD_READY, 0, _userContext);
            _GDpub_subsReady = true;
        }

        // now wait for ack messages from the subscriber(s)
        try {
            do {
                mid = socketDataIn.readLong();
                if (needByteSwap)
                    mid = Long.reverseBytes(mid);

                _GDpub_IDMapLock.lock();
                // in the map?
                dfESPGDpub_IDInfo GDinfo = _GDpub_IDMap.get(mid);
                if (GDinfo != null) {
                    GDinfo._numAcksReceived++;
                    // report the ack once all required subscribers acked
                    if (GDinfo._numAcksReceived >= _GDpub_numSubsRequired) {
                        doGDCallback(mid, clientGDStatus.esp_GD_ACK);
                    }
                } else {
                    // unknown mid: log msg and throw this mid away
                    dfESPlibrary.logMessage(dfESPmessages.PubSub_0046, "GDPubConnection()", mid);
                }
                _GDpub_IDMapLock.unlock();
            } while (true);
        } catch (IOException e) {
            if (!"Socket closed".equals(e.getMessage())) {
                dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "GDPubConnection()",
                        "caught IOException", e.getMessage());
            }
            // The read loop ends only through an exception. The socket is then removed from the
            // connection list and the connected count drops, so GDPubServer can accept a
            // replacement.
            _userCallbacks.dfESPpubsubErrorCB_func(clientFailures.pubsubFail_APIFAIL,
                    clientFailureCodes.pubsubCode_READFAILED,
                    _userContext);
            _GDpub_connLock.lock();
            _GDpub_connections.remove(socket);
            _GDpub_connLock.unlock();
            // we are disconnected
            _GDpub_numSubsConnected--;
            return;
        }
    }

    // externalized options

    void setBufSize(int mb) {
        // Converts megabytes to bytes, so 4 gives 4194304. A value of 2048 or more wraps to zero
        // or a negative number, which startClient treats as the default size.
        _pubsubStreamBufSize = mb*(1024*1024);
    }

    void enablePubSuccessCallback() {
        _pubSuccessCB = true;
    }

    public boolean isGD() {
        return(_GDclient);
    }

    /**
     * Must be called before startClient, which checks this flag to decide whether to start the
     * server thread and the monitor timer.
     */
    void enableGD() {
        _GDclient = true;
    }

    /**
     * Returns null until startClient has parsed the schema from the server.
     */
    public dfESPschema getSchema() {
        return(_schema);
    }

}
