/*
 * Stand-in for the authinfo token provider of the maker's security library, which can't be had
 * here. It looks a password up for real in an authinfo/netrc file: the file named by the AUTHINFO
 * environment variable, else ~/.authinfo, else ~/.netrc. Entries are whitespace-separated pairs
 * "machine HOST [port PORT] login|user USER password PW"; "default" in place of "machine HOST"
 * matches any host.
 */
package com.ralnoro.cas.security;

import com.ralnoro.cas.CASSecurityToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CASAuthInfoTokenProvider {

	/**
	 * @return the password of the first entry matching host (case-insensitive), port (only where
	 * the entry names one) and user, or null when no file or no entry matches
	 * @throws IOException when the file exists but can't be read
	 */
	public static CASSecurityToken getSecurityToken(String host, int port, String user) throws IOException {
		File file = null;
		String named = System.getenv("AUTHINFO");
		String[] candidates = { named, System.getProperty("user.home") + "/.authinfo", System.getProperty("user.home") + "/.netrc" };
		for (String candidate : candidates) {
			if (candidate != null && new File(candidate).exists()) {
				file = new File(candidate);
				break;
			}
		}
		if (file == null) {
			return null;
		}
		String[] words = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim().split("\\s+");
		String entryHost = null, entryPort = null, entryUser = null, entryPassword = null;
		boolean inEntry = false;
		for (int i = 0; i <= words.length; i++) {
			String word = (i < words.length) ? words[i] : "machine";
			if (word.equals("machine") || word.equals("default")) {
				// an entry ends where the next one starts
				if (inEntry && entryPassword != null
						&& (entryHost == null || entryHost.equalsIgnoreCase(host))
						&& (entryPort == null || entryPort.equals(Integer.toString(port)))
						&& (entryUser == null || entryUser.equals(user))) {
					return new CASSecurityToken(entryPassword.getBytes(StandardCharsets.UTF_8));
				}
				inEntry = true;
				entryHost = (word.equals("machine") && i + 1 < words.length) ? words[++i] : null;
				entryPort = entryUser = entryPassword = null;
			} else if (i + 1 < words.length) {
				String value = words[++i];
				if (word.equals("port")) entryPort = value;
				else if (word.equals("login") || word.equals("user")) entryUser = value;
				else if (word.equals("password")) entryPassword = value;
			}
		}
		return null;
	}
}
