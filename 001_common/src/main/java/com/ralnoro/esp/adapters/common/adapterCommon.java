package com.ralnoro.esp.adapters.common;

import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.pubsub.dfESPclient;
import com.ralnoro.esp.api.pubsub.dfESPclientHandler;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPlibrary;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPmessages;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.codec.binary.Base64;

/**
 * Adapter Common class.
 * 
 * Has methods for configuration file and organizes them.
 * 
 * 
 */

public class adapterCommon {

	String[] _args;
	String _cmd;
	HelpFormatter _formatter;
	PrintWriter _writer;
	Options _opts;

	/**
	 * Public constructor
	 * 
	 * @param args
	 *            command line arguments
	 * @param cmd
	 *            command name
	 */
	public adapterCommon(String[] args, String cmd) {
		_args = args;
		_cmd = cmd;
		_formatter = new HelpFormatter();
		_writer = new PrintWriter(System.err, true);
		_opts = null;
	}

	/**
	 * Sees if there is an option for a configuration file and if so, opens the
	 * file, looks for the section, and appends at the end of the original
	 * command line arguments.
	 * 
	 * @param configSectionFlag
	 *            configuration file section flag ('-' + configurationfile
	 *            section option string)
	 * @throws dfESPException
	 */
	private void parseConfigFile(String configSectionFlag) throws dfESPException {
		String sectionName = null;
		for (int i = 0; i < _args.length; i++) {
			if (_args[i].equals(configSectionFlag) && i + 1 < _args.length) {
				sectionName = _args[i + 1];
				break;
			}
		}
		if (sectionName == null) {
			return;
		}
		String[] origArgs = _args;
		ArrayList<String> argList = new ArrayList<String>(Arrays.asList(_args));
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(System.getenv("DFESP_HOME")
					+ "/etc/javaadapters.config"));
		} catch (FileNotFoundException e) {
			String logstr = dfESPlibrary.logMessage(dfESPmessages.Adapter_0002, new Object[] { "parseConfigFile()",
					"Could not open configuration file: " + e.toString() });
			throw new dfESPException(logstr);
		}

		boolean startParsing = false;
		String line;
		while (true) {
			try {
				line = reader.readLine();
			} catch (IOException e) {
				String logstr = dfESPlibrary.logMessage(dfESPmessages.Adapter_0002, new Object[] { "parseConfigFile()",
						"Could not read line from configuration file: " + e.toString() });
				try { reader.close(); } catch (IOException ce) { }
				throw new dfESPException(logstr);
			}
			if (line == null) {
				break;
			}
			if (line.trim().equals("")) {
				continue;
			}
			if (line.equals(sectionName)) {
				startParsing = true;
				continue;
			}
			if (!startParsing) {
				continue;
			}
			if (line.indexOf('[') != -1) {
				break;
			}
			int idx = line.indexOf('=');
			if (idx == -1) {
				String logstr = dfESPlibrary.logMessage(dfESPmessages.Adapter_0002, new Object[] { "parseConfigFile()",
						"Invalid config file format, missing \"=\" in line: " + line });
				try { reader.close(); } catch (IOException ce) { }
				throw new dfESPException(logstr);
			}
			argList.add("--" + line.substring(0, idx));
			argList.add(line.substring(idx + 1));
		}
		// Did we match a configfile section?
		if (!startParsing) {
			String logstr = dfESPlibrary.logMessage(dfESPmessages.Adapter_0002, new Object[] { "parseConfigFile()",
					"Invalid value for option <configfilesection>: " + sectionName });
			try { reader.close(); } catch (IOException ce) { }
			throw new dfESPException(logstr);
		}
		try {
			reader.close();
		} catch (IOException e) {
			String logstr = dfESPlibrary.logMessage(dfESPmessages.Adapter_0002, new Object[] { "parseConfigFile()",
					"Could not close configuration file: " + e.toString() });
			throw new dfESPException(logstr);
		}
		_args = new String[argList.size()];
		_args = argList.toArray(_args);
	}

	/**
	 * Parses the given options with the given command line.
	 * 
	 * If publisher, pubopts; if subscriber, subopts.
	 * 
	 * @param subopts
	 *            subscriber options
	 * @param pubopts
	 *            publisher options
	 * @return CommandLine for interface to options
	 * @throws Exception
	 */
	public CommandLine parseOpts(Options subopts, Options pubopts) throws Exception {
		Option configSectionOption = (subopts != null) ? subopts.getOption("configfilesection") : pubopts
				.getOption("configfilesection");
		parseConfigFile("-" + configSectionOption.getOpt());
		if (subopts == null) {
			_opts = pubopts;
		} else if (pubopts == null) {
			_opts = subopts;
		} else {
			{ // check just the "type" option through the command line first
			String typeOptName = "type";
			Option opt = pubopts.getOption(typeOptName);
			String shortOpt = "-" + opt.getOpt();
			String longOpt = "--" + typeOptName;

			for (int i = 0; i < _args.length; i++) {
				if ((_args[i].equals(shortOpt) || _args[i].equals(longOpt)) && i + 1 < _args.length) {
					if (_args[i + 1].equals("sub")) {
						_opts = subopts;
					} else {
						_opts = pubopts;
					}
					break;
				}
			} // for
			} // block

		}
		if (_opts == subopts) {
			_formatter.setSyntaxPrefix("subscriber usage: ");
		} else if (_opts == pubopts) {
			_formatter.setSyntaxPrefix("publisher usage: ");
		} else {
			String logstr = dfESPlibrary.logMessage(dfESPmessages.Adapter_0002, new Object[] { "parseOpts()", "Missing required option <type>" });
			if (subopts != null) {
				_opts = subopts;
				_formatter.setSyntaxPrefix("subscriber usage: ");
				showUsage();
			}
			if (pubopts != null) {
				_opts = pubopts;
				_formatter.setSyntaxPrefix("publisher usage: ");
				showUsage();
			}
			throw new dfESPException(logstr);
		}
		try {
			return (new GnuParser()).parse(_opts, _args);
		} catch (Exception ex) {
			String logstr = dfESPlibrary.logMessage(dfESPmessages.Adapter_0002, new Object[] { "parseOpts()", ex.getMessage() });
			showUsage();
			throw new dfESPException(logstr);
		}
	}

	/**
	 * For given log level and token location, sets up an event streaming
	 * processing handler.
	 * 
	 * @param loglevelString
	 *            log level as string
	 * @param oauthLocation
	 *            location of OAUTH token
	 * @return event streaming handler
	 * @throws dfESPException
	 */
	public dfESPclientHandler initHandler(String loglevelString, String oauthLocation) throws dfESPException {

		Level loglevel = Level.WARNING;
		if (loglevelString != null) {
			if (loglevelString.equals("severe")) {
				loglevel = Level.SEVERE;
			} else if (loglevelString.equals("warning")) {
				loglevel = Level.WARNING;
			} else if (loglevelString.equals("info")) {
				loglevel = Level.INFO;
			} else {
				String logstr = dfESPlibrary.logMessage(dfESPmessages.Adapter_0002, new Object[] { "initHandler()",
						"Invalid value for option <loglevel>: " + loglevelString });
				showUsage();
				throw new dfESPException(logstr);
			}
		}
		dfESPclientHandler eclientHandler = new dfESPclientHandler();
		if (!eclientHandler.init(loglevel)) {
			String logstr = dfESPlibrary.logMessage(dfESPmessages.Adapter_0003, new Object[] { "initHandler()", "init() failed" });
			throw new dfESPException(logstr);
		}
		if (oauthLocation != null) {
			try {
				eclientHandler.setTokenLocation(oauthLocation);
			} catch (FileNotFoundException e) {
				String logstr = dfESPlibrary.logMessage(dfESPmessages.Adapter_0003, new Object[] { "initHandler()",
						"Could not find oauth token: " + e.toString() });
				throw new dfESPException(logstr);
			}
		}
		return eclientHandler;
	}

	/**
	 * Displays command line arguments for application.
	 */
	public void showUsage() {
		System.err.println("");
		_formatter.printHelp(_writer, 65536, _cmd,
				"\nparameters (use short form in command line and long form in configuration file):", _opts, 2, 2, "", true);
		System.err.println("");
	}

	/**
	 * Decrypt the senstive information, like password etc. The input is the
	 * base64 form of the OpenSSL salted format: an 8-byte header, an 8-byte
	 * salt, then the AES-128-CBC ciphertext.
	 * 
	 * @param value
	 *            base64 encoded encrypted value
	 * @param usersecretsKey
	 *            passphrase the key and IV are derived from
	 * @return decrypted value
	 * @throws dfESPException
	 */
	public static String decrypt(String value, String usersecretsKey) throws dfESPException {
		String returnValue;
		byte[] cipherbytes;
		byte[] plainbytes;
		SecretKeySpec skeySpec;
		IvParameterSpec ivSpec;
		Cipher cipher;

		final int keysize = 128;
		final int iterations = 1;
		final int saltlen = 8;
		final int saltoff = 8;
		final int cipheroff = saltoff + saltlen;
		String cipherspec = "AES/CBC/PKCS5Padding";
		String keyspec = "AES";
		String digestname = "MD5";
		Charset CHARSET = Charset.forName("ASCII");

		try {
			byte[] inbytes = Base64.decodeBase64(value);
			byte[] salt = Arrays.copyOfRange(inbytes, saltoff, saltoff + saltlen);
			cipherbytes = Arrays.copyOfRange(inbytes, cipheroff, inbytes.length);
			cipher = Cipher.getInstance(cipherspec);
			MessageDigest digest = MessageDigest.getInstance(digestname);
			int ivlen = cipher.getBlockSize();
			final byte[][] keyAndIV = EVP_BytesToKey(keysize / 8, ivlen, digest, salt, usersecretsKey.getBytes(CHARSET),
					iterations);
			skeySpec = new SecretKeySpec(keyAndIV[0], keyspec);
			ivSpec = new IvParameterSpec(keyAndIV[1]);
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
			plainbytes = cipher.doFinal(cipherbytes);
			returnValue = new String(plainbytes, CHARSET).trim();
		} catch (BadPaddingException e) {
			String logstr = dfESPlibrary.logMessage(dfESPmessages.Adapter_0001, new Object[] { "decrypt()",
					"Bad password, algorithm, mode or padding; no salt, wrong number of iterations or corrupted ciphertext: "
							+ e.toString() });
			throw new dfESPException(logstr);
		} catch (IllegalBlockSizeException e) {
			String logstr = dfESPlibrary.logMessage(dfESPmessages.Adapter_0001, new Object[] { "decrypt()",
					"Bad algorithm, mode or corrupted (resized) ciphertext: " + e.toString() });
			throw new dfESPException(logstr);
		} catch (GeneralSecurityException e) {
			String logstr = dfESPlibrary.logMessage(dfESPmessages.Adapter_0001, new Object[] { "decrypt()",
					"Security exception: " + e.toString() });
			throw new dfESPException(logstr);
		} catch (Exception e) {
			String logstr = dfESPlibrary.logMessage(dfESPmessages.Adapter_0001, new Object[] { "decrypt()",
					"Exception: " + e.toString() });
			throw new dfESPException(logstr);
		}
		return returnValue;
	}

	/**
	 * Derives a key and an IV from a password and salt in the manner of
	 * OpenSSL's EVP_BytesToKey.
	 * 
	 * @param keyLength
	 *            key length in bytes
	 * @param ivLength
	 *            IV length in bytes
	 * @param digest
	 *            message digest used for the derivation
	 * @param salt
	 *            salt bytes, may be null
	 * @param password
	 *            given password
	 * @param iterations
	 *            iteration amount
	 * @return 2D array holding the key and the IV
	 */
	private static byte[][] EVP_BytesToKey(int keyLength, int ivLength, MessageDigest digest, byte[] salt,
			byte[] password, int iterations) {
		byte[][] both = new byte[2][];
		byte[] key = new byte[keyLength];
		int keyPos = 0;
		byte[] iv = new byte[ivLength];
		int ivPos = 0;
		both[0] = key;
		both[1] = iv;
		byte[] md_buf = null;
		int nkey = keyLength;
		int niv = ivLength;
		int i = 0;
		if (password == null) {
			return both;
		}
		int addmd = 0;
		for (;;) {
			digest.reset();
			if (addmd++ > 0) {
				digest.update(md_buf);
			}
			digest.update(password);
			if (null != salt) {
				digest.update(salt, 0, 8);
			}
			md_buf = digest.digest();
			for (i = 1; i < iterations; i++) {
				digest.reset();
				digest.update(md_buf);
				md_buf = digest.digest();
			}
			i = 0;
			if (nkey > 0) {
				for (;;) {
					if (nkey == 0) {
						break;
					}
					if (i == md_buf.length) {
						break;
					}
					key[keyPos++] = md_buf[i];
					nkey--;
					i++;
				}
			}
			if (niv > 0 && i != md_buf.length) {
				for (;;) {
					if (niv == 0) {
						break;
					}
					if (i == md_buf.length) {
						break;
					}
					iv[ivPos++] = md_buf[i];
					niv--;
					i++;
				}
			}
			if (nkey == 0) {
				if (niv == 0) {
					break;
				}
			}
		}
		for (i = 0; i < md_buf.length; i++) {
			md_buf[i] = 0;
		}
		return both;
	}

	/**
	 * Quiesces the project addressed by the given URL; exits the process on
	 * failure.
	 * @param url
	 *            given URL
	 * @param handler
	 *            event streaming client handler
	 * @param client
	 *            event streaming client
	 */
	public void quiesceProject(String url, dfESPclientHandler handler, dfESPclient client) {
		String projectURL = url.substring(0, url.indexOf("/", url.indexOf("/", url.indexOf(":", "dfESP://".length()) + 1) + 1));
		try {
			if (!handler.quiesceProject(projectURL, client)) {
				System.err.println("quiesceProject() failed");
				System.exit(1);
			}
		} catch (IOException e) {
			System.err.println("quiesceProject(" + projectURL + ") failed: " + e.toString());
			System.exit(1);
		}
	}

} // class
