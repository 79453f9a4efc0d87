/*
 * Declares the pub/sub client operations. The start methods return a dfESPclient handle built from
 * a URL, a callback set and a user context, and that handle is what connect, disconnect, stop,
 * inject, acknowledge, buffer sizing and the success-callback switch take. Other methods work on a
 * server URL directly, without a handle. Most results come back as a boolean; methods that resolve
 * a host declare UnknownHostException, and those that read a file declare FileNotFoundException.
 */
package com.ralnoro.esp.api.pubsub;

import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPeventblock;

import java.io.FileNotFoundException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.logging.Level;

public interface clientHandler {
	public boolean 			init			(Level logLevel);
	public void				shutdown		( );
	public dfESPclient      subscriberStart	(String url, clientCallbacks inCB, Object userContext);
    public dfESPclient      publisherStart	(String url, clientCallbacks inCB, Object userContext);
    public boolean          connect			(dfESPclient client) throws SocketException, UnknownHostException;
    public boolean          disconnect		(dfESPclient client, boolean waitForPublishers);
    public boolean 			stop			(dfESPclient client, boolean waitForPublishers);
   	/**
   	 * Takes a dfESPeventblock, the same type that dfESPpubsubReaderWriter.writer() serializes and
   	 * frames.
   	 */
   	public boolean          publisherInject	(dfESPclient client, dfESPeventblock pblock);
    public ArrayList<String> queryMeta		(String url) throws UnknownHostException;
    public ArrayList<String> getModel		(String inputURL) throws UnknownHostException;
    public boolean          persistModel	(String inURL, String fileName) throws UnknownHostException;
    public boolean          quiesceProject	(String inURL, dfESPclient client) throws UnknownHostException;
    public boolean          subscriberMaxQueueSize	(String inURL, int maxSize, boolean dropOldest) throws UnknownHostException;
    /**
     * The GD start methods also take a configFile, which is why they declare
     * FileNotFoundException.
     */
    public dfESPclient		GDpublisherStart	(String serverURL, clientCallbacks inCB, Object userContext, String configFile) throws FileNotFoundException;
    public long				GDpublisherGetID	( );
    public dfESPclient      GDsubscriberStart	(String serverURL, clientCallbacks inCB, Object userContext, String configFile) throws FileNotFoundException;
    public boolean			GDsubscriberAck		(dfESPclient client, dfESPeventblock pblock);
    public boolean			setBufferSize		(dfESPclient client, int bufferSize);
    public boolean 			pingHostPort		(String URL) throws UnknownHostException;
    public boolean 			setTokenLocation	(String path) throws FileNotFoundException;
    public void				setTransportConfigFile(String fileName) throws dfESPException;
	/**
	 * When a client's _pubSuccessCB flag is set, writer() reports each written block through the
	 * error callback with pubsubFail_NONE and pubsubCode_NOERROR, so success comes back through
	 * the same callback as failures.
	 */
	public boolean 			enablePubSuccessCallback	(dfESPclient client);
}
