package com.ralnoro.esp.api.pubsub;

import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPeventblock;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPschema;

public interface clientCallbacks {

	/** 
	 * dfESPsubscriberCB_func
	 * event callback function (called from a separate thread)
	 * pblock[IN] - event block to process
	 * sch[IN] - event block's schema
	 * userData[IN] - additional data passed into the callback by the application
	 */
	
	void dfESPsubscriberCB_func(dfESPeventblock pblock, dfESPschema sch, Object userData);

	/** 
	 * dfESPpubsubErrorCB_func
	 * error callback function (called from a separate thread)
	 * faildesc[IN] - brief description of failure
	 * failnumb[IN] - if applicable an associated error number
	 * userData[IN] - app context data returned to app in callback function
	 */
	
	void dfESPpubsubErrorCB_func(clientFailures faildesc, clientFailureCodes failnumb, Object userData);
	
	/** Guaranteed delivery callback
	 * dfESPGDpublisherCB_func
	 * status - specifies ready, ack, or nack
	 * eventID - transaction identifier
	 * userData[IN] - app context data returned to app in callback function
	 */
	
	void dfESPGDpublisherCB_func(clientGDStatus status, long eventID, Object userData);

}
