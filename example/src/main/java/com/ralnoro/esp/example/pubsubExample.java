/*
 * A command-line pub/sub client that picks publisher or subscriber mode from -t and connects to
 * the window named by -u. As a publisher, it parses each standard-input line as CSV against the
 * client's schema, injects it as a one-event block, optionally quiesces the project, and stops. As
 * a subscriber, it blocks on a latch until the error callback reports a server disconnect, while
 * the subscriber callback prints incoming events.
 */
package com.ralnoro.esp.example;

import com.ralnoro.esp.adapters.common.adapterCommon;
import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.pubsub.clientCallbacks;
import com.ralnoro.esp.api.pubsub.clientFailureCodes;
import com.ralnoro.esp.api.pubsub.clientFailures;
import com.ralnoro.esp.api.pubsub.clientGDStatus;
import com.ralnoro.esp.api.pubsub.dfESPclient;
import com.ralnoro.esp.api.pubsub.dfESPclientHandler;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPevent;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPeventblock;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPschema;
import com.ralnoro.esp.api.server.eventblock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * Example adapter: as a publisher (-t pub) it sends each line of standard input as a one-event
 * block to the window of the URL; as a subscriber (-t sub) it prints every event of that window
 * as CSV on standard output until the server goes away.
 */
public class pubsubExample implements clientCallbacks {
	/**
	 * Used by the error callback to turn failure codes into text.
	 */
	private final dfESPclientHandler _handler;
	/**
	 * Released once, only when the server disconnect failure arrives; main waits on it in
	 * subscriber mode.
	 */
	private final CountDownLatch _serverGone = new CountDownLatch(1);

	pubsubExample(dfESPclientHandler handler) {
		_handler = handler;
	}

	/**
	 * @param publisher true for the publisher's option set
	 * @return the options shared by both sets, and -q for a publisher
	 */
	private static Options options(boolean publisher) {
		Options opts = new Options();
		opts.addOption(new Option("C", "configfilesection", true, "section of $DFESP_HOME/etc/javaadapters.config"));
		Option type = new Option("t", "type", true, "pub or sub");
		type.setRequired(true);
		opts.addOption(type);
		Option url = new Option("u", "url", true, "dfESP://host:port/project/query/window");
		url.setRequired(true);
		opts.addOption(url);
		opts.addOption(new Option("l", "loglevel", true, "severe, warning or info"));
		opts.addOption(new Option("o", "oauthtoken", true, "file holding the oauth token"));
		if (publisher) {
			// Only the publisher's option set has -q, since quiescing follows the end of published
			// input.
			opts.addOption(new Option("q", "quiesce", false, "quiesce the project at the end of input"));
		}
		return opts;
	}

	public static void main(String[] args) throws Exception {
		adapterCommon common = new adapterCommon(args, "pubsubExample");
		CommandLine cmd = common.parseOpts(options(false), options(true));
		dfESPclientHandler handler = common.initHandler(cmd.getOptionValue("loglevel"), cmd.getOptionValue("oauthtoken"));
		pubsubExample example = new pubsubExample(handler);
		String url = cmd.getOptionValue("url");
		// Any -t value other than "pub" runs the subscriber.
		boolean publisher = cmd.getOptionValue("type").equals("pub");

		dfESPclient client = publisher ? handler.publisherStart(url, example, null) : handler.subscriberStart(url, example, null);
		// Exits with status 1 if the client can't be started or connected.
		if (client == null || !handler.connect(client)) {
			System.err.println("pubsubExample: could not connect to " + url);
			System.exit(1);
		}
		if (publisher) {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = in.readLine()) != null) {
				ArrayList<dfESPevent> events = new ArrayList<dfESPevent>();
				try {
					// Each line becomes one event; a line that fails to parse, including one that
					// throws a runtime exception, is reported and skipped.
					events.add(new dfESPevent(client.getSchema(), line, ','));
				} catch (dfESPException | RuntimeException e) {
					System.err.println("pubsubExample: skipped bad line <" + line + ">: " + e.getMessage());
					continue;
				}
				// One block per line, so events are sent as they are read rather than batched.
				handler.publisherInject(client, new dfESPeventblock(events, eventblock.EventBlockType.ebt_NORMAL));
			}
			if (cmd.hasOption("quiesce")) {
				common.quiesceProject(url, handler, client);
			}
			handler.stop(client, true);
		} else {
			// Other failures are only printed and don't end the wait.
			example._serverGone.await();
			handler.stop(client, false);
		}
		handler.shutdown();
		// System.exit ends the JVM even if client threads are still running.
		System.exit(0);
	}

	/**
	 * Prints each event with opcode and flags. An exception stops printing the rest of that block,
	 * because the loop is inside the try.
	 */
	public void dfESPsubscriberCB_func(dfESPeventblock pblock, dfESPschema sch, Object userData) {
		try {
			for (int i = 0; i < pblock.getSize(); i++) {
				System.out.println(pblock.getEvent(i).toStringCSV(sch, true, true));
			}
		} catch (dfESPException e) {
			System.err.println("pubsubExample: " + e.getMessage());
		}
	}

	public void dfESPpubsubErrorCB_func(clientFailures faildesc, clientFailureCodes failnumb, Object userData) {
		System.err.println("pubsubExample: " + _handler.decodeFailure(faildesc) + " " + _handler.decodeFailureCode(failnumb));
		if (faildesc == clientFailures.pubsubFail_SERVERDISCONNECT) {
			_serverGone.countDown();
		}
	}

	public void dfESPGDpublisherCB_func(clientGDStatus status, long eventID, Object userData) {
		// guaranteed delivery is not used here
	}
}
