/*
 * Exercises the sign-in paths of dfESPclientHandler against pubsubServerStub servers started with
 * matching sign-in options. The paths covered are a token file, oauth_local and oauth2 set in
 * security-properties.yml, saslogon with an AUTHINFO file or URL credentials, kerberos, and TLS
 * with a configured CA certificate. Each check writes or deletes the settings file and then builds
 * a fresh handler. Access is proved by a publish and subscribe round trip, a metadata query, a
 * ping or a quiesce. Refusals show up either as an INVALIDURL callback or as messages captured
 * from the dfESPlibrary logger. cleanUp stops the servers and deletes the written files, so
 * settings never carry into the next test.
 */
package com.ralnoro.esp.api.pubsub;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.esp.api.pubsub.dfESPclientHandlerTest.collector;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPlibrary;
import com.ralnoro.esp.stubs.pubsubServerStub;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class dfESPclientHandlerSecurityTest {
	/**
	 * DFESP_HOME and AUTHINFO must be set in the environment; ETC receives the settings and
	 * certificate files, and the file AUTHINFO names receives the saslogon passwords.
	 */
	static final File ETC = new File(System.getenv("DFESP_HOME"), "etc");
	static final File AUTHINFO = new File(System.getenv("AUTHINFO"));
	/**
	 * The project list each server here reports, since server() always loads ../stubs/model.txt.
	 */
	static final List<String> PROJECTS = Arrays.asList("p1");

	final List<String> logged = new ArrayList<String>();
	/**
	 * Keeps the message text of each record logged through the dfESPlibrary logger, where refusal
	 * and TLS messages are looked for.
	 */
	final Handler logCapture = new Handler() {
		public void publish(LogRecord record) {
			logged.add(record.getMessage());
		}
		public void flush() {}
		public void close() {}
	};
	/**
	 * Every server started by server() is added here so cleanUp can stop it even after a failed
	 * assert.
	 */
	final List<pubsubServerStub> servers = new ArrayList<pubsubServerStub>();
	/**
	 * One collector serves all clients of a test, and its reports are read in order with next(),
	 * so each refused connect must be followed by its own next().
	 */
	final collector callbacks = new collector();

	@BeforeEach
	void captureLog() {
		ETC.mkdirs();
		// The handler is removed again in cleanUp, so capture handlers from earlier test instances
		// do not pile up on the shared logger.
		Logger.getLogger(dfESPlibrary.class.getName()).addHandler(logCapture);
	}

	@AfterEach
	void cleanUp() throws Exception {
		Logger.getLogger(dfESPlibrary.class.getName()).removeHandler(logCapture);
		for (pubsubServerStub server : servers) {
			server.stop();
		}
		// Only these names are deleted; a test that writes another file into ETC must add it here.
		for (String name : new String[] { "security-properties.yml", "jaas.conf", "ca.pem", "other.pem" }) {
			new File(ETC, name).delete();
		}
		AUTHINFO.delete();
	}

	/** Starts a server stand-in with these sign-in options; returns its base URL. */
	String server(String... options) throws Exception {
		// --port 0 picks a free port, and the extra options choose which sign-in the server
		// demands.
		List<String> args = new ArrayList<String>(Arrays.asList("--port", "0", "--model", "../stubs/model.txt"));
		args.addAll(Arrays.asList(options));
		pubsubServerStub server = new pubsubServerStub(args.toArray(new String[0]));
		server.start();
		servers.add(server);
		// The URL has no path, so callers append a query such as ?get=projects or a window path
		// such as /p1/cq1/trades.
		return "dfESP://localhost:" + server.getPort();
	}

	/** A fresh handler, so security-properties.yml is read anew. */
	static dfESPclientHandler handler(String yaml) throws Exception {
		File file = new File(ETC, "security-properties.yml");
		// null deletes the file, so the handler starts with no security-properties.yml at all.
		if (yaml != null) {
			Files.write(file.toPath(), yaml.getBytes());
		} else {
			file.delete();
		}
		dfESPclientHandler handler = new dfESPclientHandler();
		handler.init(Level.INFO);
		return handler;
	}

	/**
	 * Binds port 0 and closes the socket, returning a port with nothing listening, used for the
	 * server's oauth2 token endpoint.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Subscribes and publishes one event through the handler, and stops both clients. */
	void pubsubWorks(dfESPclientHandler handler, String url) throws Exception {
		// The subscriber connects first with snapshot=false, so the first block it gets is the one
		// injected below.
		dfESPclient sub = handler.subscriberStart(url + "?snapshot=false", callbacks, null);
		// The collected reports become the assert message, so a refused connect shows the callback
		// errors.
		assertTrue(handler.connect(sub), callbacks.reports.toString());
		dfESPclient pub = handler.publisherStart(url, callbacks, null);
		assertTrue(handler.connect(pub), callbacks.reports.toString());
		// The subscriber gets the event back with its first two fields upper-cased, as "I,N".
		assertTrue(handler.publisherInject(pub, dfESPclientHandlerTest.block(pub.getSchema(), "i,n,1,IBM,1.5")));
		// The publisher is stopped before the poll, which then waits up to 10 seconds for the
		// block.
		assertTrue(handler.stop(pub, true));
		assertEquals("I,N,1,IBM,1.5;", dfESPclientHandlerTest.csv(callbacks.blocks.poll(10, SECONDS), sub.getSchema()));
		assertTrue(handler.stop(sub, false));
	}

	@Test
	void tokenLocationAddsTokenAndRefusesUrlAuth(@TempDir File dir) throws Exception {
		String base = server("--oauth-token", "T0k");
		// With no token given, the metadata query to a token-protected server returns null.
		assertNull(handler(null).queryMeta(base + "?get=projects"));
		File tokenFile = new File(dir, "token");
		// Only the first line of the file may be used as the token; the second line must be
		// ignored for access to work.
		Files.write(tokenFile.toPath(), "T0k\nignored\n".getBytes());
		dfESPclientHandler handler = handler(null);
		// A token file that does not exist throws FileNotFoundException instead of returning
		// false.
		assertThrows(FileNotFoundException.class, () -> handler.setTokenLocation(new File(dir, "none").getPath()));
		assertTrue(handler.setTokenLocation(tokenFile.getPath()));
		assertEquals(PROJECTS, handler.queryMeta(base + "?get=projects"));
		pubsubWorks(handler, base + "/p1/cq1/trades");
		// Once a token location is set, any sign-in data in the URL is refused with INVALIDURL: a
		// token, a username, a kerberos service name or an oauth2 grant type.
		for (String auth : new String[] { "?oauth_token=T0k", "?username=u", "?kerberos_servicename=esp", "?grant_type=password" }) {
			assertFalse(handler.connect(handler.subscriberStart(base + auth + "/p1/cq1/trades", callbacks, null)), auth);
			assertEquals("pubsubFail_APIFAIL pubsubCode_INVALIDURL", callbacks.next(), auth);
		}
	}

	@Test
	void oauthLocalTokenInlineOrFromFile(@TempDir File dir) throws Exception {
		String base = server("--oauth-token", "T0k");
		// The yaml ends at "client:", so each use appends either an inline token or a token_file
		// line, indented six spaces under it.
		String yaml = "security:\n  client:\n    auth: oauth_local\n  oauth_local:\n    client:\n";
		pubsubWorks(handler(yaml + "      token: T0k\n"), base + "/p1/cq1/trades");
		File tokenFile = new File(dir, "token");
		Files.write(tokenFile.toPath(), "T0k\n".getBytes());
		assertEquals(PROJECTS, handler(yaml + "      token_file: " + tokenFile.getPath() + "\n").queryMeta(base + "?get=projects"));
		// With no settings file, the token can also come from an oauth_token query in the URL,
		// chained with ? like the other query parts.
		assertEquals(PROJECTS, handler(null).queryMeta(base + "?oauth_token=T0k?get=projects"));
	}

	@Test
	void oauth2TokenFetchedFromServerUrl() throws Exception {
		// The server's oauth2 token endpoint listens on this port, and server_url in the yaml
		// points to it.
		int tokenPort = freePort();
		// The client secret contains & and +, characters that also separate or encode URL and form
		// parameters.
		String base = server("--oauth-token", "T0k", "--user", "alice", "--password", "pw1", "--oauth2-port", Integer.toString(tokenPort),
				"--client-id", "espclient", "--client-secret", "s3&cr+et");
		String oauth2 = "  oauth2:\n    client_id: espclient\n    client_secret: s3&cr+et\n    client:\n"
				+ "      server_url: http://localhost:" + tokenPort + "/token\n"
				+ "      grant_types:\n        password:\n          username: alice\n          password: pw1\n";
		// auth: oauth2.password signs in with the username and password listed under
		// grant_types.password.
		pubsubWorks(handler("security:\n  client:\n    auth: oauth2.password\n" + oauth2), base + "/p1/cq1/trades");
		// The auth value is matched regardless of case, as OAUTH2 works here.
		assertEquals(PROJECTS, handler("security:\n  client:\n    auth: OAUTH2.client_credentials\n" + oauth2).queryMeta(base + "?get=projects"));
		// With "client: {}" the file chooses no auth, so the grant type comes from the URL, while
		// the oauth2 block still supplies client id, secret and server_url.
		dfESPclientHandler handler = handler("security:\n  client: {}\n" + oauth2);
		// A bare scope key with no value is accepted.
		pubsubWorks(handler, base + "?grant_type=client_credentials&scope/p1/cq1/trades");
		assertFalse(handler.pingHostPort(base + "?grant_type=client_credentials"));
		pubsubWorks(handler, base + "?grant_type=password&username=alice&password=pw1/p1/cq1/trades");
		// implicit is not an accepted grant type and is refused with INVALIDURL.
		assertFalse(handler.connect(handler.subscriberStart(base + "?grant_type=implicit/p1/cq1/trades", callbacks, null)));
		assertEquals("pubsubFail_APIFAIL pubsubCode_INVALIDURL", callbacks.next());
		// A wrong password sent to the token endpoint also ends as INVALIDURL.
		assertFalse(handler.connect(handler.subscriberStart(base + "?grant_type=password&username=alice&password=bad/p1/cq1/trades", callbacks, null)));
		assertEquals("pubsubFail_APIFAIL pubsubCode_INVALIDURL", callbacks.next());
	}

	@Test
	void saslogonPasswordFromAuthinfoOrUrl() throws Exception {
		String base = server("--user", "alice", "--password", "pw&1");
		// A line for another host and a default line with another login come before the matching
		// line. The lookup must therefore skip them and find the LOCALHOST line, with host names
		// matched regardless of case.
		Files.write(AUTHINFO.toPath(), "machine otherhost login alice password wrong\ndefault login bob password x\nmachine LOCALHOST login alice password pw&1\n".getBytes());
		dfESPclientHandler fromFile = handler("security:\n  client:\n    auth: saslogon\n  saslogon:\n    client:\n      username: alice\n");
		pubsubWorks(fromFile, base + "/p1/cq1/trades");
		assertTrue(fromFile.pingHostPort(base));
		assertEquals(PROJECTS, fromFile.queryMeta(base + "?get=projects"));
		// With no settings file, a username in the URL is enough, because the password is taken
		// from the AUTHINFO file.
		assertEquals(PROJECTS, handler(null).queryMeta(base + "?username=alice?get=projects"));
		// A password containing & works when written as it is in the URL.
		pubsubWorks(handler(null), base + "?username=alice?password=pw&1/p1/cq1/trades");
		dfESPclientHandler handler = handler(null);
		// A user with no AUTHINFO line and no password in the URL is refused with INVALIDURL.
		assertFalse(handler.connect(handler.subscriberStart(base + "?username=carol/p1/cq1/trades", callbacks, null)));
		assertEquals("pubsubFail_APIFAIL pubsubCode_INVALIDURL", callbacks.next());
	}

	@Test
	void kerberosTokenExchange() throws Exception {
		String base = server("--kerberos-service", "esp");
		// The kerberos checks write a jaas.conf into ETC first; cleanUp deletes it.
		Files.write(new File(ETC, "jaas.conf").toPath(), "stand-in {};\n".getBytes());
		pubsubWorks(handler(null), base + "?kerberos_servicename=esp/p1/cq1/trades");
		assertTrue(handler(null).pingHostPort(base + "?kerberos_servicename=esp"));
		dfESPclientHandler handler = handler("security:\n  client:\n    auth: kerberos\n  kerberos:\n    service_name: esp\n");
		assertEquals(PROJECTS, handler.queryMeta(base + "?get=projects"));
		// quiesceProject with a null publisher also works when kerberos is set in the file.
		assertTrue(handler.quiesceProject(base + "/p1", null));
		assertTrue(handler.pingHostPort(base));
		// A service name the server does not accept gives null, and the server's "Access denied"
		// shows up in the log.
		assertNull(handler(null).queryMeta(base + "?kerberos_servicename=other?get=projects"));
		assertTrue(logged.stream().anyMatch(m -> m.contains("Access denied")), logged.toString());
	}

	@Test
	void tlsTrustsOnlyTheConfiguredCa(@TempDir File dir) throws Exception {
		// The round trip below succeeds with ETC/ca.pem holding the server's own certificate and
		// no ca_cert_file in the yaml.
		File keystore = keyPair(dir, "esp", "ca.pem");
		String base = server("--keystore", keystore.getPath(), "--storepass", "changeit");
		// pubsub_ssl_enabled is a quoted string, and the "TRUE" below shows its case is ignored.
		pubsubWorks(handler("security:\n  pubsub_ssl_enabled: \"true\"\n  client: {}\n"), base + "/p1/cq1/trades");
		// other.pem holds the certificate of a different key pair, so trusting only it must fail
		// the connection.
		keyPair(dir, "other", "other.pem");
		assertNull(handler("security:\n  pubsub_ssl_enabled: \"TRUE\"\n  client:\n    ca_cert_file: other.pem\n").queryMeta(base + "?get=projects"));
		assertTrue(logged.stream().anyMatch(m -> m.contains("getSslSocket(): trying to connect")), logged.toString());
		// A ca_cert_file that is not in ETC also gives null and a "not found" message in the log.
		assertNull(handler("security:\n  pubsub_ssl_enabled: \"true\"\n  client:\n    ca_cert_file: none.pem\n").queryMeta(base + "?get=projects"));
		assertTrue(logged.stream().anyMatch(m -> m.contains("ca.pem not found")), logged.toString());
	}

	/** Makes a key pair with keytool in dir/ALIAS.p12, its certificate in $DFESP_HOME/etc/pemName. */
	static File keyPair(File dir, String alias, String pemName) throws Exception {
		File keystore = new File(dir, alias + ".p12");
		// keytool writes a self-signed pair for CN=localhost, the host in the test URLs, with both
		// passwords changeit, the value the server gets as --storepass.
		keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2",
				"-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit");
		// -rfc writes the certificate as PEM text into ETC, where ca_cert_file names are resolved.
		keytool("-exportcert", "-rfc", "-alias", alias, "-keystore", keystore.getPath(), "-storepass", "changeit",
				"-file", new File(ETC, pemName).getPath());
		return keystore;
	}

	static void keytool(String... args) throws Exception {
		// keytool is taken from the running JVM's java.home, so no PATH setup is needed.
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool"));
		command.addAll(Arrays.asList(args));
		// Output is merged and discarded so a full pipe cannot block keytool; only the exit code,
		// which must be 0, is checked.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, p.waitFor());
	}

	@Test
	void refusalsAreLoggedWithTheServerCode() throws Exception {
		String plain = server();
		String secured = server("--oauth-token", "T0k");
		// Each case pairs a query that must return null with text the log must then contain,
		// covering client and server disagreeing on sign-in.
		String[][] cases = {
			{ secured + "?oauth_token=wrong?get=projects", "Access denied" },
			{ secured + "?get=projects", "did not contain oauth token" },
			{ plain + "?oauth_token=T0k?get=projects", "sent an oauth token but authentication is disabled" },
			{ plain + "?username=alice?password=x?get=projects", "sent a username/password but authentication is disabled" },
			{ server("--user", "alice", "--password", "x") + "?get=projects", "did not contain username/password" },
		};
		for (String[] c : cases) {
			// The list is cleared each round so a match cannot come from an earlier case.
			logged.clear();
			assertNull(handler(null).queryMeta(c[0]), c[0]);
			assertTrue(logged.stream().anyMatch(m -> m.contains(c[1])), c[0] + " " + logged);
		}
		Files.write(new File(ETC, "jaas.conf").toPath(), "stand-in {};\n".getBytes());
		logged.clear();
		assertNull(handler(null).queryMeta(plain + "?kerberos_servicename=esp?get=projects"));
		assertTrue(logged.stream().anyMatch(m -> m.contains("sent a kerberos service name")), logged.toString());
		assertNull(handler(null).queryMeta(server("--kerberos-service", "esp") + "?get=projects"));
		assertTrue(logged.stream().anyMatch(m -> m.contains("did not contain kerberos service name")), logged.toString());

		// A connect to the token server with no token at all is refused through the callback with
		// INVALIDURL.
		dfESPclientHandler handler = handler(null);
		assertFalse(handler.connect(handler.subscriberStart(secured + "/p1/cq1/trades", callbacks, null)));
		assertEquals("pubsubFail_APIFAIL pubsubCode_INVALIDURL", callbacks.next());
	}
}
