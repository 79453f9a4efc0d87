/*
 * Stand-in for the event stream processing server, which can't be had here. It is not an engine:
 * it answers the pub/sub wire protocol the client library speaks, from a model file, and it
 * stores and routes the event blocks it is sent, bytes unchanged, computing nothing else.
 *
 * Model file: blank and '#' lines are skipped; every other line is
 *     source|window PROJECT/QUERY/WINDOW SCHEMA [EDGE ...]
 * where SCHEMA is the schema text sent to clients and each EDGE names a window of the same query
 * that this window feeds.
 *
 * Start: java -cp stubs/target/classes com.ralnoro.esp.stubs.pubsubServerStub --port 55555
 *            --model stubs/model.txt [--oauth-token T] [--user U --password P]
 *            [--kerberos-service S] [--keystore FILE --storepass PW]
 *            [--oauth2-port N --client-id ID --client-secret SECRET]
 * The sign-in options are off unless given; --port 0 takes a free port.
 */
package com.ralnoro.esp.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class pubsubServerStub {
	private static final int _pubsubMagicNumber = 0x89ABCDEF;
	private static final int _blockMagicReversed = 0xdb0f4940;

	/** One window of the model, with the blocks kept for it and its current subscribers. */
	private static class window {
		final String _fileName;
		final boolean _source;
		final String _schema;
		final List<String> _edges;
		final List<byte[]> _blocks = new ArrayList<byte[]>();
		final List<DataOutputStream> _subscribers = new ArrayList<DataOutputStream>();

		window(String fileName, boolean source, String schema, List<String> edges) {
			_fileName = fileName;
			_source = source;
			_schema = schema;
			_edges = edges;
		}
	}

	/** A request URL taken apart: path items, auth and extension segments, and the request. */
	private static class request {
		final List<String> _path = new ArrayList<String>();
		final Map<String, String> _params = new HashMap<String, String>();
		String _kind;
		String _value;
	}

	private final Map<String, Map<String, Map<String, window>>> _model = new LinkedHashMap<String, Map<String, Map<String, window>>>();
	private final Map<String, String> _options = new HashMap<String, String>();
	private final String _modelText;
	private final Set<Socket> _connections = ConcurrentHashMap.newKeySet();
	private ServerSocket _listener;
	private HttpServer _oauth2Server;

	/**
	 * @param args the command-line options, as main takes them
	 * @throws IOException if the model file can't be read
	 */
	public pubsubServerStub(String... args) throws IOException {
		for (int i = 0; i < args.length; i += 2) {
			if (!args[i].startsWith("--") || i + 1 >= args.length) {
				throw new IllegalArgumentException("option without value: " + args[i]);
			}
			_options.put(args[i].substring(2), args[i + 1]);
		}
		if (_options.get("model") == null) {
			throw new IllegalArgumentException("--model FILE is required");
		}
		_modelText = new String(Files.readAllBytes(Paths.get(_options.get("model"))), StandardCharsets.UTF_8);
		for (String line : _modelText.split("\n")) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty() || words[0].startsWith("#")) {
				continue;
			}
			String[] names = words.length > 2 ? words[1].split("/") : new String[0];
			if (names.length != 3 || !(words[0].equals("source") || words[0].equals("window"))) {
				throw new IllegalArgumentException("bad model line: " + line);
			}
			_model.computeIfAbsent(names[0], k -> new LinkedHashMap<String, Map<String, window>>())
				.computeIfAbsent(names[1], k -> new LinkedHashMap<String, window>())
				.put(names[2], new window(String.join(".", names), words[0].equals("source"), words[2],
						Arrays.asList(words).subList(3, words.length)));
		}
	}

	public static void main(String[] args) throws IOException {
		pubsubServerStub server = new pubsubServerStub(args);
		server.start();
		System.out.println("pub/sub server stand-in listening on port " + server.getPort());
	}

	/** Opens the listener (TLS with --keystore) and the OAuth2 token endpoint (with --oauth2-port). */
	public void start() throws IOException {
		int port = Integer.parseInt(_options.getOrDefault("port", "55555"));
		InetAddress loopback = InetAddress.getLoopbackAddress();
		if (_options.containsKey("keystore")) {
			try {
				char[] storepass = _options.getOrDefault("storepass", "").toCharArray();
				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				try (FileInputStream fis = new FileInputStream(_options.get("keystore"))) {
					keyStore.load(fis, storepass);
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keyStore, storepass);
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(kmf.getKeyManagers(), null, null);
				_listener = context.getServerSocketFactory().createServerSocket(port, 50, loopback);
			} catch (GeneralSecurityException e) {
				throw new IOException("TLS setup failed", e);
			}
		} else {
			_listener = new ServerSocket(port, 50, loopback);
		}
		if (_options.containsKey("oauth2-port")) {
			_oauth2Server = HttpServer.create(new InetSocketAddress(loopback, Integer.parseInt(_options.get("oauth2-port"))), 0);
			_oauth2Server.createContext("/", exchange -> {
				Map<String, String> form = new HashMap<String, String>();
				for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
				String grant = form.get("grant_type");
				boolean granted = exchange.getRequestMethod().equals("POST")
						&& form.get("client_id") != null && form.get("client_id").equals(_options.get("client-id"))
						&& form.get("client_secret") != null && form.get("client_secret").equals(_options.get("client-secret"))
						&& ("client_credentials".equals(grant) || ("password".equals(grant)
								&& form.get("username") != null && form.get("username").equals(_options.get("user"))
								&& form.get("password") != null && form.get("password").equals(_options.get("password"))));
				byte[] body = (granted ? "{\"access_token\":\"" + _options.get("oauth-token") + "\"}" : "{\"error\":\"access_denied\"}")
						.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(granted ? 200 : 401, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			_oauth2Server.start();
		}
		Thread acceptor = new Thread(() -> {
			while (!_listener.isClosed()) {
				try {
					Socket socket = _listener.accept();
					_connections.add(socket);
					Thread connection = new Thread(() -> serve(socket));
					connection.setDaemon(true);
					connection.start();
				} catch (IOException e) {
					// the listener was closed by stop()
				}
			}
		});
		acceptor.start();
	}

	public int getPort() {
		return _listener.getLocalPort();
	}

	/** Closes the listener, every open connection and the token endpoint. */
	public void stop() throws IOException {
		_listener.close();
		for (Socket socket : _connections) {
			socket.close();
		}
		if (_oauth2Server != null) {
			_oauth2Server.stop(0);
		}
	}

	private void serve(Socket socket) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			if (in.readInt() != _pubsubMagicNumber) {
				return;
			}
			out.writeInt(_pubsubMagicNumber);
			out.flush();
			in.readInt();	// the client library's version
			request req = parse(new String(readBytes(in, in.readInt()), StandardCharsets.UTF_8));
			byte[] kerberosToken = null;
			if (req != null && req._params.containsKey("kerberos_servicename")) {
				kerberosToken = readBytes(in, in.readInt());
			}
			int code = (req == null) ? -7 : authenticate(req, kerberosToken);
			if (code == 0 && kerberosToken != null) {
				byte[] reply = ("accepted " + new String(kerberosToken, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
				out.writeInt(reply.length);
				out.write(reply);
			}
			if (code == 0) {
				code = answer(req, in, out);
			}
			if (code < 0) {
				out.writeInt(code);
			}
			out.flush();
		} catch (IOException e) {
			// the client went away
		} finally {
			_connections.remove(socket);
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/**
	 * Splits dfESP://HOST:PORT[AUTH][/project[/query[/window]]][EXTENSIONS]?REQUEST. The request
	 * (get, action or type) is the last segment and runs to the end; quoted text is kept whole.
	 */
	private static request parse(String url) {
		int i = url.startsWith("dfESP://") ? url.indexOf(':', "dfESP://".length()) : -1;
		if (i == -1) {
			return null;
		}
		request req = new request();
		for (i = nextSeparator(url, i); i < url.length(); ) {
			int end = nextSeparator(url, i + 1);
			String item = url.substring(i + 1, end);
			if (url.charAt(i) == '/') {
				req._path.add(item);
			} else {
				int eq = item.indexOf('=');
				if (eq < 1) {
					return null;
				}
				String key = item.substring(0, eq);
				if (key.equals("get") || key.equals("action") || key.equals("type")) {
					req._kind = key;
					req._value = url.substring(i + eq + 2);
					return req;
				}
				req._params.put(key, item.substring(eq + 1));
			}
			i = end;
		}
		return null;
	}

	private static int nextSeparator(String url, int from) {
		boolean quoted = false;
		for (int i = from; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c == '"') {
				quoted = !quoted;
			} else if (!quoted && (c == '?' || c == '/')) {
				return i;
			}
		}
		return url.length();
	}

	/** @return 0 when the request's credentials are accepted, else the server error code */
	private int authenticate(request req, byte[] kerberosToken) {
		String token = req._params.get("oauth_token");
		String user = req._params.get("username");
		String service = req._params.get("kerberos_servicename");
		if (token != null) {
			return !_options.containsKey("oauth-token") ? -6 : token.equals(_options.get("oauth-token")) ? 0 : -11;
		}
		if (user != null) {
			if (!_options.containsKey("user")) {
				return -9;
			}
			String password = req._params.getOrDefault("password", "");
			if (password.length() > 1 && password.startsWith("\"") && password.endsWith("\"")) {
				password = password.substring(1, password.length() - 1);
			}
			return user.equals(_options.get("user")) && password.equals(_options.get("password")) ? 0 : -11;
		}
		if (service != null) {
			if (!_options.containsKey("kerberos-service")) {
				return -12;
			}
			return new String(kerberosToken, StandardCharsets.UTF_8).startsWith(_options.get("kerberos-service") + "/") ? 0 : -11;
		}
		return _options.containsKey("oauth-token") ? -8 : _options.containsKey("user") ? -10
				: _options.containsKey("kerberos-service") ? -13 : 0;
	}

	/** Answers an accepted request; returns a negative error code, or 0 when answered. */
	private int answer(request req, DataInputStream in, DataOutputStream out) throws IOException {
		List<String> path = req._path;
		Map<String, Map<String, window>> queries = path.size() > 0 ? _model.get(path.get(0)) : null;
		Map<String, window> windows = (queries != null && path.size() > 1) ? queries.get(path.get(1)) : null;
		window win = (windows != null && path.size() > 2) ? windows.get(path.get(2)) : null;
		if (path.size() > 0 && queries == null) return -1;
		if (path.size() > 1 && windows == null) return -2;
		if (path.size() > 2 && win == null) return -3;
		if (path.size() > 3) return -7;

		if (req._kind.equals("get")) {
			List<String> items;
			if (req._value.equals("projects") && path.size() == 0) items = new ArrayList<String>(_model.keySet());
			else if (req._value.equals("queries") && path.size() == 1) items = new ArrayList<String>(queries.keySet());
			else if (req._value.equals("windows") && path.size() == 2) items = new ArrayList<String>(windows.keySet());
			else if (req._value.equals("edges") && path.size() == 3) items = win._edges;
			else if (req._value.equals("port") && path.size() == 1) items = Arrays.asList(Integer.toString(getPort()));
			else return -7;
			for (String item : items) {
				byte[] bytes = (item + "\0").getBytes(StandardCharsets.UTF_8);
				out.writeInt(bytes.length);
				out.write(bytes);
			}
			out.writeInt(0);
			return 0;
		}
		if (req._kind.equals("action")) {
			String action = req._value;
			if (!(action.equals("ping") || (action.equals("quiesce") && path.size() == 1)
					|| action.matches("queuesize(block|disc)=\\d+")
					|| (action.startsWith("persist path=") && persist(new File(action.substring("persist path=".length())))))) {
				return -7;
			}
			out.writeInt(1);
			return 0;
		}
		if (!(req._value.equals("pub") || req._value.equals("sub")) || win == null) {
			return -7;
		}
		boolean publisher = req._value.equals("pub");
		if (publisher && !win._source) {
			return -5;
		}
		byte[] schema = win._schema.getBytes(StandardCharsets.UTF_8);
		out.writeInt(schema.length);
		out.write(schema);
		out.flush();
		if (in.readByte() != 0) {
			return 0;	// the client could not parse the schema
		}
		if (publisher) {
			publish(win, in, out);
		} else {
			subscribe(win, "true".equals(req._params.get("snapshot")), in, out);
		}
		return 0;
	}

	/** Keeps each block a publisher sends and hands it on to the window's subscribers. */
	private void publish(window win, DataInputStream in, DataOutputStream out) throws IOException {
		while (true) {
			int frameLength = in.readInt();
			if (frameLength == -1) {
				// end of stream: answered, and the connection stays open until the client closes it
				out.writeInt(-1);
				out.flush();
				continue;
			}
			for (int remaining = frameLength - 4; remaining > 0; ) {
				int blockLength = in.readInt();
				byte[] block = readBytes(in, blockLength);
				remaining -= 4 + blockLength;
				synchronized (win) {
					win._blocks.add(block);
					for (DataOutputStream subscriber : new ArrayList<DataOutputStream>(win._subscribers)) {
						try {
							sendFrame(subscriber, block);
						} catch (IOException e) {
							win._subscribers.remove(subscriber);
						}
					}
				}
			}
		}
	}

	private void subscribe(window win, boolean snapshot, DataInputStream in, DataOutputStream out) throws IOException {
		synchronized (win) {
			if (snapshot) {
				for (byte[] block : win._blocks) {
					byte[] copy = block.clone();
					ByteBuffer header = ByteBuffer.wrap(copy);
					header.putInt(4, header.getInt(0) == _blockMagicReversed ? Integer.reverseBytes(4) : 4);
					sendFrame(out, copy);
				}
			}
			win._subscribers.add(out);
		}
		try {
			while (in.read() != -1) {
				// a subscriber sends nothing more; wait for it to close
			}
		} finally {
			synchronized (win) {
				win._subscribers.remove(out);
			}
		}
	}

	private static void sendFrame(DataOutputStream out, byte[] block) throws IOException {
		out.writeInt(block.length + 8);
		out.writeInt(block.length);
		out.write(block);
		out.flush();
	}

	/** Writes DIR/model.txt and, per window with kept blocks, DIR/PROJECT.QUERY.WINDOW.blk. */
	private boolean persist(File dir) {
		try {
			Files.createDirectories(dir.toPath());
			Files.write(new File(dir, "model.txt").toPath(), _modelText.getBytes(StandardCharsets.UTF_8));
			for (Map<String, Map<String, window>> queries : _model.values()) {
				for (Map<String, window> windows : queries.values()) {
					for (window win : windows.values()) {
						synchronized (win) {
							if (win._blocks.isEmpty()) continue;
							try (DataOutputStream file = new DataOutputStream(new FileOutputStream(new File(dir, win._fileName + ".blk")))) {
								for (byte[] block : win._blocks) {
									file.writeLong(block.length);
									file.write(block);
								}
							}
						}
					}
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static byte[] readBytes(DataInputStream in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("bad length " + length);
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes;
	}
}
