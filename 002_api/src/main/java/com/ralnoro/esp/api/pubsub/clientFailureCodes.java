/*
 * Enumerates pub/sub client failures, each bound to a fixed integer code, and is the type of the
 * error number given to the client error callback; zero means no error and the rest count down
 * from -1.
 */
package com.ralnoro.esp.api.pubsub;

public enum clientFailureCodes {
	/** verb function failures and associated description
	 * dfESPclientFailureCodes
	 */

	pubsubCode_NOERROR(0),
	pubsubCode_NOTINITIALIZED(-1),
	pubsubCode_INVALIDPARAMETER(-2),
	pubsubCode_MALLOCFAIL(-3),
	pubsubCode_INVALIDURL(-4),
	pubsubCode_HOSTNAMERESOLVEFAILED(-5),
	pubsubCode_CONNECTFAILED(-6),
	pubsubCode_CLIENTEVENTSQUEUED(-7),
	pubsubCode_CLIENTCONNECTED(-8),
	pubsubCode_THREADSTARTFAILED(-9),
	pubsubCode_CLIENTNOTPUBLISHER(-10),
	pubsubCode_CLIENTNOTCONNECTED(-11),
	pubsubCode_WRITEFAILED(-12),
	pubsubCode_READFAILED(-13),
	pubsubCode_BADREAD(-14),			
	pubsubCode_BADSCHEMA(-15),
	pubsubCode_READEVENTSIZE(-16),
	pubsubCode_BADEVENTSIZE(-17),
	pubsubCode_NOEVENT(-18),
	pubsubCode_READEVENTS(-19),		
	pubsubCode_BADEVENT(-20),
	pubsubCode_NOESPEVENTBLOCK(-21),
	pubsubCode_WRITEEVENTS(-22),
	pubsubCode_BADENDIAN(-23),
	pubsubCode_INVALIDFUNCTIONCALL(-24),
	pubsubCode_LIBRARYFAILED(-25),
	pubsubCode_GDSERVERFAIL(-26),
	pubsubCode_GDDUPLICATEID(-27),
	pubsubCode_GDUNKNOWNPUB(-28),
	pubsubCode_GDNOPUBS(-29),
	pubsubCode_GDNOIDMAP(-30),
	pubsubCode_GDNOCONFIG(-31),
	pubsubCode_GDINVALIDCONFIG(-32),
	pubsubCode_GDRETRIESEXHAUSTED(-33),
	/**
	 * Lowest code, -34; the values run from 0 down to here with no gaps or repeats.
	 */
	pubsubCode_CLIENTNOTSUBSCRIBER(-34);
	
	/**
	 * Set once by the constructor, so getCode maps each constant to its own value, e.g.
	 * pubsubCode_BADSCHEMA gives -15.
	 */
	private int code;

	clientFailureCodes(int code) {
		this.code = code;
	}
	

	public int getCode() {return code;}

}
