/*
 * Tests dfESPclientHandler against a pubsubServerStub loaded from ../stubs/model.txt. The model
 * has project p1 with query cq1 and windows trades and largeTrades, and trades has an edge to
 * largeTrades. Each test gets a new server on a free port and a handler initialised at WARNING,
 * and both are closed afterwards. Clients are started, connected, used to inject or receive, then
 * stopped. The collector callbacks put received blocks and reports on queues that tests poll with
 * a ten-second limit, so a missing report fails as null instead of hanging. block and csv build
 * and read event blocks in CSV form, and the security tests reuse them.
 */
package com.ralnoro.esp.api.pubsub;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPevent;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPeventblock;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPschema;
import com.ralnoro.esp.api.server.eventblock.EventBlockType;
import com.ralnoro.esp.stubs.pubsubServerStub;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class dfESPclientHandlerTest {

	/** Collects what the library reports through the callbacks. */
	static class collector implements clientCallbacks {
		/**
		 * A blocking queue lets the test thread wait for blocks delivered through the callback.
		 */
		final BlockingQueue<dfESPeventblock> blocks = new LinkedBlockingQueue<dfESPeventblock>();
		/**
		 * Reports as text, either "failure code" or "status eventID", for example "esp_GD_ACK 2".
		 */
		final BlockingQueue<String> reports = new LinkedBlockingQueue<String>();
		/**
		 * When acker and client are set, the subscriber callback acks blocks through them; left
		 * null, the callback only collects.
		 */
		dfESPclientHandler acker;
		dfESPclient client;

		public void dfESPsubscriberCB_func(dfESPeventblock pblock, dfESPschema sch, Object userData) {
			blocks.add(pblock);
			// a guaranteed-delivery subscriber acks even block IDs only
			if (acker != null && pblock.getMessageID() % 2 == 0) {
				// Block 2 is acked and block 3 is not, which is why the guaranteed-delivery test
				// expects esp_GD_ACK 2 and esp_GD_NACK 3.
				acker.GDsubscriberAck(client, pblock);
			}
		}

		public void dfESPpubsubErrorCB_func(clientFailures faildesc, clientFailureCodes failnumb, Object userData) {
			reports.add(faildesc + " " + failnumb);
		}

		public void dfESPGDpublisherCB_func(clientGDStatus status, long eventID, Object userData) {
			reports.add(status + " " + eventID);
		}

		/**
		 * Returns null after ten seconds with no report, so an assertEquals on it fails instead of
		 * blocking.
		 */
		String next() throws InterruptedException {
			return reports.poll(10, SECONDS);
		}
	}

	pubsubServerStub server;
	String base;
	dfESPclientHandler handler;
	final collector pubCb = new collector();
	final collector subCb = new collector();

	@BeforeEach
	void startServerAndHandler() throws Exception {
		server = new pubsubServerStub("--port", "0", "--model", "../stubs/model.txt");
		server.start();
		base = "dfESP://localhost:" + server.getPort();
		handler = new dfESPclientHandler();
		// init must return true, or every test stops here.
		assertTrue(handler.init(Level.WARNING));
	}

	@AfterEach
	void stopServer() throws Exception {
		handler.shutdown();
		server.stop();
	}

	/**
	 * Each string becomes one event parsed with ',' as separator, and a quoted field may contain
	 * commas. All events go into one normal block.
	 */
	static dfESPeventblock block(dfESPschema schema, String... csv) throws dfESPException {
		ArrayList<dfESPevent> events = new ArrayList<dfESPevent>();
		for (String line : csv) {
			events.add(new dfESPevent(schema, line, ','));
		}
		return new dfESPeventblock(events, EventBlockType.ebt_NORMAL);
	}

	/**
	 * Joins each event's CSV and ends each with ';', so a two-event block reads
	 * I,N,1,IBM,101.25;U,N,2,"A, Inc",7.5;
	 */
	static String csv(dfESPeventblock b, dfESPschema schema) throws dfESPException {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < b.getSize(); i++) {
			out.append(b.getEvent(i).toStringCSV(schema, true, true)).append(';');
		}
		return out.toString();
	}

	/**
	 * Asserts the connect succeeded and returns the client, so start and connect fit in one
	 * expression.
	 */
	dfESPclient connected(dfESPclient client) throws Exception {
		assertTrue(handler.connect(client));
		return client;
	}

	@Test
	void initAndShutdown() throws Exception {
		dfESPclientHandler fresh = new dfESPclientHandler();
		// Before init, subscriberStart returns null and reports NOTINITIALIZED through the
		// callbacks it was given.
		assertNull(fresh.subscriberStart(base + "/p1/cq1/trades", subCb, null));
		assertEquals("pubsubFail_APIFAIL pubsubCode_NOTINITIALIZED", subCb.next());
		assertNull(fresh.queryMeta(base + "?get=projects"));
		assertFalse(fresh.pingHostPort(base));
		assertTrue(fresh.init(Level.INFO));
		// A second init also returns true.
		assertTrue(fresh.init(Level.INFO));
		dfESPclient sub = fresh.subscriberStart(base + "/p1/cq1/trades", subCb, null);
		assertTrue(fresh.connect(sub));
		// This publisher is never connected, yet shutdown must still clear its _started flag.
		dfESPclient unconnected = fresh.publisherStart(base + "/p1/cq1/trades", pubCb, null);
		fresh.shutdown();
		assertFalse(sub._started || unconnected._started);
		assertTrue(sub._clientTcpSocket.isClosed());
		// After shutdown, stop on a client returns false.
		assertFalse(fresh.stop(sub, false));
	}

	@Test
	void subscriberGetsWhatPublisherInjects() throws Exception {
		// Subscriber options are chained with ? rather than &.
		dfESPclient sub = connected(handler.subscriberStart(base + "/p1/cq1/trades?snapshot=false?collapse=true?rmretdel=false", subCb, null));
		dfESPclient pub = connected(handler.publisherStart(base + "/p1/cq1/trades", pubCb, null));
		assertEquals("id*:int64,symbol:string,price:double", pub.getSchema().serialize());
		// The second event's symbol contains a comma, so it is quoted, and the output must keep
		// the quotes.
		dfESPeventblock b = block(pub.getSchema(), "i,n,1,IBM,101.25", "u,n,2,\"A, Inc\",7.5");
		assertTrue(handler.publisherInject(pub, b));
		// The same block injected twice must reach the subscriber as two separate blocks.
		assertTrue(handler.publisherInject(pub, b));
		assertTrue(handler.stop(pub, true));
		// Letters come back upper-case; 101.25 prints as given, while the price 1 in the snapshot
		// test prints as 1.0.
		String expected = "I,N,1,IBM,101.25;U,N,2,\"A, Inc\",7.5;";
		assertEquals(expected, csv(subCb.blocks.poll(10, SECONDS), sub.getSchema()));
		assertEquals(expected, csv(subCb.blocks.poll(10, SECONDS), sub.getSchema()));
		assertTrue(handler.disconnect(sub, true));
		assertTrue(handler.stop(sub, false));
		// No errors may have been reported to the subscriber during the run.
		assertTrue(subCb.reports.isEmpty(), subCb.reports.toString());
	}

	@Test
	void snapshotSendsKeptBlocksFirst() throws Exception {
		dfESPclient pub = connected(handler.publisherStart(base + "/p1/cq1/trades", pubCb, null));
		handler.publisherInject(pub, block(pub.getSchema(), "i,n,1,IBM,1"));
		// The window keeps the block after the publisher stops, so a later snapshot=true
		// subscriber gets it first, typed ebt_SNAPSHOT.
		handler.stop(pub, true);
		dfESPclient sub = connected(handler.subscriberStart(base + "/p1/cq1/trades?snapshot=true", subCb, null));
		dfESPeventblock got = subCb.blocks.poll(10, SECONDS);
		assertEquals(EventBlockType.ebt_SNAPSHOT, got.getType());
		assertEquals("I,N,1,IBM,1.0;", csv(got, sub.getSchema()));
		// A snapshot=false subscriber, using pubCb for its callbacks, gets nothing because no new
		// block is injected.
		dfESPclient plain = connected(handler.subscriberStart(base + "/p1/cq1/trades?snapshot=false", pubCb, null));
		handler.stop(plain, false);
		assertTrue(pubCb.blocks.isEmpty());
	}

	@Test
	void queryMetaAnswersEachKind() throws Exception {
		// queryMeta takes a URL down to the level asked about plus a get= kind, and returns the
		// names as a list.
		assertEquals(Arrays.asList("p1"), handler.queryMeta(base + "?get=projects"));
		assertEquals(Arrays.asList("cq1"), handler.queryMeta(base + "/p1?get=queries"));
		assertEquals(Arrays.asList("trades", "largeTrades"), handler.queryMeta(base + "/p1/cq1?get=windows"));
		assertEquals(Arrays.asList("largeTrades"), handler.queryMeta(base + "/p1/cq1/trades?get=edges"));
		// A window with no edges gives null, not an empty list.
		assertNull(handler.queryMeta(base + "/p1/cq1/largeTrades?get=edges"));
		// get=port returns the server's own port as a one-item list.
		assertEquals(Arrays.asList(Integer.toString(server.getPort())), handler.queryMeta(base + "/p1?get=port"));
		assertNull(handler.queryMeta(base + "/nope?get=queries"));
		// A query with action instead of get returns null.
		assertNull(handler.queryMeta(base + "/p1?action=ping"));
	}

	@Test
	void getModelListsWindowsWithEdges() throws Exception {
		// Each line is project/query/window, followed by ": " and the edge targets when the window
		// has any.
		List<String> model = Arrays.asList("p1/cq1/trades: largeTrades", "p1/cq1/largeTrades");
		assertEquals(model, handler.getModel(base));
		assertEquals(model, handler.getModel(base + "/p1/cq1"));
		// The project name matches regardless of case, as P1 shows; a project that is not there
		// gives null.
		assertEquals(model, handler.getModel(base + "/P1"));
		assertNull(handler.getModel(base + "/p2"));
	}

	@Test
	void pingHostPort() throws Exception {
		assertTrue(handler.pingHostPort(base));
		// The ping succeeds only on a bare host and port; with a path it returns false.
		assertFalse(handler.pingHostPort(base + "/p1"));
		int unused;
		// Binding port 0 and closing leaves a port with nothing listening, so the ping there must
		// fail.
		try (ServerSocket s = new ServerSocket(0)) {
			unused = s.getLocalPort();
		}
		assertFalse(handler.pingHostPort("dfESP://localhost:" + unused));
	}

	@Test
	void persistModelWritesReadableBlocks(@TempDir File dir) throws Exception {
		dfESPclient pub = connected(handler.publisherStart(base + "/p1/cq1/trades", pubCb, null));
		handler.publisherInject(pub, block(pub.getSchema(), "i,n,5,XYZ,2.5"));
		handler.stop(pub, true);
		// persistModel writes model.txt and, for trades, a file named p1.cq1.trades.blk into the
		// directory.
		assertTrue(handler.persistModel(base, dir.getPath()));
		assertTrue(new String(Files.readAllBytes(new File(dir, "model.txt").toPath())).contains("p1/cq1/trades"));
		try (FileInputStream in = new FileInputStream(new File(dir, "p1.cq1.trades.blk"))) {
			// The .blk file holds the window's blocks in the form dfESPeventblock.read parses with
			// the schema.
			assertEquals("I,N,5,XYZ,2.5;", csv(dfESPeventblock.read(in, pub.getSchema()), pub.getSchema()));
		}
		// persistModel returns false for a URL with a project path.
		assertFalse(handler.persistModel(base + "/p1", dir.getPath()));
	}

	@Test
	void quiesceProjectEndsPublisherStreamFirst() throws Exception {
		dfESPclient sub = connected(handler.subscriberStart(base + "/p1/cq1/trades?snapshot=false", subCb, null));
		dfESPclient pub = connected(handler.publisherStart(base + "/p1/cq1/trades", pubCb, null));
		handler.publisherInject(pub, block(pub.getSchema(), "i,n,1,IBM,1"));
		// Quiescing with the publisher given still delivers its injected block, which the poll
		// below finds as one event.
		assertTrue(handler.quiesceProject(base + "/p1", pub));
		assertEquals(1, subCb.blocks.poll(10, SECONDS).getSize());
		assertTrue(handler.stop(pub, true));
		// With null, the project is quiesced without a publisher; an unknown project or a URL
		// without a project returns false.
		assertTrue(handler.quiesceProject(base + "/p1", null));
		assertFalse(handler.quiesceProject(base + "/nope", null));
		assertFalse(handler.quiesceProject(base, null));
		handler.stop(sub, false);
	}

	@Test
	void subscriberMaxQueueSize() throws Exception {
		assertTrue(handler.subscriberMaxQueueSize(base + "/p1/cq1/trades", 100, true));
		assertTrue(handler.subscriberMaxQueueSize(base, 100, false));
		assertFalse(handler.subscriberMaxQueueSize(base + "/p1/cq1/nope", 100, true));
	}

	@Test
	void guaranteedDeliveryReadyAckNackAndDuplicates(@TempDir File dir) throws Exception {
		// A free port for the guaranteed-delivery publisher to listen on, named in both config
		// files.
		int gdPort;
		try (ServerSocket s = new ServerSocket(0)) {
			gdPort = s.getLocalPort();
		}
		File pubCfg = new File(dir, "pub.cfg");
		File subCfg = new File(dir, "sub.cfg");
		// The publisher config names the listen port and expects one guaranteed-delivery
		// subscriber.
		Files.write(pubCfg.toPath(), ("GDpub_port=" + gdPort + "\nGDpub_timeout=2\nGDpub_numSubs=1\n").getBytes());
		// a publisher address with a byte over 127
		Files.write(subCfg.toPath(), ("GDsub_pub=127.0.0.200:" + gdPort + "\nGDsub_retryInt=1\nGDsub_maxRetries=5\n").getBytes());
		dfESPclient pub = connected(handler.GDpublisherStart(base + "/p1/cq1/trades", pubCb, null, pubCfg.getPath()));
		assertTrue(pub.isGD());
		// Waits up to 5 seconds, 500 times 10 ms, for the publisher's listen socket before the raw
		// connect below.
		for (int i = 0; i < 500 && pub._GDpub_listenSocket == null; i++) {
			Thread.sleep(10);
		}
		// a subscriber that leaves at once, closing its end cleanly, frees its place
		try (Socket leaving = new Socket("127.0.0.1", gdPort)) {
			// The raw client sends this int and reads one int back before closing, after which the
			// publisher reports READY for it and READFAILED when it closes.
			new DataOutputStream(leaving.getOutputStream()).writeInt(0x89ABCDEF);
			new DataInputStream(leaving.getInputStream()).readInt();
		}
		assertEquals("esp_GD_READY 0", pubCb.next());
		assertEquals("pubsubFail_APIFAIL pubsubCode_READFAILED", pubCb.next());
		// From here on the subscriber callback acks even message IDs through the handler.
		subCb.acker = handler;
		// client is set before connecting so the callback has a client to ack on.
		subCb.client = handler.GDsubscriberStart(base + "/p1/cq1/trades?snapshot=false", subCb, null, subCfg.getPath());
		connected(subCb.client);
		// A second READY shows the freed place went to the real subscriber.
		assertEquals("esp_GD_READY 0", pubCb.next());

		dfESPeventblock b = block(pub.getSchema(), "i,n,1,IBM,1");
		// ID 2 is even and acked by the callback, giving esp_GD_ACK 2; ID 3 is odd, and the
		// publisher reports esp_GD_NACK 3.
		b.setMessageID(2);
		assertTrue(handler.publisherInject(pub, b));
		assertEquals("esp_GD_ACK 2", pubCb.next());
		b.setMessageID(3);
		assertTrue(handler.publisherInject(pub, b));
		// Injecting ID 3 a second time returns false and reports GDDUPLICATEID.
		assertFalse(handler.publisherInject(pub, b));
		assertEquals("pubsubFail_APIFAIL pubsubCode_GDDUPLICATEID", pubCb.next());
		assertEquals("esp_GD_NACK 3", pubCb.next());
		dfESPeventblock acked = subCb.blocks.poll(10, SECONDS);
		assertEquals(2L, acked.getMessageID());
		assertEquals(0x7F0000C8, acked.getOrigSystem());
		assertEquals(3L, subCb.blocks.poll(10, SECONDS).getMessageID());
		b.setType(EventBlockType.ebt_SNAPSHOT);
		assertTrue(handler.GDsubscriberAck(subCb.client, b));
		// Acking on a publisher client fails with CLIENTNOTSUBSCRIBER.
		assertFalse(handler.GDsubscriberAck(pub, b));
		assertEquals("pubsubFail_APIFAIL pubsubCode_CLIENTNOTSUBSCRIBER", pubCb.next());
		// sub.cfg has no GDpub_ keys, so starting a publisher with it returns null. The report is
		// polled without waiting because it must already be queued.
		assertNull(handler.GDpublisherStart(base + "/p1/cq1/trades", pubCb, null, subCfg.getPath()));
		assertEquals("pubsubFail_APIFAIL pubsubCode_GDINVALIDCONFIG", pubCb.reports.poll());
		assertTrue(handler.stop(pub, true));
		assertTrue(handler.stop(subCb.client, false));
	}

	@Test
	void publisherOptions() throws Exception {
		dfESPclient pub = handler.publisherStart(base + "/p1/cq1/trades", pubCb, null);
		// The buffer size and the success callback are set before connect; after connect,
		// setBufferSize returns false.
		assertTrue(handler.setBufferSize(pub, 1));
		assertTrue(handler.enablePubSuccessCallback(pub));
		connected(pub);
		assertFalse(handler.setBufferSize(pub, 1));
		// The limit takes no client: exceededMaxEvents stays false after one injected block and
		// turns true after the second.
		assertTrue(handler.setPubMaxEvents(2));
		handler.publisherInject(pub, block(pub.getSchema(), "i,n,1,IBM,1"));
		assertFalse(handler.exceededMaxEvents());
		handler.publisherInject(pub, block(pub.getSchema(), "i,n,2,IBM,1"));
		assertTrue(handler.exceededMaxEvents());
		handler.wait(pub);
		// With the success callback enabled, each of the two injects reports NONE with NOERROR.
		assertEquals("pubsubFail_NONE pubsubCode_NOERROR", pubCb.next());
		assertEquals("pubsubFail_NONE pubsubCode_NOERROR", pubCb.next());
		assertTrue(handler.stop(pub, true));
		dfESPclient sub = handler.subscriberStart(base + "/p1/cq1/trades", subCb, null);
		// Only publishers accept the success callback; a subscriber gets CLIENTNOTPUBLISHER.
		assertFalse(handler.enablePubSuccessCallback(sub));
		assertEquals("pubsubFail_APIFAIL pubsubCode_CLIENTNOTPUBLISHER", subCb.next());
		connected(sub);
		handler.wait(sub);
	}

	@Test
	void decodeFailuresAndTransportConfig() {
		assertEquals("Server disconnected.", handler.decodeFailure(clientFailures.pubsubFail_SERVERDISCONNECT));
		// NONE has no text and decodes to null.
		assertNull(handler.decodeFailure(clientFailures.pubsubFail_NONE));
		assertEquals("Invalid URL.", handler.decodeFailureCode(clientFailureCodes.pubsubCode_INVALIDURL));
		assertEquals("Guaranteed delivery duplicate event block ID.", handler.decodeFailureCode(clientFailureCodes.pubsubCode_GDDUPLICATEID));
		// setTransportConfigFile throws dfESPException for this file name.
		assertThrows(dfESPException.class, () -> handler.setTransportConfigFile("transport.cfg"));
	}

	@Test
	void badUrlsAreRefused() throws Exception {
		// A non-dfESP scheme, a missing port, or port 80 is refused with INVALIDURL.
		String[] invalid = { "http://localhost:5555/p1/cq1/trades", "dfESP://localhost/p1/cq1/trades",
				"dfESP://localhost:80/p1/cq1/trades" };
		for (String url : invalid) {
			assertFalse(handler.connect(handler.subscriberStart(url, subCb, null)), url);
			assertEquals("pubsubFail_APIFAIL pubsubCode_INVALIDURL", subCb.next(), url);
		}
		// These fail with no callback report: a URL without a window, collapse=true alone, or an
		// unknown x option.
		String[] refused = { base, base + "/p1", base + "/p1/cq1/trades?collapse=true", base + "/p1/cq1/trades?snapshot=true?x=1" };
		for (String url : refused) {
			assertFalse(handler.connect(handler.subscriberStart(url, subCb, null)), url);
		}
		// A publisher URL with snapshot also fails, again with no report.
		assertFalse(handler.connect(handler.publisherStart(base + "/p1/cq1/trades?snapshot=true", pubCb, null)));
		assertTrue(subCb.reports.isEmpty() && pubCb.reports.isEmpty());
		// A null URL returns null at once and reports INVALIDPARAMETER.
		assertNull(handler.subscriberStart(null, subCb, null));
		assertEquals("pubsubFail_APIFAIL pubsubCode_INVALIDPARAMETER", subCb.next());
	}

	@Test
	void serverErrorsAndDisconnectReachCallbacks() throws Exception {
		// An unknown window or project is refused with INVALIDURL.
		assertFalse(handler.connect(handler.subscriberStart(base + "/p1/cq1/nope", subCb, null)));
		assertEquals("pubsubFail_APIFAIL pubsubCode_INVALIDURL", subCb.next());
		assertFalse(handler.connect(handler.subscriberStart(base + "/nope/cq1/trades", subCb, null)));
		assertEquals("pubsubFail_APIFAIL pubsubCode_INVALIDURL", subCb.next());
		// Publishing to largeTrades, which trades feeds through its edge, is refused as well.
		assertFalse(handler.connect(handler.publisherStart(base + "/p1/cq1/largeTrades", pubCb, null)));
		assertEquals("pubsubFail_APIFAIL pubsubCode_INVALIDURL", pubCb.next());

		dfESPclient sub = connected(handler.subscriberStart(base + "/p1/cq1/trades?snapshot=false", subCb, null));
		// A subscriber cannot inject, and the error goes to its own callbacks.
		assertFalse(handler.publisherInject(sub, block(sub.getSchema(), "i,n,1,IBM,1")));
		assertEquals("pubsubFail_APIFAIL pubsubCode_CLIENTNOTPUBLISHER", subCb.next());
		// Stopping the server under a subscriber reports SERVERDISCONNECT with READFAILED, and
		// stop afterwards still returns true.
		server.stop();
		assertEquals("pubsubFail_SERVERDISCONNECT pubsubCode_READFAILED", subCb.next());
		assertTrue(handler.stop(sub, false));
	}
}
