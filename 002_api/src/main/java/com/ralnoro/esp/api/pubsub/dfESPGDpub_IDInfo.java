package com.ralnoro.esp.api.pubsub;

/** dfESPGDpub_IDInfo is used only in a publisher with guaranteed delivery enabled; this
 * object is associated with a single EventID and keeps track of the number of acknowledgments
 * as well as the time that has elapsed for this ID.
 */

public class dfESPGDpub_IDInfo {
	int _numAcksReceived;
	long _secsElapsed;
	
	dfESPGDpub_IDInfo() {
		_numAcksReceived = 0;
		_secsElapsed = 0;
	}

}
