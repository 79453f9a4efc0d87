/*
 * Stand-in for the Kerberos token provider of the maker's security library. Kerberos is a sign-in
 * service and is not rebuilt: there is no KDC. The ticket names the local user, and the context
 * makes the token "SERVICE/HOST@REALM USER" (without "@REALM" when no realm is given), which the
 * pub/sub server stand-in checks.
 */
package com.ralnoro.cas.security;

import java.nio.charset.StandardCharsets;

public class CASKerberosTokenProvider {

	/** A stand-in security context for one service on one host. */
	public static class KerberosContext {
		private final String _token;

		KerberosContext(String token) {
			_token = token;
		}

		public byte[] initSecContext(byte[] input, int offset, int length) {
			return _token.getBytes(StandardCharsets.UTF_8);
		}
	}

	/** @return a stand-in ticket: the local user's name */
	public static String getKerberosTicket() {
		return System.getProperty("user.name");
	}

	public static KerberosContext getGSSContext(String host, String ticket, String serviceName, String realm) {
		return new KerberosContext(serviceName + "/" + host + (realm == null ? "" : "@" + realm) + " " + ticket);
	}
}
