/*
 * Stand-in for the security token of the maker's security library, which can't be had here.
 * It holds the secret bytes a token provider found; only the members the client calls exist.
 */
package com.ralnoro.cas;

public class CASSecurityToken {
	private final byte[] _token;

	public CASSecurityToken(byte[] token) {
		_token = token;
	}

	public byte[] getToken() {
		return _token;
	}
}
