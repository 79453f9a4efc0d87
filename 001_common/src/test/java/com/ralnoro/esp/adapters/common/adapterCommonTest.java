/*
 * Tests adapterCommon, which parses an adapter command line against a subscriber or a publisher
 * option set chosen by -t, can read options from a named section of
 * $DFESP_HOME/etc/javaadapters.config, prints usage to standard error, builds a client handler,
 * quiesces a project and decrypts salted values. Standard error is redirected into a buffer before
 * each test, ahead of creating any adapterCommon, so the usage text it prints can be asserted.
 * quiesceProject runs against a pubsubServerStub on a free port, with a publisher already
 * connected.
 */
package com.ralnoro.esp.adapters.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.pubsub.clientCallbacks;
import com.ralnoro.esp.api.pubsub.clientFailureCodes;
import com.ralnoro.esp.api.pubsub.clientFailures;
import com.ralnoro.esp.api.pubsub.clientGDStatus;
import com.ralnoro.esp.api.pubsub.dfESPclient;
import com.ralnoro.esp.api.pubsub.dfESPclientHandler;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPeventblock;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPschema;
import com.ralnoro.esp.stubs.pubsubServerStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.logging.Level;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class adapterCommonTest {

	/**
	 * Builds the option set for one client kind. Both sets share -C, -t and -u, but only the
	 * publisher set adds the argument-less -q, so a subscriber command line with -q fails to
	 * parse.
	 */
	static Options options(boolean publisher) {
		Options opts = new Options();
		opts.addOption(new Option("C", "configfilesection", true, "config file section"));
		opts.addOption(new Option("t", "type", true, "pub or sub"));
		opts.addOption(new Option("u", "url", true, "pub/sub url"));
		if (publisher) {
			opts.addOption(new Option("q", "quiesce", false, "quiesce the project"));
		}
		return opts;
	}

	// adapterCommon takes System.err when it is made: capture it for every test
	final ByteArrayOutputStream err = new ByteArrayOutputStream();
	/**
	 * Holds the real standard error between captureStderr and restoreStderr, so later tests and
	 * the runner print normally again.
	 */
	PrintStream savedErr;

	@BeforeEach
	void captureStderr() {
		savedErr = System.err;
		// With autoflush on, each println reaches the buffer at once, so err.toString() sees the
		// usage text without an explicit flush.
		System.setErr(new PrintStream(err, true));
	}

	@AfterEach
	void restoreStderr() {
		System.setErr(savedErr);
	}

	@Test
	void parseOptsPicksSetByTypeAndAppendsConfigSection() throws Exception {
		// DFESP_HOME must be set in the test environment; mkdirs lets the config file be written
		// into an empty home.
		File etc = new File(System.getenv("DFESP_HOME"), "etc");
		etc.mkdirs();
		// The wanted section has one section before it and one after it, so the asserts show that
		// only [pubsection] lines are taken. quiesce= with an empty value still turns on the
		// argument-less quiesce flag.
		Files.write(new File(etc, "javaadapters.config").toPath(),
				"[other]\nurl=dfESP://wrong:1/p\n\n[pubsection]\nurl=dfESP://localhost:55555/p1/cq1/trades\nquiesce=\n[next]\nurl=x\n".getBytes());
		// -t pub selects the second option set given to parseOpts; the section name is passed with
		// its brackets.
		adapterCommon common = new adapterCommon(new String[] { "-t", "pub", "-C", "[pubsection]" }, "adapter");
		CommandLine cmd = common.parseOpts(options(false), options(true));
		assertEquals("dfESP://localhost:55555/p1/cq1/trades", cmd.getOptionValue("url"));
		assertTrue(cmd.hasOption("quiesce"));
		// After a -t pub parse, the usage printed is the publisher one, which lists --quiesce.
		common.showUsage();
		assertTrue(err.toString().contains("publisher usage: adapter") && err.toString().contains("--quiesce"), err.toString());

		// The long form --type works too, and with no -C the URL comes from -u alone.
		CommandLine sub = new adapterCommon(new String[] { "--type", "sub", "-u", "dfESP://h:5555/p" }, "adapter")
				.parseOpts(options(false), options(true));
		assertEquals("dfESP://h:5555/p", sub.getOptionValue("u"));
		// A section the config file lacks makes parseOpts throw instead of running with no
		// options.
		assertThrows(dfESPException.class, () -> new adapterCommon(new String[] { "-t", "sub", "-C", "[none]" }, "adapter")
				.parseOpts(options(false), options(true)));
	}

	@Test
	void parseErrorsPrintUsage() {
		// Without -t no option set can be chosen, so the parse throws and both usages are printed.
		assertThrows(dfESPException.class,
				() -> new adapterCommon(new String[] { "-u", "x" }, "adapter").parseOpts(options(false), options(true)));
		assertTrue(err.toString().contains("subscriber usage:") && err.toString().contains("publisher usage:"), err.toString());
		// The buffer is cleared so the next check sees only the second run's output.
		err.reset();
		// -q belongs only to the publisher set, so with -t sub the parse fails and only the
		// subscriber usage appears.
		assertThrows(dfESPException.class,
				() -> new adapterCommon(new String[] { "-t", "sub", "-q" }, "adapter").parseOpts(options(false), options(true)));
		assertTrue(err.toString().contains("subscriber usage:") && !err.toString().contains("publisher usage:"), err.toString());
	}

	@Test
	void initHandlerGivesInitialisedHandler() throws Exception {
		adapterCommon common = new adapterCommon(new String[] { "-t", "sub" }, "adapter");
		common.parseOpts(options(false), options(true));
		// A level name and a null token path give a working handler, shown by setPubMaxEvents
		// returning true.
		dfESPclientHandler handler = common.initHandler("info", null);
		assertTrue(handler.setPubMaxEvents(1));
		handler.shutdown();
		// An unknown level name throws and prints usage for the type parsed earlier.
		assertThrows(dfESPException.class, () -> common.initHandler("loud", null));
		assertTrue(err.toString().contains("subscriber usage:"));
		// A token file path that does not exist also throws.
		assertThrows(dfESPException.class, () -> common.initHandler(null, "no/such/token/file"));
	}

	@Test
	void quiescesTheProjectOfTheUrl() throws Exception {
		// --port 0 lets the server pick a free port, read back with getPort.
		pubsubServerStub server = new pubsubServerStub("--port", "0", "--model", "../stubs/model.txt");
		server.start();
		dfESPclientHandler handler = new dfESPclientHandler();
		handler.init(Level.WARNING);
		try {
			String url = "dfESP://localhost:" + server.getPort() + "/p1/cq1/trades";
			// The callbacks do nothing; the test only needs a connected publisher to hand to
			// quiesceProject.
			dfESPclient pub = handler.publisherStart(url, new clientCallbacks() {
				public void dfESPsubscriberCB_func(dfESPeventblock pblock, dfESPschema sch, Object userData) {}
				public void dfESPpubsubErrorCB_func(clientFailures faildesc, clientFailureCodes failnumb, Object userData) {}
				public void dfESPGDpublisherCB_func(clientGDStatus status, long eventID, Object userData) {}
			}, null);
			assertTrue(handler.connect(pub));
			// exits the JVM, failing the run, if the quiesce is refused
			new adapterCommon(new String[0], "adapter").quiesceProject(url, handler, pub);
			// The publisher must still stop cleanly after its project was quiesced.
			assertTrue(handler.stop(pub, true));
		} finally {
			// The handler and server are shut down even when an assert fails, so threads and the
			// port do not carry into later tests.
			handler.shutdown();
			server.stop();
		}
	}

	@Test
	void decryptsOpensslSaltedValue() throws Exception {
		// echo -n "s3cret-Pa55" | openssl enc -aes-128-cbc -md md5 -salt -a -pass pass:adapterKey
		String value = "U2FsdGVkX1/OMimEMM6t7VC6v2045Ft7S6UB6j+e0XY=";
		// The passphrase from the openssl command above must give back the plain text; any other
		// passphrase must throw.
		assertEquals("s3cret-Pa55", adapterCommon.decrypt(value, "adapterKey"));
		assertThrows(dfESPException.class, () -> adapterCommon.decrypt(value, "otherKey"));
	}
}
