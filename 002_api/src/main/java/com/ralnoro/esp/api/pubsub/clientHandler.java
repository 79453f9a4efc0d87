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
    public boolean          connect			(dfESPclient thisProject) throws SocketException, UnknownHostException;
    public boolean          disconnect		(dfESPclient thisProject, boolean waitForPublishers);
    public boolean 			stop			(dfESPclient thisProject, boolean waitForPublishers);
   	public boolean          publisherInject	(dfESPclient thisProject, dfESPeventblock pblock);
    public ArrayList<String> queryMeta		(String url) throws UnknownHostException;
    public ArrayList<String> getModel		(String inputURL) throws UnknownHostException;
    public boolean          persistModel	(String inURL, String fileName) throws UnknownHostException;
    public boolean          quiesceProject	(String inURL, dfESPclient thisProject) throws UnknownHostException;
    public boolean          subscriberMaxQueueSize	(String inURL, int maxSize, boolean dropOldest) throws UnknownHostException;
    public dfESPclient		GDpublisherStart	(String queuePath, clientCallbacks inCB, Object userContext, String dir) throws FileNotFoundException;
    public long				GDpublisherGetID	( );
    public dfESPclient      GDsubscriberStart	(String queuePath, clientCallbacks inCB, Object userContext, String dir) throws FileNotFoundException;
    public boolean			GDsubscriberAck		(dfESPclient thisProject, dfESPeventblock pblock);
    public boolean			setBufferSize		(dfESPclient thisProject, int bufferSize);
    public boolean 			pingHostPort		(String URL) throws UnknownHostException;
    public boolean 			setTokenLocation	(String directory) throws FileNotFoundException;
    public void				setTransportConfigFile(String fileName) throws dfESPException;
	public boolean 			enablePubSuccessCallback	(dfESPclient thisProject);
}
