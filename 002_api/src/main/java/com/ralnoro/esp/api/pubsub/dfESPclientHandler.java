/*
 * Implements the client side of a socket-based publish/subscribe protocol, plus one-shot admin
 * requests. start() (through subscriberStart, publisherStart or the GD variants) records a client.
 * connect() then runs validateURL() to parse the URL and resolve authentication, and
 * connectToURL() to rewrite the URL with auth segments, look up the real port, open a plain or TLS
 * socket and perform the handshake. queryMeta, getModel, persistModel, quiesceProject,
 * subscriberMaxQueueSize and pingHostPort each build a throwaway client, send one length-prefixed
 * request string and read int replies. The loaded security file, oauthToken, tokenLocationSet and
 * pubNumEvents are handler-wide and shared by every client, and init() must succeed before most
 * calls do anything.
 */
package com.ralnoro.esp.api.pubsub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.ralnoro.cas.CASSecurityToken;
import com.ralnoro.cas.security.CASAuthInfoTokenProvider;
import com.ralnoro.esp.api.dfESPException;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPeventblock;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPlibrary;
import com.ralnoro.esp.api.server.ReferenceIMPL.dfESPmessages;
import com.ralnoro.esp.api.server.eventblock;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class dfESPclientHandler implements clientHandler {

	  /**
	   * Every client returned by start() is appended here, and stop() removes it again. shutdown()
	   * walks a copy of this list so that stop() can remove entries during the walk.
	   */
	  private final Vector<dfESPclient> _clientList = new Vector<dfESPclient>();  

	    /**
	     * Gates nearly every public entry point. wait(), setBufferSize(),
	     * enablePubSuccessCallback(), exceededMaxEvents() and the decode methods do not check it.
	     */
	    private boolean _initialized = false;      // true if init has been called.

	    /**
	     * Process-wide library singleton whose clientInitialize/clientShutdown pair is driven by
	     * init() and shutdown().
	     */
	    private final dfESPlibrary library = dfESPlibrary.getInstance();

	    /**
	     * Packs the library version with the major number in the high 16 bits and the minor number
	     * in the low 16 bits. For example, major 6 and minor 2 give 6*65536+2 = 393218.
	     * connectToURL() writes it as the first int after the handshake.
	     */
	    private static final int libraryVersion = ((dfESPlibrary.getMajorV() << 16) + (dfESPlibrary.getMinorV()));
	    /**
	     * Handler-wide bearer token. It is set by setTokenLocation(), by a ?grant_type= URL
	     * segment, or by the oauth2/oauth_local modes of the security file. While it is non-null,
	     * connectToURL() inserts it into the URL of every client and every admin request.
	     */
	    private String oauthToken = null;
	    /**
	     * Set by setTokenLocation() once a token line has been read. While it is true, any auth
	     * segment in a URL is rejected as a conflict, and validateURL() skips auth selection from
	     * the security file.
	     */
	    boolean tokenLocationSet = false;

	    //read security property file (yaml)
	    private boolean securityInitialized = false;
	    /**
	     * Parsed YAML security settings. It stays null when no file is found or the file cannot be
	     * read, and every later check then treats authentication and SSL as off.
	     */
	    private securityProperty security;

	    /**
	     * Token endpoint read from the security file on each getOauth2Token() call.
	     */
	    private String server_url;

	    /**
	     * A limit of zero or less means unlimited in exceededMaxEvents().
	     */
	    private long pubMaxEvents = 0;
	    /**
	     * Counts events, not blocks, queued by publisherInject(). It is reset to zero by every
	     * start() call, for publishers and subscribers alike, so it is not tracked per client.
	     */
	    private long pubNumEvents;

	    /**
	     * Wraps the platform trust manager built over a keystore that holds only the configured CA
	     * certificate. Server chains are therefore accepted only if they validate against that CA.
	     * Only server-side checks are supported; the client-side check throws.
	     */
	    private static class SavingTrustManager implements X509TrustManager {

	        private final X509TrustManager tm;
	        private X509Certificate[] chain;

	        SavingTrustManager(X509TrustManager tm) {
	            this.tm = tm;
	        }

	        public X509Certificate[] getAcceptedIssuers() {

	            return null;
	        }

	        public void checkClientTrusted(X509Certificate[] certificates, String authType)
	                throws CertificateException {
	            throw new UnsupportedOperationException();
	        }

	        public void checkServerTrusted(X509Certificate[] chain, String authType)
	                throws CertificateException {
	            // The chain is recorded before delegating, so it is kept even when the delegate
	            // throws CertificateException and the handshake fails.
	            this.chain = chain;
	            tm.checkServerTrusted(chain, authType);
	        }
	    }

	    /**
	     * Loads the security file once per handler. Every path sets securityInitialized and
	     * returns true, so a missing or unreadable file is not retried on later calls; it simply
	     * leaves security null, which means no auth and no SSL.
	     */
	    private boolean initSecurity() {

	        if (securityInitialized == true) {
	            return true;
	        }

	        // Jackson's YAML factory lets ObjectMapper bind the YAML document straight onto
	        // securityProperty.
	        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());

	        // The DFESP_SEC_YAML environment variable wins over the file search. If the variable
	        // is set to an empty string, no search is made and the empty-path check below disables
	        // security.
	        String path = System.getenv("DFESP_SEC_YAML");
	        if (path == null) {
	            path = dfESPlibrary.fileFind("security-properties.yml");
	        }
	        if (path == null || path.isEmpty()) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "initSecurity()", "could not find security property file", "assume no auth or ssl");
	            securityInitialized = true;
	            return true;
	        }
	        try {
	            security = mapper.readValue(new FileInputStream(path), securityProperty.class);
	        } catch (FileNotFoundException e) {
	            e.printStackTrace();
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "initSecurity()", "could not find security property file", "assume no auth or ssl");
	            securityInitialized = true;
	            return true;
	        } catch (IOException e) {
	            e.printStackTrace();
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "initSecurity()", "could not parse security property file", "assume no auth or ssl");
	            securityInitialized = true;
	            return true;
	        }

	        securityInitialized = true;
	        return true;
	    }

	    /** Initialize the pubsub client publish/subscribe handling library.
	     *
	     * @param level Logging level see {@link java.util.logging.Level java.util.logging.Level}.
	     * @return True if successful.
	     */
	    public boolean init(Level level) {
	        // Only the first successful call initializes the library. If clientInitialize fails,
	        // _initialized stays false, so a later init() call tries again.
	        if (_initialized == false) {
	            // Initialize the library
	            if (!library.clientInitialize(level)) {
	                String message = "init(): ESP library initialization failed, level = " + level.toString();
	                System.err.println(message);
	                return false;
	            }
	            _initialized = true;
	        }

	        return true;
	    }

	    /** Shutdown the dfESPclientHandler and free resources.
	     *
	     */
	    public void shutdown() {
	        // When the handler was never initialized, nothing happens, including no library
	        // shutdown.
	        if (_initialized == true) {
	            // stop() removes the client from _clientList, so iterate over a copy
	            for (dfESPclient pclient : new ArrayList<dfESPclient>(_clientList)){
	                // Passing false skips pubsubBlockForQueues(), so any queued work is dropped
	                // rather than awaited.
	                stop(pclient, false);
	            }

	        // The library is shut down only after every client has been stopped, and _initialized
	        // is cleared so that later calls report the not-initialized error.
	        library.clientShutdown();
	        _initialized = false;
	        }
	    }



	    public dfESPclient subscriberStart(String serverURL, clientCallbacks userCallbacks, Object userContext) {
	        // Subscriber path of start(). The URL is stored but not parsed until connect().
	        return start(serverURL, userCallbacks, false, userContext);
	    }


	    public dfESPclient publisherStart(String publisherURL, clientCallbacks userCallbacks, Object userContext) {
	        // Same as subscriberStart() except that the client is flagged as a publisher, which
	        // publisherInject() and connect() rely on.
	        return start(publisherURL, userCallbacks, true, userContext);
	    }
	    /**
	     * get oath2.0 token
	     *
	     * @param params contains all the info needed to acquire a token,
	     * if a param is not in this HashMap, we will use the info defined in securitypropety file
	     * @return the access token, or null if it could not be obtained
	     */
	    private String getOauth2Token(Map<String, String> params) {

	        // The token endpoint lives under security.oauth2.client. If any level of that path is
	        // missing, no request is attempted.
	        if (security == null || security.getSecurity() == null || security.getSecurity().getOauth2() == null || security.getSecurity().getOauth2().getClient() == null) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "getOauth2Token()", "secuirty property file error", "unable to get server_url for OAUTH2");
	            return null;
	        }
	        server_url = security.getSecurity().getOauth2().getClient().getServer_url();
	        if (server_url == null || server_url.isEmpty()) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "getOauth2Token()", "secuirty property file error"
	                    , "failed to find server_url in security propertie file");
	            return null;
	        }

	        URL obj = null;
	        try {
	            // The URL is parsed before the grant type is chosen, so a malformed server_url
	            // fails even when the credentials are complete.
	            obj = new URL(server_url);
	        } catch (MalformedURLException e1) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "getOauth2Token()", "server_url malformed", server_url);
	            return null;
	        }

	        boolean isPassword;

	        // A grant_type passed in params (from a ?grant_type= URL segment) takes precedence,
	        // and it is matched case-sensitively against "password" and "client_credentials".
	        // Otherwise the file's client auth value decides, matched case-insensitively against
	        // "oauth2.password" and "oauth2.client_credentials".
	        if (params.get("grant_type") == null) {
	            String auth = security.getSecurity().getClient().getAuth();
	            if (auth.equalsIgnoreCase("oauth2.password")) {
	                isPassword = true;
	            } else {
	                if (auth.equalsIgnoreCase("oauth2.client_credentials")) {
	                    isPassword = false;
	                } else {
	                    dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "getOauth2Token()", "unsupported grant type", auth);
	                    return null;
	                }
	            }
	        } else {
	            if (params.get("grant_type").equals("password")) {
	                isPassword = true;
	            } else {
	                if (params.get("grant_type").equals("client_credentials")) {
	                    isPassword = false;
	                } else {
	                    dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "getOauth2Token()", "invalid grant type", params.get("grant_type"));
	                    return null;
	                }
	            }
	        }

	        String authString;
	        if (isPassword) {
	            String client_id;
	            // For each credential, a non-empty value from params wins and is written back into
	            // the in-memory security object. A later call that passes an empty map, such as
	            // the oauth2 file mode in validateURL(), therefore reuses the value last given in
	            // a URL.
	            if (params.get("client_id") == null || params.get("client_id").isEmpty()) {
	                client_id = security.getSecurity().getOauth2().getClient_id();
	            }
	            else {
	                client_id = params.get("client_id");
	                security.getSecurity().getOauth2().setClient_id(client_id);
	            }
	            String client_secret;
	            if (params.get("client_secret") == null || params.get("client_secret").isEmpty()) {
	                client_secret = security.getSecurity().getOauth2().getClient_secret();
	            }
	            else {
	                client_secret = params.get("client_secret");
	                security.getSecurity().getOauth2().setClient_secret(client_secret);
	            }
	            String username;
	            if (params.get("username") == null || params.get("username").isEmpty()) {
	                username = security.getSecurity().getOauth2().getClient().getGrant_types().getPassword().getUsername();
	            }
	            else {
	                username = params.get("username");
	                security.getSecurity().getOauth2().getClient().getGrant_types().getPassword().setUsername(username);
	            }
	            String password;
	            if (params.get("password") == null || params.get("password").isEmpty()) {
	                password = security.getSecurity().getOauth2().getClient().getGrant_types().getPassword().getPassword();
	            }
	            else {
	                password = params.get("password");
	                security.getSecurity().getOauth2().getClient().getGrant_types().getPassword().setPassword(password);
	            }
	            // Form body for the password grant, each value URL-encoded, e.g.
	            // "client_id=a&client_secret=b&grant_type=password&username=u&password=p".
	            authString =
	                    "client_id=" + URLEncoder.encode(client_id, StandardCharsets.UTF_8) + "&client_secret=" + URLEncoder.encode(client_secret, StandardCharsets.UTF_8) +
	                            "&grant_type=password&username=" + URLEncoder.encode(username, StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
	        } else {
	            String client_id;
	            if (params.get("client_id") == null || params.get("client_id").isEmpty()) {
	                client_id = security.getSecurity().getOauth2().getClient_id();
	            }
	            else {
	                client_id = params.get("client_id");
	                security.getSecurity().getOauth2().setClient_id(client_id);
	            }
	            String client_secret;
	            if (params.get("client_secret") == null || params.get("client_secret").isEmpty()) {
	                client_secret = security.getSecurity().getOauth2().getClient_secret();
	            }
	            else {
	                client_secret = params.get("client_secret");
	                security.getSecurity().getOauth2().setClient_secret(client_secret);
	            }
	            // Client-credentials body, for example
	            // "grant_type=client_credentials&client_id=a&client_secret=b". Both values are
	            // URL-encoded as UTF-8.
	            authString =
	                    "grant_type=client_credentials&client_id=" + URLEncoder.encode(client_id, StandardCharsets.UTF_8) + "&client_secret=" + URLEncoder.encode(client_secret, StandardCharsets.UTF_8);
	        }

	        HttpURLConnection postConnection = null;
	        try {
	            postConnection = (HttpURLConnection) obj.openConnection();

	            // Must be set before getOutputStream() so that the connection sends the form body
	            // with the POST.
	            postConnection.setDoOutput(true);

	            postConnection.setRequestMethod("POST");
	            postConnection.setRequestProperty("Accept", "application/json");
	            postConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	            OutputStream os = postConnection.getOutputStream();
	            os.write(authString.getBytes("UTF8"));


	            // getResponseCode() completes the request. Any status other than 200, including
	            // other 2xx codes, is treated as failure.
	            if (postConnection.getResponseCode() != 200) {
	                dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "getOauth2Token()", postConnection.getResponseCode() + " : " + postConnection.getResponseMessage(), "could not obtain a token, pls check properties");
	                return null;
	            }

	            BufferedReader in = new BufferedReader(
	                    new InputStreamReader(postConnection.getInputStream()));
	            String inputLine;
	            StringBuffer response = new StringBuffer();

	            // The response lines are joined without separators, which is harmless for JSON
	            // because line breaks there are only whitespace.
	            while ((inputLine = in.readLine()) != null) {
	                response.append(inputLine);
	            }
	            in.close();
	            JsonNode jsonNode = new ObjectMapper().readTree(response.toString());
	            // If the reply has no access_token field, get() returns null and the
	            // NullPointerException lands in the catch below, so the method returns null.
	            return jsonNode.get("access_token").asText();

	        } catch (Exception e) {
	            // Every failure, whether network, I/O or parsing, is reduced to a log entry and a
	            // null token. Callers turn that null into an INVALIDURL callback.
	            e.printStackTrace();
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "getOauth2Token()", "could not obtain a token", "check properties");
	            return null;
	        }
	    }

	    /**
	     * get sas-logon-app password.
	     *
	     * @param username user to look up in the authinfo/.netrc entries
	     * @param currentClient - current pubsub client
	     * @return the quoted password, or null if it could not be found
	     */
	    private String getSaslogonPassword(String username, dfESPclient currentClient) {

	        // The password is fetched per host and port, so entries in the auth-info/.netrc store
	        // are keyed by the ESP server address.
	        CASSecurityToken token = null;

	        try {
	            // Relies on validateURL() having already set _host and _port on this client, which
	            // is why the log lines name validateURL(), the only caller.
	            token = CASAuthInfoTokenProvider.getSecurityToken(currentClient._host, currentClient._port, username);
	        } catch (IOException e) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "validateURL()", "CASAuthInfoTokenProvider.getSecurityToken() failed", e.getMessage());
	            return null;
	        }
	        if (token == null) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "validateURL()", "CASAuthInfoTokenProvider.getSecurityToken() failed", "no authinfo/.netrc entries were found");
	            return null;
	        }

	        // The token bytes are decoded as UTF-8 into the password text that connectToURL()
	        // later appends as a ?password= segment.
	        String password = new String(token.getToken(), Charset.forName("UTF-8"));
	        //password returned is not in quotes, but we are passing it directly as password string,
	        //so put quotes around it to handle the case where it contains special characters such as ?, $, &.
	        if (password.charAt(0) != '\"') {
	            password = "\"" + password;
	            password = password + '\"';
	        }
	        return password;
	    }

	    private dfESPclient start (String serverURL, clientCallbacks userCallbacks, boolean isPublisher, Object userContext )
	    {
	        // A null URL is checked before initialization so that the caller gets an error
	        // callback either way. The message goes through the library log only once it is
	        // initialized, and to stderr otherwise.
	        if (serverURL == null){
	            if (_initialized == true){
	                dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "start", "serverURL");
	            } else {
	                System.err.println("start(): Parameter serverURL is null");
	            }
	            if (userCallbacks != null){
	                userCallbacks.dfESPpubsubErrorCB_func(
	                        clientFailures.pubsubFail_APIFAIL,
	                        clientFailureCodes.pubsubCode_INVALIDPARAMETER,
	                        userContext);
	            }
	            return null;
	        }

	        if (_initialized == false){
	            System.err.println("start(): ESP client library is not initialized");
	            if (userCallbacks != null){
	                userCallbacks.dfESPpubsubErrorCB_func(
	                        clientFailures.pubsubFail_APIFAIL,
	                        clientFailureCodes.pubsubCode_NOTINITIALIZED,
	                        userContext);
	            }
	            return null;
	        }

	        // Without callbacks there is no way to report errors later, so this is logged and
	        // refused. Every client that start() returns therefore has non-null callbacks.
	        if (userCallbacks == null) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "start", "userCallbacks");
	            return null;
	        }

	        // Creating the client only stores the URL. Parsing, authentication and the socket all
	        // happen later in connect().
	        dfESPclient client = new dfESPclient(serverURL, userCallbacks, isPublisher, userContext);

	        _clientList.add(client);
	        // The counter is handler-wide, so starting any client, even a subscriber, restarts the
	        // count that exceededMaxEvents() compares against.
	        pubNumEvents = 0;
	        // _started gates connect(), disconnect(), stop(), publisherInject(), wait() and
	        // GDsubscriberAck().
	        client._started = true;
	        return client;
	    }

	    private boolean getSslSocket(dfESPclient client, String esp_host, int esp_port) {
	        //check security property file and see what security it requires.
	        if (security == null || security.getSecurity() == null || security.getSecurity().getClient() == null) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "getSslSocket()", "SSL not enabled", "could not parse the security property");
	            if (client._userCallbacks != null) {
	                client._userCallbacks.dfESPpubsubErrorCB_func(
	                        clientFailures.pubsubFail_APIFAIL,
	                        clientFailureCodes.pubsubCode_CONNECTFAILED,
	                        client._userContext);
	            }
	            return false;
	        }
	        String ca_cert_file = security.getSecurity().getClient().getCa_cert_file();
	        if (ca_cert_file == null) {
	            // When no CA file is configured, the default name is used, and either name is
	            // resolved through the same fileFind() search as the security file.
	            ca_cert_file = "ca.pem";
	        }
	        String ca_pem_path;

	        if ((ca_pem_path = dfESPlibrary.fileFind(ca_cert_file)) == null) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "getSslSocket()", "SSL cannot be enabled", "ca.pem not found");
	            if (client._userCallbacks != null) {
	                client._userCallbacks.dfESPpubsubErrorCB_func(
	                        clientFailures.pubsubFail_APIFAIL,
	                        clientFailureCodes.pubsubCode_CONNECTFAILED,
	                        client._userContext);
	            }
	            return false;
	        }
	        dfESPlibrary.logMessage(dfESPmessages.PubSub_0058, "getSslSocket()", "use cert - " + ca_pem_path);

	        KeyStore keyStore = null;
	        try {
	            // A JKS keystore loaded with (null, null) starts empty. It then receives the
	            // single CA certificate under the alias "esp", so only that CA anchors trust.
	            keyStore = KeyStore.getInstance("JKS");

	            FileInputStream fis = new FileInputStream(ca_pem_path);
	            CertificateFactory cf = CertificateFactory.getInstance("X.509");
	            // Only the first certificate in the PEM file is read, and the input stream is not
	            // reused after this.
	            X509Certificate caCert = (X509Certificate) cf.generateCertificate(fis);

	            keyStore.load(null, null);
	            keyStore.setCertificateEntry("esp", caCert);

	            // The context is pinned to TLSv1.2. No key managers are passed to init() below, so
	            // the client presents no certificate of its own.
	            SSLContext context =
	                    SSLContext.getInstance("TLSv1.2");
	            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
	                    .getDefaultAlgorithm());
	            tmf.init(keyStore);

	            // The factory's first trust manager is the X.509 one built over the CA keystore,
	            // and it is wrapped so that server chains pass through SavingTrustManager.
	            X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
	            SavingTrustManager tm = new SavingTrustManager(defaultTrustManager);

	            context.init(null, new TrustManager[]{tm}, null);

	            SSLSocketFactory sslsocketfactory = context.getSocketFactory();

	            // createSocket() opens the TCP connection. The explicit handshake that follows
	            // makes certificate or protocol errors surface here, inside the catch, instead of
	            // on the first write.
	            client._clientSslSocket = (SSLSocket) sslsocketfactory.createSocket(esp_host, esp_port);

	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0058, "getSslSocket()", "Starting handshake");
	            client._clientSslSocket.startHandshake();
	            SSLSession session = client._clientSslSocket.getSession();
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0058, "getSslSocket()", "Handshake complete, protocol = " + session.getProtocol() + ", cipher suite = " + session.getCipherSuite());

	            return true;
	        } catch (Exception e) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "getSslSocket()", "trying to connect to address " +
	                    esp_host + ":" + esp_port, e.getMessage());
	            if (client._userCallbacks != null) {
	                client._userCallbacks.dfESPpubsubErrorCB_func(
	                        clientFailures.pubsubFail_APIFAIL,
	                        clientFailureCodes.pubsubCode_CONNECTFAILED,
	                        client._userContext);
	            }
	            return false;
	        }
	    }


	    private boolean validateURL(String serverURL, dfESPclient client)
	    {
	        if (serverURL == null) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "validateURL()", "url");
	            if (client._userCallbacks != null){
	                client._userCallbacks.dfESPpubsubErrorCB_func(
	                        clientFailures.pubsubFail_APIFAIL,
	                        clientFailureCodes.pubsubCode_INVALIDURL,
	                        client._userContext);
	            }
	            return false;
	        }

	        //search for security property file yaml
	        if (!initSecurity()) {
	            return false;
	        }

	        String protocol = "dfESP://";
	        if ((serverURL.indexOf(protocol)) != 0) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "validateURL()", serverURL, "protocol");
	            if (client._userCallbacks != null) {
	                client._userCallbacks.dfESPpubsubErrorCB_func(
	                        clientFailures.pubsubFail_APIFAIL,
	                        clientFailureCodes.pubsubCode_INVALIDURL,
	                        client._userContext);
	            }
	            return false;
	        }
	        int firstColonIndex = serverURL.indexOf(":", (protocol.length()));
	        if (firstColonIndex == -1) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "validateURL()", serverURL, "hostname");
	            if (client._userCallbacks != null){
	                client._userCallbacks.dfESPpubsubErrorCB_func(
	                        clientFailures.pubsubFail_APIFAIL,
	                        clientFailureCodes.pubsubCode_INVALIDURL,
	                        client._userContext);
	            }
	            return false;
	        }
	        client._host = serverURL.substring(protocol.length(), firstColonIndex);
	        client._portIndex = firstColonIndex + 1;
	        int portEndIndex = serverURL.indexOf("/", client._portIndex);
	        int possErrorAuth = serverURL.indexOf("?", client._portIndex);
	        if (portEndIndex != -1 || possErrorAuth != -1) {
	            if (portEndIndex == -1) {
	                portEndIndex = possErrorAuth;
	            } else {
	                if (!(portEndIndex == -1 || possErrorAuth == -1)) {
	                    portEndIndex = (portEndIndex > possErrorAuth) ? possErrorAuth : portEndIndex;
	                }
	            }
	        }
	        // A non-numeric port makes Integer.parseInt throw NumberFormatException, which is not
	        // caught here and reaches the caller.
	        client._port = Integer.parseInt((portEndIndex == -1) ? serverURL.substring(client._portIndex) : serverURL.substring(client._portIndex, portEndIndex));
	        if (client._port < 1024) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0001, "validateURL()", client._port);
	            if (client._userCallbacks != null){
	                client._userCallbacks.dfESPpubsubErrorCB_func(
	                        clientFailures.pubsubFail_APIFAIL,
	                        clientFailureCodes.pubsubCode_INVALIDURL,
	                        client._userContext);
	            }
	            return false;
	        }

	        //check url for auth (oauth token, saslogon username, kerberos service name, grant type)
	        if (possErrorAuth == portEndIndex && possErrorAuth != -1 &&
	                serverURL.substring(possErrorAuth).matches("(?i)\\?(oauth_token|username|kerberos_servicename|grant_type)=.*")) {
	            // Reached only when an auth segment is the first '?' after the port, before any
	            // '/'. Auth segments must sit directly behind the port; any other '?' there (a
	            // request such as ?get=) leaves the auth to the security file, and a '?' after the
	            // path is left to connect() as an extension.
	            String tokenQuery = "";
	            // Each candidate prefix stays empty unless the URL is long enough to hold it,
	            // which keeps the substring calls below in range for short URLs.
	            String tokenSLUsername = "";
	            String tokenKerbServicename = "";
	            String grantType = "";
	            int nextSegment;

	            if (serverURL.length() >= possErrorAuth + "?oauth_token=".length()) {
	                tokenQuery = serverURL.substring(possErrorAuth, possErrorAuth + "?oauth_token=".length());
	            }
	            if (serverURL.length() >= possErrorAuth + "?username=".length()) {
	                tokenSLUsername = serverURL.substring(possErrorAuth, possErrorAuth + "?username=".length());
	            }
	            if (serverURL.length() >= possErrorAuth + "?kerberos_servicename=".length()) {
	                tokenKerbServicename = serverURL.substring(possErrorAuth, possErrorAuth + "?kerberos_servicename=".length());
	            }
	            if (serverURL.length() >= possErrorAuth + "?grant_type=".length()) {
	                grantType = serverURL.substring(possErrorAuth, possErrorAuth + "?grant_type=".length());
	            }

	            if (tokenQuery.equalsIgnoreCase("?oauth_token=")) {
	                //if oauth is already set by setTokenLocation()
	                //we should tell users to not do that explicitly then put token in the URL
	                if (tokenLocationSet) {
	                    dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "validateURL()", serverURL, "oauth token, conflicts with passed token");
	                    if (client._userCallbacks != null){
	                        client._userCallbacks.dfESPpubsubErrorCB_func(
	                                clientFailures.pubsubFail_APIFAIL,
	                                clientFailureCodes.pubsubCode_INVALIDURL,
	                                client._userContext);
	                    }
	                    return false;
	                }

	                // The same earliest-of-'/'-or-'?' rule as for the port, now applied after the
	                // auth segment, so _portEndIndex lands on the path or on the next segment.
	                portEndIndex = serverURL.indexOf("/", possErrorAuth + 1);
	                possErrorAuth = serverURL.indexOf("?", possErrorAuth + 1);
	                if (portEndIndex != -1 || possErrorAuth != -1) {
	                    if (portEndIndex == -1) {
	                        portEndIndex = possErrorAuth;
	                    } else {
	                        if (!(portEndIndex == -1 || possErrorAuth == -1)) {
	                            portEndIndex = (portEndIndex > possErrorAuth) ? possErrorAuth : portEndIndex;
	                        }
	                    }
	                }

	            } else if (tokenSLUsername.equalsIgnoreCase("?username=")) {
	                int usernameIndex = possErrorAuth + "?username=".length();
	                //if oauth is already set by setTokenLocation()
	                //we should tell users to not do that then put saslogin username and possibly password in the URL
	                if (tokenLocationSet) {
	                    dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "validateURL()", serverURL, "oauth token, conflicts with passed username");
	                    if (client._userCallbacks != null){
	                        client._userCallbacks.dfESPpubsubErrorCB_func(
	                                clientFailures.pubsubFail_APIFAIL,
	                                clientFailureCodes.pubsubCode_INVALIDURL,
	                                client._userContext);
	                    }
	                    return false;
	                }
	                // possErrorAuth is moved to the next '?', which lets the password check below
	                // test whether a ?password= segment directly follows the username.
	                portEndIndex = serverURL.indexOf("/", possErrorAuth + 1);
	                possErrorAuth = serverURL.indexOf("?", possErrorAuth + 1);
	                if (portEndIndex != -1 || possErrorAuth != -1) {
	                    if (portEndIndex == -1) {
	                        portEndIndex = possErrorAuth;
	                    } else {
	                        if (!(portEndIndex == -1 || possErrorAuth == -1)) {
	                            portEndIndex = (portEndIndex > possErrorAuth) ? possErrorAuth : portEndIndex;
	                        }
	                    }
	                }
	                //password given in the URL, e.g. username=abc?password=test?model=x/y/z - skip the saslogon lookup
	                boolean hasPwd = false;

	                // For "?username=abc?password=test/p/cq", the password is taken from the URL,
	                // no lookup is made, and client._password stays null. connectToURL() later
	                // quotes the unquoted value in place.
	                if (possErrorAuth != -1 && serverURL.length() >= possErrorAuth + "?password=".length() &&
	                        serverURL.substring(possErrorAuth, possErrorAuth + "?password=".length()).equalsIgnoreCase("?password=")) {
	                    hasPwd = true;
	                    portEndIndex = serverURL.indexOf("/", possErrorAuth + 1);
	                    possErrorAuth = serverURL.indexOf("?", possErrorAuth + 1);
	                    if (portEndIndex != -1 || possErrorAuth != -1) {
	                        if (portEndIndex == -1) {
	                            portEndIndex = possErrorAuth;
	                        } else {
	                            if (!(portEndIndex == -1 || possErrorAuth == -1)) {
	                                portEndIndex = (portEndIndex > possErrorAuth) ? possErrorAuth : portEndIndex;
	                            }
	                        }
	                    }
	                }
	                if (!hasPwd) {

	                    // The username is the text between "?username=" and the new _portEndIndex.
	                    // For "?username=abc/p/cq" that is "abc", whose password is then fetched
	                    // for this host and port.
	                    client._password =  (portEndIndex == -1) ?
	                            getSaslogonPassword(serverURL.substring(usernameIndex), client) :
	                            getSaslogonPassword(serverURL.substring(usernameIndex, portEndIndex), client);
	                    if (client._password == null) {
	                        if (client._userCallbacks != null){
	                            client._userCallbacks.dfESPpubsubErrorCB_func(
	                                    clientFailures.pubsubFail_APIFAIL,
	                                    clientFailureCodes.pubsubCode_INVALIDURL,
	                                    client._userContext);
	                        }
	                        return false;
	                    }
	                }

	            } else if (tokenKerbServicename.equalsIgnoreCase("?kerberos_servicename=")) {
	                int serviceNameIndex = possErrorAuth + "?kerberos_servicename=".length();
	                //if oauth is already set by setTokenLocation()
	                //we should tell users to not do that then put kerbos service name in URL
	                if (tokenLocationSet) {
	                    dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "validateURL()", serverURL, "oauth token, conflicts with passed kerberos service name");
	                    if (client._userCallbacks != null){
	                        client._userCallbacks.dfESPpubsubErrorCB_func(
	                                clientFailures.pubsubFail_APIFAIL,
	                                clientFailureCodes.pubsubCode_INVALIDURL,
	                                client._userContext);
	                    }
	                    return false;
	                }
	                // The separate variable nextSegment keeps possErrorAuth at the kerberos segment.
	                // portEndIndex alone is advanced past the service name.
	                portEndIndex = serverURL.indexOf("/", possErrorAuth + 1);
	                nextSegment = serverURL.indexOf("?", possErrorAuth + 1);
	                if (portEndIndex != -1 || nextSegment != -1) {
	                    if (portEndIndex == -1) {
	                        portEndIndex = nextSegment;
	                    } else {
	                        if (!(portEndIndex == -1 || nextSegment == -1)) {
	                            portEndIndex = (portEndIndex > nextSegment) ? nextSegment : portEndIndex;
	                        }
	                    }
	                }

	                // The service name runs to the next '/' or '?', or to the end. connectToURL()
	                // finds it already in the URL and does not insert it again.
	                client._kerberosServicename = (portEndIndex == -1) ? serverURL.substring(serviceNameIndex) : serverURL.substring(serviceNameIndex, portEndIndex);
	            }else if (grantType.equalsIgnoreCase("?grant_type=")) {
	                // A token loaded by setTokenLocation() conflicts with asking for a new one, so
	                // the URL is refused.
	                if (tokenLocationSet) {
	                    dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "validateURL()", serverURL, "grant type, conflicts with passed token");
	                    if (client._userCallbacks != null){
	                        client._userCallbacks.dfESPpubsubErrorCB_func(
	                                clientFailures.pubsubFail_APIFAIL,
	                                clientFailureCodes.pubsubCode_INVALIDURL,
	                                client._userContext);
	                    }
	                    return false;
	                }
	                else if (tokenQuery.equalsIgnoreCase("?oauth_token=")) {
	                    dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "validateURL()", serverURL, "oauth token, conflicts with grant type");
	                    if (client._userCallbacks != null){
	                        client._userCallbacks.dfESPpubsubErrorCB_func(
	                                clientFailures.pubsubFail_APIFAIL,
	                                clientFailureCodes.pubsubCode_INVALIDURL,
	                                client._userContext);
	                    }
	                    return false;
	                }
	                //call oauth
	                Map<String, String> oauth2Param = new HashMap<String, String>();
	                // The grant_type segment runs from after '?' up to the first '/' or '?', or to
	                // the end, and is split on '&' and the first '='. For example
	                // "?grant_type=password&username=u&password=p/proj/cq" gives
	                // {grant_type=password, username=u, password=p}. A name without '=' is empty.
	                // getOauth2Token() takes these in place of the file values.
	                String[] params = serverURL.substring(possErrorAuth + 1).split("[/?]")[0].split("&");
	                for (String param : params) {
	                    String[] kv = param.split("=", 2);
	                    oauth2Param.put(kv[0], kv.length > 1 ? kv[1] : "");
	                }

	                // A URL-derived token replaces any earlier handler-wide token and is then
	                // inserted by connectToURL() for every client, not only this one.
	                oauthToken = getOauth2Token(oauth2Param);

	                if (oauthToken == null) {
	                    if (client._userCallbacks != null)
	                        client._userCallbacks.dfESPpubsubErrorCB_func(
	                                clientFailures.pubsubFail_APIFAIL,
	                                clientFailureCodes.pubsubCode_INVALIDURL,
	                                client._userContext);
	                    return false;
	                }

	                // Advances _portEndIndex past the grant_type segment. connectToURL() later
	                // strips that segment from the URL actually sent.
	                portEndIndex = serverURL.indexOf("/", possErrorAuth + 1);
	                nextSegment = serverURL.indexOf("?", possErrorAuth + 1);
	                if (portEndIndex != -1 || nextSegment != -1) {
	                    if (portEndIndex == -1) {
	                        portEndIndex = nextSegment;
	                    } else {
	                        if (!(portEndIndex == -1 || nextSegment == -1)) {
	                            portEndIndex = (portEndIndex > nextSegment) ? nextSegment : portEndIndex;
	                        }
	                    }
	                }
	            }
	        } else {
	            // No auth segment is in the URL. If a token file was set, or no security file was
	            // loaded, nothing more is needed. Otherwise the file's client auth value picks the
	            // mode, compared case-insensitively.
	            if (!tokenLocationSet && security != null) {
	                // Unlike the other failures, this one returns false without any error
	                // callback.
	                if (security == null || security.getSecurity() == null || security.getSecurity().getClient() == null) {
	                    dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "validateURL()", "tried to use secuirty property file but failed to parse it", "no auth enablled");
	                    return false;
	                }

	                String auth = security.getSecurity().getClient().getAuth();
	                // A client section without an auth value means plain connections with no
	                // credentials.
	                if (auth != null) {
	                    if (auth.equalsIgnoreCase("kerberos")) {
	                        // The Kerberos service name comes from the file, and connectToURL()
	                        // inserts it as a ?kerberos_servicename= segment.
	                        client._kerberosServicename = security.getSecurity().getKerberos().getService_name();

	                    } else if (auth.equalsIgnoreCase("saslogon")) {
	                        // The username comes from the file's saslogon client section.
	                        // connectToURL() inserts both that username and the looked-up
	                        // password.
	                        client._password = getSaslogonPassword(security.getSecurity().getSaslogon().getClient().getUsername(), client);
	                        if (client._password == null) {
	                            if (client._userCallbacks != null){
	                                client._userCallbacks.dfESPpubsubErrorCB_func(
	                                        clientFailures.pubsubFail_APIFAIL,
	                                        clientFailureCodes.pubsubCode_INVALIDURL,
	                                        client._userContext);
	                            }
	                            return false;
	                        }

	                    } else if (auth.equalsIgnoreCase("oauth2.password") ||
	                            auth.equalsIgnoreCase("oauth2.client_credentials")) {

	                        // An empty map makes getOauth2Token() take the grant type and every
	                        // credential from the security file.
	                        Map<String, String> params = new HashMap<String, String>();
	                        oauthToken = getOauth2Token(params);

	                        if (oauthToken == null) {
	                            if (client._userCallbacks != null)
	                                client._userCallbacks.dfESPpubsubErrorCB_func(
	                                        clientFailures.pubsubFail_APIFAIL,
	                                        clientFailureCodes.pubsubCode_INVALIDURL,
	                                        client._userContext);
	                            return false;
	                        }
	                    } else if (auth.equalsIgnoreCase("oauth_local")) {
	                        // An inline token in the file wins. Only when it is missing or empty
	                        // is the first line of token_file used.
	                        oauthToken = security.getSecurity().getOauth_local().getClient().getToken();
	                        if (oauthToken == null || oauthToken.isEmpty()) {
	                            String token_file = security.getSecurity().getOauth_local().getClient().getToken_file();
	                            BufferedReader br = null;
	                            FileInputStream fis;
	                            try {
	                                fis = new FileInputStream(token_file);
	                                br = new BufferedReader(new InputStreamReader(fis));

	                                oauthToken = br.readLine();
	                                br.close();
	                            } catch (IOException e) {
	                                dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "validateURL()", "Could not find oauth token", e.toString());
	                                return false;
	                            }
	                        }
	                    } else {
	                        // Any other auth value is refused outright rather than falling back to
	                        // no authentication.
	                        dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "validateURL()", "no auth enablled due to unrecoginized auth type", auth);
	                        return false;
	                    }
	                }
	            }
	        }
	        // After this, _portEndIndex points past any auth segments, at the '/' of the path or
	        // at a '?' request. It is -1 when only host:port (with or without auth) was given,
	        // which connect() and queryMeta() reject and persistModel() and pingHostPort()
	        // require.
	        client._portEndIndex = portEndIndex;
	        return true;
	    }

	    private String connectToURL(String urlString, dfESPclient client, boolean urlLookUp)
	            throws UnknownHostException {
	        String portResponse = null;
	        String url = urlString;
	        // command is the first '?' after the port, so it is either an auth segment or a
	        // request such as ?action= or ?get=.
	        int command = urlString.indexOf("?", client._portIndex);
	        // A host:port URL (ping, persist) has no path: auth segments go in front of its request.
	        if (client._portEndIndex == -1) {
	            client._portEndIndex = command;
	        }
	        if( command != -1 &&
	                url.length() > command + "?grant_type=".length() &&
	                url.substring(command, command + "?grant_type=".length()).equalsIgnoreCase("?grant_type=") ){
	            int project = url.indexOf("/", command+1);
	            if( project != -1 ){ //grant_type?....../project ? remove it, the oauth token is added below
	                url = url.substring(0, command) + url.substring(project);
	            }
	            else{
	                dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "connectToURL()", urlString, "project");
	                if (client._userCallbacks != null) {
	                    client._userCallbacks.dfESPpubsubErrorCB_func(
	                            clientFailures.pubsubFail_APIFAIL,
	                            clientFailureCodes.pubsubCode_INVALIDURL,
	                            client._userContext);
	                }
	                return null;
	            }
	        }

	        //add the kerberos service name to the url
	        if (client._kerberosServicename != null && !client._kerberosServicename.isEmpty()) {
	            boolean alreadyIn = true;
	            if( command==-1 || url.length() <= command + "?kerberos_servicename=".length() ||
	                    !url.substring(command, command + "?kerberos_servicename=".length()).equalsIgnoreCase("?kerberos_servicename=") )
	                alreadyIn = false;

	            if( !alreadyIn ){
	                url = url.substring(0, client._portEndIndex) +
	                        "?kerberos_servicename=" + client._kerberosServicename + url.substring(client._portEndIndex);
	            }
	        }

	        //save the sasLogin username
	        if (client._password != null && !client._password.isEmpty()) {

	            boolean alreadyIn = true;
	            if( command==-1 || url.length() <= command + "?username=".length() ||
	                    !url.substring(command, command + "?username=".length()).equalsIgnoreCase("?username=") )
	                alreadyIn = false;        
	            if( !alreadyIn ){
	                String withUsername = url.substring(0, client._portEndIndex) + "?username=";

	                if( security == null || security.getSecurity() == null ||
	                        security.getSecurity().getSaslogon() == null ||
	                        security.getSecurity().getSaslogon().getClient() == null )
	                {
	                    dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "connectToURL()", "unable to add SASLogon username", "secuirty property file malformed");
	                    if (client._userCallbacks != null) {
	                        client._userCallbacks.dfESPpubsubErrorCB_func(
	                                clientFailures.pubsubFail_APIFAIL,
	                                clientFailureCodes.pubsubCode_INVALIDURL,
	                                client._userContext);
	                    }
	                    return null;
	                }

	                url = withUsername + security.getSecurity().getSaslogon().getClient().getUsername() +
	                        url.substring(client._portEndIndex);
	            }
	        }
	        // Publisher and subscriber URLs need /project/cq. The port is asked for at the cq
	        // level; for example, ".../p/cq/w" queries ".../p/cq?get=port". This lookup runs
	        // before the token is inserted below, and queryMeta()'s own connectToURL() adds the
	        // handler-wide token to its query URL.
	        if (urlLookUp) {
	            int endControl = url.indexOf("/", client._portIndex);
	            if( endControl == -1 ){
	                dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "connectToURL()", url, "project");
	                if (client._userCallbacks != null) {
	                    client._userCallbacks.dfESPpubsubErrorCB_func(
	                            clientFailures.pubsubFail_APIFAIL,
	                            clientFailureCodes.pubsubCode_INVALIDURL,
	                            client._userContext);
	                }
	                return null;
	            }
	            endControl = url.indexOf("/", endControl+1);
	            if( endControl == -1 ){
	                dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "connectToURL()", url, "continuous query");
	                if (client._userCallbacks != null) {
	                    client._userCallbacks.dfESPpubsubErrorCB_func(
	                            clientFailures.pubsubFail_APIFAIL,
	                            clientFailureCodes.pubsubCode_INVALIDURL,
	                            client._userContext);
	                }
	                return null;
	            }
	            String queryURL = url.substring(0, endControl) + "?get=port";

	            ArrayList<String> queryReply = queryMeta(queryURL);
	            if (queryReply == null) {
	                dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "connectToURL()", queryURL, "query");
	                if (client._userCallbacks != null) {
	                    client._userCallbacks.dfESPpubsubErrorCB_func(
	                            clientFailures.pubsubFail_APIFAIL,
	                            clientFailureCodes.pubsubCode_INVALIDURL,
	                            client._userContext);
	                }
	                return null;
	            }
	            // The first reply string is the port number that replaces the URL's port further
	            // down.
	            portResponse = queryReply.get(0);
	        }
	        //depending on auth
	        //if we have oauth, add oauth_token=token parameter
	        if (oauthToken != null) {
	            int possible_url_auth = url.indexOf("?", client._portIndex);
	            int projectIndex = url.indexOf("/", client._portIndex);
	            if (projectIndex == -1 || possible_url_auth == -1) {
	                possible_url_auth = (projectIndex == -1) ? possible_url_auth : projectIndex;
	            } else {
	                possible_url_auth = (projectIndex > possible_url_auth) ? possible_url_auth : projectIndex;
	            }
	            String firstHalf = url.substring(0, possible_url_auth);
	            String oauth_query = "?oauth_token=";
	            String secondHalf = url.substring(possible_url_auth);
	            url = firstHalf.concat(oauth_query).concat(oauthToken).concat(secondHalf);

	            if (client._portEndIndex != -1) {
	                client._portEndIndex = client._portEndIndex + oauth_query.length() + oauthToken.length();
	            }
	        } else if (client._password != null) {
	            //this can be with our without username provided in URL
	            //look for username then append password

	            int projectIndex = url.indexOf("/", url.indexOf("?username=")+"?username=".length());
	            int possible_url_auth = url.indexOf("?", url.indexOf("?username=")+"?username=".length());
	            if (projectIndex == -1 || possible_url_auth == -1) {
	                possible_url_auth = (projectIndex == -1) ? possible_url_auth : projectIndex;
	            } else {
	                possible_url_auth = (projectIndex > possible_url_auth) ? possible_url_auth : projectIndex;
	            }
	            String firstHalf = url.substring(0, possible_url_auth);
	            String password_query = "?password=";
	            String secondHalf = url.substring(possible_url_auth);
	            url = firstHalf.concat(password_query).concat(client._password).concat(secondHalf);

	            if (client._portEndIndex != -1) {
	                client._portEndIndex = possible_url_auth + password_query.length() + client._password.length();
	            }

	        }
	        else {
	            String pwd = "?password=";
	            int index = url.indexOf(pwd);
	            if( index != -1 && url.charAt(index + pwd.length()) != '\"' ){
	                int projectIndex = url.indexOf("/", index+pwd.length());
	                int possible_url_auth = url.indexOf("?", index+pwd.length());
	                if (projectIndex == -1 || possible_url_auth == -1) {
	                    possible_url_auth = (projectIndex == -1) ? possible_url_auth : projectIndex;
	                } else {
	                    possible_url_auth = (projectIndex > possible_url_auth) ? possible_url_auth : projectIndex;
	                }

	                String password = url.substring(index+pwd.length(), possible_url_auth);
	                url = url.substring(0, index+pwd.length()) + "\"" + password + "\"" + url.substring(possible_url_auth);

	                if (client._portEndIndex != -1)
	                    client._portEndIndex +=2;

	            }
	        }


	        if (urlLookUp) {
	            int endControl = url.indexOf("/", client._portIndex+1);
	            int endQuery = url.indexOf("?", client._portIndex+1);
	            if( endQuery != -1 && endQuery < endControl )
	                endControl = endQuery;

	            url = url.substring(0, client._portIndex) + portResponse + url.substring(endControl);
	            client._port = Integer.parseInt(portResponse);
	        }

	        try {
	            //check security property file and see what security it requires.
	            if (security != null && security.getSecurity() != null && security.getSecurity().getPubsub_ssl_enabled() != null && security.getSecurity().getPubsub_ssl_enabled().equalsIgnoreCase("true")) {
	                if (!getSslSocket(client, client._host, client._port)) {
	                    return null;
	                }
	                // set up the client TCP vars.
	                client._clientTcpSocket = client._clientSslSocket;
	                client._socketDataOut = new DataOutputStream(client._clientSslSocket.getOutputStream());
	                client._socketDataIn = new DataInputStream(client._clientSslSocket.getInputStream());

	            } else {

	                client._clientTcpSocket = new Socket(client._host, client._port);
	                client._socketDataOut = new DataOutputStream(client._clientTcpSocket.getOutputStream());
	                client._socketDataIn = new DataInputStream(client._clientTcpSocket.getInputStream());
	            }

	            // Handle the client handshake, reading back the server's start-of-day
	            // information.
	            client._needByteSwap = client.doClientHandshake(client._socketDataIn, client._socketDataOut);

	        } catch (Exception e) {

	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "connectToURL()", "trying to connect to address " +
	                    client._host + ":" + client._port, e.getMessage());
	            if (client._userCallbacks != null) {
	                client._userCallbacks.dfESPpubsubErrorCB_func(
	                        clientFailures.pubsubFail_APIFAIL,
	                        clientFailureCodes.pubsubCode_CONNECTFAILED,
	                        client._userContext);
	            }
	            return null;
	        }

	        try {
	            // The packed library version is the first int after the handshake, written before
	            // the caller sends its request string.
	            client._socketDataOut.writeInt(libraryVersion);
	            client._socketDataOut.flush();
	        } catch (IOException e) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "connectToURL()", "trying to write ESP version", e.getMessage());
	            if (client._userCallbacks != null) {
	                client._userCallbacks.dfESPpubsubErrorCB_func(
	                        clientFailures.pubsubFail_APIFAIL,
	                        clientFailureCodes.pubsubCode_WRITEFAILED,
	                        client._userContext);

	            }
	            return null;
	        }

	        // Returns the rewritten URL (auth inserted, grant segment removed, port possibly
	        // replaced). Admin callers send it as their request, and connect() stores it as
	        // _ephemeralServerURL.
	        return url;
	    }

	    /**
	     * Block till _enqueueWorkQueue and _dequeueWorkQueue are both empty
	     * (subscriber), or till the GD ID map is empty (publisher).
	     * <B>Note: There is no timout value here</B> If one of the queues
	     * never empties this method will not return!!!
	     */
	    private void pubsubBlockForQueues(dfESPclient client) {
	        // Polls without any timeout. It returns only once the queues or the ID map are empty,
	        // or at once if a publisher's end-of-stream cannot be sent.
	        boolean looping;

	        if (client._publisher){

	            // A publisher first signals end of stream. If that fails there is nothing left to
	            // wait for, so the method returns without checking the map.
	            if (!client.doPubEndOfStream()) {
	                return;
	            }

	            // The lock is released around each 100 ms sleep, so other threads can remove
	            // acknowledged IDs while this loop waits for the map to drain. An interrupt only
	            // ends that sleep early.
	            client._GDpub_IDMapLock.lock();
	            if (client._GDpub_IDMap != null) {
	                while (!client._GDpub_IDMap.isEmpty()) {
	                    client._GDpub_IDMapLock.unlock();
	                    try {
	                        Thread.sleep(100);
	                    } catch (InterruptedException e) {
	                    }
	                    client._GDpub_IDMapLock.lock();
	                }
	            }
	            client._GDpub_IDMapLock.unlock();
	        } else {
	            //is subscriber, check subscribe queue
	            looping = true;
	            // A subscriber is finished only when both work queues are empty in the same check
	            // under _queueLock. Otherwise it sleeps 100 ms and checks again.
	            while (looping) {
	                client._queueLock.lock();
	                looping = false;
	                if ((client._enqueueWorkQueue.size() > 0) || (client._dequeueWorkQueue.size() > 0)) {
	                    looping = true;
	                }
	                client._queueLock.unlock();
	                if (looping == true) {
	                    try {
	                        Thread.sleep(100);
	                    } catch (InterruptedException e) {
	                        dfESPlibrary.logMessage(dfESPmessages.PubSub_0041, "pubsubBlockForQueues()", e.getMessage());
	                    }
	                }
	            }
	        }

	    }
	    public boolean disconnect(dfESPclient client, boolean waitForQueueProcessing)
	    {
	        // Clients built by start() always carry non-null callbacks, so the callback is invoked
	        // without a null check.
	        if (_initialized == false){
	            System.err.println("disconnect(): ESP client library is not initialized");
	            if (client != null){
	                client._userCallbacks.dfESPpubsubErrorCB_func(
	                        clientFailures.pubsubFail_APIFAIL,
	                        clientFailureCodes.pubsubCode_NOTINITIALIZED,
	                        client._userContext);
	            }
	            return false;
	        }

	        if (client == null) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "disconnect()", "client");
	            return false;
	        }

	        // The looked-up password is dropped before the _started check, so even a refused call
	        // clears it.
	        client._password = null;

	        if (client._started == false) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0055, "disconnect()");
	            return false;
	        }

	        // Once set, publisherInject() silently drops new blocks. It is set before the optional
	        // wait so that the queues can actually drain.
	        client._stopEnqueueing = true;
	        if (waitForQueueProcessing == true){
	            pubsubBlockForQueues(client);
	        }

	        // Shutdown the client TCP. A client whose connect() failed before the socket was made
	        // has none, and shutdown() must still stop it.
	        if (client._clientTcpSocket != null && client._clientTcpSocket.isConnected() == true){
	            try {
	                client._clientTcpSocket.close();
	            } catch (IOException e) {
	                dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "disconnect()", "trying to close client socket", e.getMessage());
	            }
	        }
	        // Stop the dequeue thread.
	        client.stopDequeueThread();
	        // Guaranteed-delivery teardown: the monitor timer, the listen socket, any accepted
	        // subscriber sockets, the subscriber count, outstanding IDs, and the sockets to each
	        // publisher.
	        if (client.isGD()){

	            // Stop the GD sub timer thread.
	            client.stopGDMonitorTimer();

	            // Close the GD server's "listen" socket.
	            if (client._GDpub_listenSocket != null && client._GDpub_listenSocket.isClosed() == false){
	                try {
	                    client._GDpub_listenSocket.close();
	                } catch (IOException e) {
	                    dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "disconnect()", "trying to close GD server socket", e.getMessage());
	                }
	                client._GDpub_listenSocket = null;
	            }

	            // client._GDpub connection sockets should already be closed, but just to be sure...
	            client._GDpub_connLock.lock();
	            // Connections are closed but left in the list, under _GDpub_connLock.
	            if (client._GDpub_connections.isEmpty() == false) {
	                for (Socket clientSocket : client._GDpub_connections) {
	                    try {
	                        clientSocket.close();
	                    } catch (IOException e) {
	                        dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "disconnect()", "trying to close GD pub client socket", e.getMessage());
	                    }
	                }
	            }
	            client._GDpub_connLock.unlock();
	            client._GDpub_numSubsConnected = 0;
	            client._GDpub_IDMapLock.lock();
	            if (client._GDpub_IDMap != null){
	                client._GDpub_IDMap.clear();
	            }
	            client._GDpub_IDMapLock.unlock();

	            // Shutdown the GD subscriber's sockets.
	            client._GDsub_pubMapLock.lock();
	            // Each publisher entry keeps its place in the map with its socket nulled and its
	            // elapsed time and retry counters zeroed. stop() clears the map itself afterwards.
	            if (client._GDsub_pubMap != null) {
	                Enumeration e = client._GDsub_pubMap.keys();
	                while (e.hasMoreElements()) {
	                    long key = (Long) e.nextElement();
	                    dfESPGDsub_pubInfo info = client._GDsub_pubMap.get(key);
	                    if (info._pubSocket != null && info._pubSocket.isConnected() == true) {
	                        try {
	                            info._pubSocket.close();
	                        } catch (IOException ex) {
	                            dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "disconnect()", "trying to close GD sub client socket", ex.getMessage());
	                        }
	                        info._pubSocket = null;
	                        info._secsElapsed = 0;
	                        info._retries = 0;
	                    }
	                }
	            }
	            client._GDsub_pubMapLock.unlock();
	        }
	        // Close failures are only logged, so a started client always reports success here.
	        return true;
	    }

	    public boolean connect(dfESPclient client) throws SocketException, UnknownHostException {
	        if (_initialized == false){
	            System.err.println("connect(): ESP client library is not initialized");
	            if (client != null){
	                client._userCallbacks.dfESPpubsubErrorCB_func(
	                        clientFailures.pubsubFail_APIFAIL,
	                        clientFailureCodes.pubsubCode_NOTINITIALIZED,
	                        client._userContext);
	            }
	            return false;
	        }

	        if (client == null) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "connect()", "client");
	            return false;
	        }

	        if (client._started == false) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0055, "connect()");
	            return false;
	        }
	        //parse
	        if( !validateURL(client._serverURL, client) )
	            return false;

	        // A publisher or subscriber URL must name a path. Host and port alone, even with auth,
	        // are refused.
	        if( client._portEndIndex == -1 ){
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "connect()", client._serverURL, "project");
	            return false;
	        }
	        // A publisher may carry no ?extension after the path. A subscriber may carry up to
	        // three '?' extensions: the first must hold ?snapshot=true or ?snapshot=false, the
	        // second ?collapse or ?rmretdel, and the third ?rmretdel. Each token is searched for
	        // at or after its '?', not only exactly there. For example,
	        // "/p/cq/w?snapshot=true?collapse=false?rmretdel=true" passes.
	        int possible_extension = client._serverURL.indexOf("?", client._portEndIndex);
	        if( possible_extension != -1 ){
	            if( client._publisher ){ //publisher can't have ?<token> extensions
	                dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "connect()", client._serverURL, "extension");
	                return false;
	            }
	            else{
	                int snapshot = client._serverURL.indexOf("?snapshot=true", possible_extension);
	                int no_snapshot = client._serverURL.indexOf("?snapshot=false", possible_extension);
	                if( snapshot == -1 && no_snapshot == -1){
	                    dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "connect()", client._serverURL, "extension");
	                    return false;
	                }
	                possible_extension = client._serverURL.indexOf("?", possible_extension+1);
	                if( possible_extension != -1 ){
	                    int collapse_true = client._serverURL.indexOf("?collapse=true", possible_extension);
	                    int collapse_false = client._serverURL.indexOf("?collapse=false", possible_extension);
	                    int rmretdel_true = client._serverURL.indexOf("?rmretdel=true", possible_extension);
	                    int rmretdel_false = client._serverURL.indexOf("?rmretdel=false", possible_extension);
	                    if( collapse_true == -1 && collapse_false == -1 && rmretdel_true == -1 && rmretdel_false == -1 ){
	                        dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "connect()", client._serverURL, "extension");
	                        return false;
	                    }
	                    possible_extension = client._serverURL.indexOf("?", possible_extension+1);
	                    if( possible_extension != -1 ){
	                        int rmretdel_true_delete = client._serverURL.indexOf("?rmretdel=true", possible_extension);
	                        int rmretdel_false_delete = client._serverURL.indexOf("?rmretdel=false", possible_extension);
	                        if( rmretdel_true_delete == -1 && rmretdel_false_delete == -1 ){
	                            dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "connect()", client._serverURL, "extension");
	                            return false;
	                        }
	                    }
	                }
	            }
	        }
	        // _portEndIndex must land on the '/' that begins the project, and a second '/' must
	        // follow it for the continuous query.
	        if( client._serverURL.charAt(client._portEndIndex) != '/' ){
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "connect()", client._serverURL, "project");
	            return false;
	        }
	        else if( client._serverURL.indexOf("/", client._portEndIndex + 1) == -1 ){
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "connect()", client._serverURL, "continuous query");
	            return false;
	        }

	        // The rewritten URL is kept apart from _serverURL, so the original URL the caller
	        // passed stays unchanged on the client.
	        client._ephemeralServerURL =client._serverURL;
	        client._ephemeralServerURL = connectToURL(client._ephemeralServerURL, client, true);
	        if (client._ephemeralServerURL == null) {
	            return false;
	        }

	        // These options are set only after connectToURL() has created the socket. Nagle is
	        // disabled, and the send and receive buffers are set to 1048576 bytes (1024*1024).
	        client._clientTcpSocket.setTcpNoDelay(true);
	        client._clientTcpSocket.setSendBufferSize(1048576);
	        client._clientTcpSocket.setReceiveBufferSize(1048576);

	        if (!client.startClient()){
	            // A failed start tears the connection down without waiting for queues. The client
	            // stays in _clientList and stays started, so stop() can still be called on it.
	            disconnect(client, false);
	            return false;
	        }

	        return true;
	    }

	    @Override
	    public boolean stop(dfESPclient client, boolean waitForQueueProcessing)
	    {
	        if (_initialized == false){
	            System.err.println("stop(): ESP client library is not initialized");
	            if (client != null){
	                client._userCallbacks.dfESPpubsubErrorCB_func(
	                        clientFailures.pubsubFail_APIFAIL,
	                        clientFailureCodes.pubsubCode_NOTINITIALIZED,
	                        client._userContext);
	            }
	            return false;
	        }

	        if (client == null) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "stop()", "client");
	            return false;
	        }

	        if (client._started == false) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0055, "stop()");
	            return false;
	        }
	        // If disconnect() refuses, the client is left in the list and still started.
	        boolean disconnectStatus = disconnect(client, waitForQueueProcessing);
	        if(!disconnectStatus){
	            return disconnectStatus;
	        }
	        // The publisher map is cleared only here, after disconnect() has closed each entry's
	        // socket.
	        client._GDsub_pubMapLock.lock();
	        if (client._GDsub_pubMap != null){
	            client._GDsub_pubMap.clear();
	        }
	        client._GDsub_pubMapLock.unlock();
	        _clientList.remove(client);
	        // Clearing _started makes a second stop() on the same client return false.
	        client._started = false;
	        return true;
	    }

	    public boolean publisherInject(dfESPclient client, dfESPeventblock eventBlock)
	    {
	        if (_initialized == false){
	            System.err.println("publisherInject(): ESP client library is not initialized");
	            if (client != null){
	                client._userCallbacks.dfESPpubsubErrorCB_func(
	                        clientFailures.pubsubFail_APIFAIL,
	                        clientFailureCodes.pubsubCode_NOTINITIALIZED,
	                        client._userContext);
	            }
	            return false;
	        }

	        if (client == null) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "publisherInject()", "client");
	            return false;
	        }

	        if (client._started == false) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0055, "publisherInject()");
	            return false;
	        }

	        if (eventBlock == null) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "publisherInject()", "event block");
	            client._userCallbacks.dfESPpubsubErrorCB_func(
	                    clientFailures.pubsubFail_APIFAIL,
	                    clientFailureCodes.pubsubCode_INVALIDPARAMETER,
	                    client._userContext);
	            return false;
	        }

	        if (client._publisher == false) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0023, "publisherInject()");
	            client._userCallbacks.dfESPpubsubErrorCB_func(
	                    clientFailures.pubsubFail_APIFAIL,
	                    clientFailureCodes.pubsubCode_CLIENTNOTPUBLISHER,
	                    client._userContext);
	            return false;
	        }

	        // The socket exists only after connect(), so injection must follow a successful
	        // connect.
	        if (client._clientTcpSocket.isClosed()) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0022, "publisherInject()");
	            client._userCallbacks.dfESPpubsubErrorCB_func(
	                    clientFailures.pubsubFail_APIFAIL,
	                    clientFailureCodes.pubsubCode_CLIENTNOTCONNECTED,
	                    client._userContext);
	            return false;
	        }

	        //Client shutting down - throw it away.
	        if (client._stopEnqueueing) {
	            // Returning true keeps the caller from treating blocks dropped during shutdown as
	            // errors.
	            return true;
	        }
	        if (client.isGD() == true) {
	            // Too few subscribers are only logged; the block is still queued.
	            if (client._GDpub_subsReady == false) {
	                dfESPlibrary.logMessage(dfESPmessages.PubSub_0049, "publisherInject()",
	                        client._GDpub_numSubsRequired, client._GDpub_numSubsConnected);
	            }
	            eventBlock.setOrigSystem(((client._GDpub_localHost.getAddress()[0] & 0xff) << 24) |
	                    ((client._GDpub_localHost.getAddress()[1] & 0xff) << 16) |
	                    ((client._GDpub_localHost.getAddress()[2] & 0xff) << 8) |
	                    (client._GDpub_localHost.getAddress()[3] & 0xff));
	            eventBlock.setOrigPort(client._GDpub_localPort);
	            // Each message ID may be outstanding only once. A repeat is refused with
	            // GDDUPLICATEID, and pubsubBlockForQueues() waits for this map to drain.
	            long ebID = eventBlock.getMessageID();
	            client._GDpub_IDMapLock.lock();
	            if (client._GDpub_IDMap == null) {
	                client._GDpub_IDMapLock.unlock();
	                dfESPlibrary.logMessage(dfESPmessages.PubSub_0053, "publisherInject()");
	                client._userCallbacks.dfESPpubsubErrorCB_func(
	                        clientFailures.pubsubFail_APIFAIL,
	                        clientFailureCodes.pubsubCode_GDNOIDMAP,
	                        client._userContext);
	                return false;
	            }
	            dfESPGDpub_IDInfo info = client._GDpub_IDMap.get(ebID);
	            if (info != null) {
	                client._GDpub_IDMapLock.unlock();
	                dfESPlibrary.logMessage(dfESPmessages.PubSub_0048, "publisherInject()", ebID);
	                client._userCallbacks.dfESPpubsubErrorCB_func(
	                        clientFailures.pubsubFail_APIFAIL,
	                        clientFailureCodes.pubsubCode_GDDUPLICATEID,
	                        client._userContext);
	                return false;
	            }
	            info = new dfESPGDpub_IDInfo();
	            client._GDpub_IDMap.put(ebID, info);
	            client._GDpub_IDMapLock.unlock();
	        }
	        // Snapshot types are rewritten to normal on the caller's own block before it is
	        // copied.
	        eventblock.EventBlockType type = eventBlock.getType();
	        if ((type == eventblock.EventBlockType.ebt_SNAPSHOT) ||
	                (type == eventblock.EventBlockType.ebt_SNAPSHOT_LAST)) {
	            eventBlock.setType(eventblock.EventBlockType.ebt_NORMAL);
	        }
	        //Defensive copy the input event block.
	        dfESPeventblock ebCopy = eventBlock.copy();
	        if (ebCopy != null) {
	            client.enqueueEventBlock(ebCopy);
	                pubNumEvents += ebCopy.getSize();
	            return true;
	        }
	        return false;
	    }


	    public void wait(dfESPclient client){
	        // Unlike disconnect(), this only blocks until the queues drain. It neither stops
	        // enqueueing nor checks initialization.
	        if (client == null) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "wait()", "client");
	            return;
	        }

	        if (client._started == false) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0055, "wait()");
	            return;
	        }

	        pubsubBlockForQueues(client);
	    }


	    /** Get the model based on a source URL.
	     *
	     * @param sourceURL full or partial source URL. A full URL would look like:
	     * <pre>{@code
	     * dfESP://hostname:port/projectName/contQueryName<?optional token query string>
	     * }</pre>
	     * A URL with only hostname:port returns the entire model.<br>
	     *
	     * @return A list of strings in the form <b>projName/contQueryName/windowName</b>, followed by the
	     * window's edges if it has any. <b>null</b> is returned if nothing was found or the query failed.
	     *
	     */
	    @Override
	    public ArrayList<String> getModel(String sourceURL) throws UnknownHostException {
	        String onlyProject = null;
	        String onlyQuery = null;

	        if (_initialized == false){
	            System.err.println("getModel(): ESP client library is not initialized");
	            return null;
	        }
	        // A scratch client with no URL and no callbacks exists only to hold the fields
	        // validateURL() parses, and the URL is passed in separately.
	        dfESPclient client = new dfESPclient(null, null, false, 0);

	        if (!validateURL(sourceURL, client)) {
	            return null;
	        }
	        String hostport = sourceURL;

	        //this means we have something more after hostport/
	        if (client._portEndIndex != -1) {
	            hostport = sourceURL.substring(0, client._portEndIndex);
	            int projEndIndex= sourceURL.indexOf("/",client._portEndIndex+1);
	            if (projEndIndex != -1){
	                onlyProject = sourceURL.substring(client._portEndIndex+1, projEndIndex);
	                onlyQuery = sourceURL.substring(projEndIndex+1);
	            }
	            else {
	                onlyProject = sourceURL.substring(client._portEndIndex+1);
	            }
	        }

	        ArrayList<String> models = new ArrayList<String>();

	        // Walks projects, then queries, then windows, then edges. Each level is a separate
	        // queryMeta() call with its own connection, and the filters match case-insensitively.
	        ArrayList<String> projectResponse = queryMeta(hostport.concat("?get=projects"));
	        if (projectResponse != null){
	            for(int projectIndex = 0; projectIndex < projectResponse.size(); projectIndex++)
	            {
	                if(onlyProject == null || onlyProject.equalsIgnoreCase(projectResponse.get(projectIndex)))
	                {
	                    ArrayList<String> queryResponse = queryMeta(hostport + "/" + projectResponse.get(projectIndex) + "?get=queries");
	                    if (queryResponse != null){
	                        for(int queryIndex = 0; queryIndex < queryResponse.size(); queryIndex++)
	                        {
	                            if (onlyQuery == null || onlyQuery.equalsIgnoreCase(queryResponse.get(queryIndex)))
	                            {
	                                ArrayList<String> sourceWindowResponse = queryMeta(hostport + "/" + projectResponse.get(projectIndex) + "/" + queryResponse.get(queryIndex) + "?get=windows");
	                                if (sourceWindowResponse != null){
	                                    for (int sourceWindowIndex = 0; sourceWindowIndex < sourceWindowResponse.size(); sourceWindowIndex++)
	                                    {
	                                        String modelString = projectResponse.get(projectIndex) + "/" + queryResponse.get(queryIndex) + "/" + sourceWindowResponse.get(sourceWindowIndex);
	                                        ArrayList<String> sourceWindowTopo = queryMeta(hostport + "/" + modelString + "?get=edges");
	                                        if( sourceWindowTopo != null ){
	                                            // Edges are appended in the form "p/cq/w: e1, e2". A
	                                            // window with no edges appears as "p/cq/w".
	                                            for( int j=0; j < sourceWindowTopo.size(); j++)
	                                                modelString = modelString + ((j==0) ? ": " : ", ") + sourceWindowTopo.get(j);
	                                        }
	                                        models.add(modelString);
	                                    }
	                                }
	                            }
	                        }
	                    }
	                }
	            }
	        }
	        // An empty result is returned as null, the same as a failed query.
	        if( models.isEmpty() )
	            models = null;
	        return models;
	    }

	    /**
	     * Read the return code of an action and close the socket.
	     * @return true if rc is 1
	     */
	    private boolean processRC(dfESPclient client, String action){
	        int replySize = 0 ;

	        // For Kerberos, the security exchange runs first. A negative result skips the read and
	        // is treated as a server error code.
	        if (client._kerberosServicename != null)
	        {
	            replySize = client.krb5Execute();
	        }

	        if (replySize >= 0) {
	            try {
	                // The reply is a single int, reversed if the handshake found the opposite byte
	                // order.
	                replySize = client._socketDataIn.readInt();
	            } catch (IOException e) {
	                dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "processRC()", "trying to read return code",
	                        e.getMessage());
	                return false;
	            }
	            if (client._needByteSwap) {
	                replySize = Integer.reverseBytes(replySize);
	            }
	        }

	        // The connection is single-use: it is closed once the return code has been read.
	        if (client._clientTcpSocket.isConnected()) {
	            try {
	                client._clientTcpSocket.close();
	            } catch (IOException e) {
	                dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "processRC()", "trying to close socket", e.getMessage());
	            }
	        }

	        if (replySize < 0) {
	            client.logServerError(replySize, action);
	        }

	        // Only a return code of exactly 1 counts as success. Zero and positive values other
	        // than 1 give false without a log entry.
	        if(replySize == 1)
	            return true;

	        return false;
	    }

	    /** Persist a model.
	     *
	     * @param hostport  &lt;hostname:port&gt;
	     * @param path workspace to persist to
	     * @return true if persist worked, false if it failed.
	     * @throws UnknownHostException 
	     */
	    public boolean persistModel(String hostport, String path) throws UnknownHostException {
	        if (_initialized == false){
	            System.err.println("persistModel(): ESP client library is not initialized");
	            return false;
	        }

	        dfESPclient client = new dfESPclient(null, null, false, 0);
	        if( !validateURL(hostport, client) )
	            return false;

	        // Persist targets the whole server, so any project path or '?' after the port is
	        // refused.
	        if( client._portEndIndex != -1 ){
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "persistModel()", hostport, "hostport");
	            return false;
	        }

	        String action = hostport.concat("?action=persist path="+path);
	        String ephemAction;
	        // No port lookup is made. Auth segments are inserted in front of ?action because
	        // connectToURL() moves _portEndIndex to that '?'.
	        if ((ephemAction = connectToURL(action, client, false)) == null) {
	            return false;
	        }

	        // The request is framed as an int byte count followed by the bytes, encoded in the
	        // platform default charset.
	        byte actionBytes[] = ephemAction.getBytes();
	        try {
	            client._socketDataOut.writeInt(actionBytes.length);
	            client._socketDataOut.write(actionBytes, 0, actionBytes.length);
	            client._socketDataOut.flush();
	        } catch (IOException e) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "persistModel()", "trying to write action",
	                    e.getMessage());
	            return false;
	        }

	        return processRC(client, ephemAction);

	    }
	    /** Quiesce a project.
	     *
	     * @param sourceURL full or partial source URL. A full URL would look like:
	     * <pre>{@code
	     * dfESP://hostname:port/projectName?<optional token query string>
	     * }</pre>
	     * @param client publisher client to end its stream first, may be null
	     * @return true if quiesce worked, false if it failed.
	     * @throws UnknownHostException 
	     */
	    @Override
	    public boolean quiesceProject(String sourceURL, dfESPclient client) throws UnknownHostException {
	        if (_initialized == false){
	            System.err.println("quiesceProject(): ESP client library is not initialized");
	            return false;
	        }

	        // A publisher handed in has its stream ended first, and failing to do so aborts the
	        // quiesce.
	        if(client != null && client._publisher == true){
	            if(!client.doPubEndOfStream()){
	                return false;
	            }
	        }

	        // A separate scratch client does the request, so the publisher's own connection is not
	        // reused.
	        dfESPclient client1 = new dfESPclient(null, null, false, 0);
	        if( !validateURL(sourceURL, client1) )
	            return false;

	        if( client1._portEndIndex == -1 ){
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "quiesceProject()", client1._serverURL, "project");
	            return false;
	        }
	        // Unlike persist and ping, quiesce needs a /project path right after the port or auth
	        // segments.
	        if( sourceURL.charAt(client1._portEndIndex) != '/' ){
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "quiesceProject()", client1._serverURL, "project");
	            return false;
	        }

	        String action = sourceURL.concat("?action=quiesce");
	        String ephemAction;
	        if ((ephemAction = connectToURL(action, client1, false)) == null) {
	            return false;
	        }

	        byte actionBytes[] = ephemAction.getBytes();
	        try {
	            client1._socketDataOut.writeInt(actionBytes.length);
	            client1._socketDataOut.write(actionBytes, 0, actionBytes.length);
	            client1._socketDataOut.flush();
	        } catch (IOException e) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "quiesceProject()", "trying to write action",
	                    e.getMessage());
	            return false;
	        }

	        return processRC(client1, ephemAction);
	    }

	    /** Set subscriber max queue size.
	     *
	     * @param sourceURL full or partial source URL. A full URL would look like:
	     * <pre>{@code
	     * dfESP://hostname:port/projectName/contQueryName/sourceWindowName<?optional token query string>
	     * }</pre>
	     * or
	     * <pre>{@code
	     * dfESP://hostname:port?authtoken=<auth tokens>
	     * }</pre>
	     * @param size queue size
	     * @param block block on full queue if true
	     * @return true if setting the queue size worked, false if it failed.
	     * @throws UnknownHostException 
	     */
	    public boolean subscriberMaxQueueSize(String sourceURL, int size, boolean block)
	            throws UnknownHostException {
	        if (_initialized == false){
	            System.err.println("subscriberMaxQueueSize(): ESP client library is not initialized");
	            return false;
	        }

	        dfESPclient client = new dfESPclient(null, null, false, 0);
	        // No _portEndIndex check is made, so both the host:port form and the window path form
	        // are accepted.
	        if (!validateURL(sourceURL, client)) {
	            return false;
	        }

	        String action;
	        // For size 500 with block set, the request ends "?action=queuesizeblock=500". Without
	        // block it ends "?action=queuesizedisc=500".
	        if (block) {
	            action = sourceURL.concat("?action=queuesizeblock=");
	        } else {
	            action = sourceURL.concat("?action=queuesizedisc=");
	        }
	        String ephemAction;
	        if ((ephemAction = connectToURL(action.concat(String.valueOf(size)), client, false)) == null) {
	            return false;
	        }

	        byte actionBytes[] = ephemAction.getBytes();
	        try {
	            client._socketDataOut.writeInt(actionBytes.length);
	            client._socketDataOut.write(actionBytes, 0, actionBytes.length);
	            client._socketDataOut.flush();
	        } catch (IOException e) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "subscriberMaxQueueSize()", "trying to write action",
	                    e.getMessage());
	            return false;
	        }

	        return processRC(client, ephemAction);
	    }
	    /** Ping host:port.
	     *
	     * @param hostport &lt;hostname:port&gt;
	     * @return true if ping worked, false if it failed.
	     * @throws UnknownHostException 
	     */

	    public boolean pingHostPort(String hostport) throws UnknownHostException {
	        if (_initialized == false){
	            System.err.println("pingHostPort(): ESP client library is not initialized");
	            return false;
	        }

	        dfESPclient client = new dfESPclient(null, null, false, 0);
	        if( !validateURL(hostport, client) )
	            return false;

	        // A ping must be host:port only; any path makes it fail before connecting.
	        if( client._portEndIndex != -1 ){
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "pingHostPort()", hostport, "hostport");
	            return false;
	        }

	        String hostPortString = hostport.concat("?action=ping");
	        String ephemHostPort;
	        if ((ephemHostPort = connectToURL(hostPortString, client, false)) == null) {
	            return false;
	        }

	        byte hostPortBytes[] = ephemHostPort.getBytes();
	        try {
	            client._socketDataOut.writeInt(hostPortBytes.length);
	            client._socketDataOut.write(hostPortBytes, 0, hostPortBytes.length);
	            client._socketDataOut.flush();
	        } catch (IOException e) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "pingHostPort()", "trying to write action",
	                    e.getMessage());
	            return false;
	        }

	        return processRC(client, ephemHostPort);
	    }

	    @Override
	    public boolean setTokenLocation(String path) throws FileNotFoundException{
	        if (_initialized == false){
	            System.err.println("setTokenLocation(): ESP client library is not initialized");
	            return false;
	        }

	        BufferedReader br = null;
	        // A missing file throws FileNotFoundException straight from here, before any state is
	        // changed.
	        FileInputStream fis = new FileInputStream(path);

	        br = new BufferedReader(new InputStreamReader(fis));
	        try {
	            // Only the first line is read. An empty file leaves oauthToken null while still
	            // setting tokenLocationSet, which makes URL auth segments conflict even though no
	            // token is inserted.
	            oauthToken = br.readLine();
	            tokenLocationSet = true;
	        } catch (IOException e) {
	            oauthToken = null;
	            tokenLocationSet = false;
	            e.printStackTrace();
	        }
	        finally {
	            try {
	                br.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	        // A read failure is reported to the caller as FileNotFoundException, with the token
	        // state cleared.
	        if(!tokenLocationSet){
	            throw new FileNotFoundException();
	        }
	        return true;
	    }

	    /** Set publisher max number of events.
	     *
	     * @param numEvents maximum events
	     * @return true is OK
	     */
	    public boolean setPubMaxEvents(long numEvents) {
	        if (_initialized == false){
	            System.err.println("setPubMaxEvents(): ESP client library is not initialized");
	            return false;
	        }

	        pubMaxEvents = numEvents;
	        return true;
	    }

	    /** Is publisher max event count exceeded?
	     *
	     * @return true if exceeded
	     */
	    public boolean exceededMaxEvents() {
	        // For example, with a limit of 1000, a count of 999 gives false and a count of 1000
	        // gives true.
	        if (pubMaxEvents <= 0)
	        {
	            return false;
	        }
	        if (pubNumEvents < pubMaxEvents)
	        {
	            return false;
	        }
	        return true;
	    }

	    public void setTransportConfigFile(String transportConfigFile)
	            throws dfESPException {

	        // Always logs and throws; this transport takes no configuration file.
	        String msg1 = dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "setTransportConfigFile()", "Invalid API call", "not supported for native transport");
	        throw new dfESPException(msg1);
	    }


	    /**
	     * This method performs a meta-data query. The caller must supply a query string.
	     * 
	     * @param serverURL The query is of the form:<b> dfESP://&lt;hostname&gt;:&lt;port&gt;/&lt;proj name&gt;/&lt;cq name&gt;/&lt;wind name&gt;?get=&lt;query&gt;</b><br>
	     *              Where query (the member of queryKind) can be projects, queries, windows, edges 
	     * @return A list of strings representing the results of the query.<br>
	     *             Or, <b>null</b> if the query failed.
	     * @throws UnknownHostException 
	     */
	    public ArrayList<String> queryMeta(String serverURL) throws UnknownHostException{
	        if (_initialized == false){
	            System.err.println("queryMeta(): ESP client library is not initialized");
	            return null;
	        }

	        dfESPclient client = new dfESPclient(null, null, false, 0);
	        if( !validateURL(serverURL, client) )
	            return null;

	        if( client._portEndIndex == -1 ){
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "connect()", client._serverURL, "project");
	            return null;
	        }
	        // The first '?' at or after _portEndIndex must start "?get=", matched
	        // case-insensitively. For example, ".../p?get=queries" passes.
	        int query = serverURL.indexOf("?", client._portEndIndex);
	        if( query == -1 ){
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "queryMeta()", serverURL, "extension");
	            return null;
	        }
	        String getTerm = serverURL.substring(query, query+"?get=".length());
	        if( !getTerm.equalsIgnoreCase("?get=") ){
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0019, "queryMeta()", serverURL, "extension");
	            return null;
	        }

	        String ephemServerURL;
	        if((ephemServerURL = connectToURL(serverURL, client, false)) == null){
	            return null;
	        }

	        byte serverBytes[] = ephemServerURL.getBytes();
	        try {
	            client._socketDataOut.writeInt(serverBytes.length);
	            client._socketDataOut.write(serverBytes, 0, serverBytes.length);
	            client._socketDataOut.flush();
	        } catch (IOException e) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "queryMeta()", "trying to write query", e.getMessage());
	            return null;
	        }

	        int replySize = 0;
	        // For Kerberos, the security exchange runs after the query is written. A negative
	        // result skips reading replies and is logged as a server error.
	        if (client._kerberosServicename != null) {
	            replySize = client.krb5Execute();
	        }
	        ArrayList<String> strings = new ArrayList<String>();
	        if (replySize >= 0) {

	            // Replies are a run of int lengths, each followed by that many payload bytes. A
	            // length of zero ends the list, and a negative length is a server error code.
	            while (true) {
	                try {
	                    replySize = client._socketDataIn.readInt();
	                } catch (IOException e) {
	                    dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "queryMeta()", "trying to read query reply size",
	                            e.getMessage());
	                    return null;
	                }

	                if (client._needByteSwap) {
	                    replySize = Integer.reverseBytes(replySize);
	                }
	                if (replySize <= 0) {
	                    break;
	                }

	                // Read in the item payload.
	                byte payload[];
	                try {
	                    payload = readPayload(client._socketDataIn, replySize);
	                } catch (IOException e) {
	                    dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "queryMeta()", "trying to read query reply",
	                            e.getMessage());
	                    return null;
	                }

	                // The last byte of each payload is dropped. For example, a length of 6
	                // carrying "proj1" plus one more byte yields "proj1".
	                strings.add(new String(payload, 0, replySize-1));
	            }
	        }

	        if (replySize < 0) {
	            client.logServerError(replySize, ephemServerURL);
	        }
	        // As in processRC(), the connection is closed after the reply has been read.
	        if (client._clientTcpSocket.isConnected()) {
	            try {
	                client._clientTcpSocket.close();
	            } catch (IOException e) {
	                dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "queryMeta()", "trying to close socket", e.getMessage());
	            }
	        }

	        // An empty list is returned as null, so callers cannot tell "nothing found" from a
	        // failed query.
	        if (strings.isEmpty()) {
	            strings = null;
	        }
	        return strings;
	    }

	    /**
	     * DataInputStream.read() may return fewer bytes than asked, so this loops until size bytes
	     * have arrived. For size 20000, the reads take up to 8192, 8192 and 3616 bytes.
	     */
	    private static byte[] readPayload(DataInputStream in, int size) throws IOException {
	        byte[] chunk = new byte[8192];
	        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, chunk.length));
	        int remaining = size;
	        while (remaining > 0) {
	            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
	            if (n < 0) {
	                // A stream that ends mid-item throws EOFException, which queryMeta() logs
	                // before returning null.
	                throw new EOFException();
	            }
	            out.write(chunk, 0, n);
	            remaining -= n;
	        }
	        return out.toByteArray();
	    }

	    public String decodeFailure(clientFailures failure) {
	        String rc = null;

	        // Failure kinds not listed here map to null.
	        switch (failure) {

	            case pubsubFail_APIFAIL:
	                rc = "Client api failed.";
	                break;

	            case pubsubFail_THREADFAIL:
	                rc = "Client thread failed.";
	                break;

	            case pubsubFail_SERVERDISCONNECT:
	                rc = "Server disconnected.";
	                break;

	        }

	        return rc;
	    }

	    public String decodeFailureCode(clientFailureCodes failureCodes) {
	        String rc = null;

	        // Several codes share a message; for example, READFAILED, READEVENTSIZE and READEVENTS
	        // all read "Socket read failed.". Unlisted codes return null.
	        switch (failureCodes) {

	            case pubsubCode_NOERROR:
	                rc = "No error.";
	                break;

	            case pubsubCode_NOTINITIALIZED:
	                rc = "C_dfESPpubsubInit() has not been called.";
	                break;

	            case pubsubCode_INVALIDPARAMETER:
	                rc = "Invalid api function parameter.";
	                break;

	            case pubsubCode_MALLOCFAIL:
	                rc = "Memory allocation failure.";
	                break;

	            case pubsubCode_INVALIDURL:
	                rc = "Invalid URL.";
	                break;

	            case pubsubCode_HOSTNAMERESOLVEFAILED:
	                rc = "Could not resolve host name.";
	                break;

	            case pubsubCode_CONNECTFAILED:
	                rc = "Connect failed.";
	                break;

	            case pubsubCode_CLIENTEVENTSQUEUED:
	                rc = "Client is busy dequeueing event blocks.";
	                break;

	            case pubsubCode_CLIENTCONNECTED:
	                rc = "Client is already connected.";
	                break;

	            case pubsubCode_THREADSTARTFAILED:
	                rc = "Thread invocation failure.";
	                break;

	            case pubsubCode_CLIENTNOTPUBLISHER:
	                rc = "Api function invalid for non-publisher client.";
	                break;

	            case pubsubCode_CLIENTNOTCONNECTED:
	                rc = "Client is not connected.";
	                break;

	            case pubsubCode_WRITEFAILED:
	                rc = "Socket write failed.";
	                break;

	            case pubsubCode_READFAILED:
	                rc = "Socket read failed.";
	                break;

	            case pubsubCode_BADREAD:
	                rc = "Incorrect number of bytes received.";
	                break;

	            case pubsubCode_BADSCHEMA:
	                rc = "Could not create schema.";
	                break;

	            case pubsubCode_READEVENTSIZE:
	                rc = "Socket read failed.";
	                break;

	            case pubsubCode_BADEVENTSIZE:
	                rc = "Incorrect number of bytes received.";
	                break;

	            case pubsubCode_NOEVENT:
	                rc = "Event buffer allocation failed.";
	                break;

	            case pubsubCode_READEVENTS:
	                rc = "Socket read failed.";
	                break;

	            case pubsubCode_BADEVENT:
	                rc = "Incorrect number of bytes received.";
	                break;

	            case pubsubCode_NOESPEVENTBLOCK:
	                rc = "Event block allocation failed.";
	                break;

	            case pubsubCode_WRITEEVENTS:
	                rc = "Socket write failed.";
	                break;

	            case pubsubCode_BADENDIAN:
	                rc = "Could not decode endianness.";
	                break;

	            case pubsubCode_INVALIDFUNCTIONCALL:
	                rc = "Invalid function call.";
	                break;

	            case pubsubCode_LIBRARYFAILED:
	                rc = "ESP library failure.";
	                break;

	            case pubsubCode_GDSERVERFAIL:
	                rc = "Guaranteed delivery publisher server failure.";
	                break;

	            case pubsubCode_GDDUPLICATEID:
	                rc = "Guaranteed delivery duplicate event block ID.";
	                break;

	            case pubsubCode_GDUNKNOWNPUB:
	                rc = "Guaranteed delivery unknown publisher.";
	                break;

	            case pubsubCode_GDNOPUBS:
	                rc = "Guaranteed delivery subscriber has no publishers.";
	                break;

	            case pubsubCode_GDNOIDMAP:
	                rc = "Guaranteed delivery publisher has no ID map.";
	                break;

	            case pubsubCode_GDNOCONFIG:
	                rc = "Guaranteed delivery client could not open config file.";
	                break;

	            case pubsubCode_GDINVALIDCONFIG:
	                rc = "Invalid guaranteed delivery config file.";
	                break;

	            case pubsubCode_GDRETRIESEXHAUSTED:
	                rc = "Guaranteed delivery subscriber has exhausted its connection retries.";
	                break;

	            case pubsubCode_CLIENTNOTSUBSCRIBER:
	                rc = "Api function invalid for non-subscriber client.";
	                break;
	        }

	        return rc;
	    }

	    public dfESPclient GDpublisherStart(String GDserverURL, clientCallbacks userCallbacks, Object userContext, String GDconfigFile)
	            throws java.io.FileNotFoundException {
	        boolean port = false;
	        boolean timeout = false;
	        boolean numSubs = false;

	        // The client is started and listed before the config is read. A bad config returns
	        // null, but the client stays in _clientList.
	        dfESPclient client = start(GDserverURL, userCallbacks, true, userContext);
	        if (client == null) {
	            return null;
	        }

	        // Read the config file.
	        FileInputStream configFile = new FileInputStream(GDconfigFile);
	        BufferedReader configFileStream = new BufferedReader(new InputStreamReader(configFile));
	        // Lines are read only until all three keys have been seen. Unknown lines are skipped,
	        // a repeated key overwrites the earlier value, and a read error or end of file first
	        // means an invalid config. For example, a file with "GDpub_port=5556",
	        // "GDpub_timeout=30" and "GDpub_numSubs=2" passes.
	        while (port == false || timeout == false || numSubs == false) {
	            String line = null;
	            try {
	                line = configFileStream.readLine();
	            }
	            catch (IOException e) {

	            }
	            if (line == null) {
	                dfESPlibrary.logMessage(dfESPmessages.PubSub_0044, "GDpublisherStart()", GDconfigFile);
	                client._userCallbacks.dfESPpubsubErrorCB_func(
	                        clientFailures.pubsubFail_APIFAIL,
	                        clientFailureCodes.pubsubCode_GDINVALIDCONFIG,
	                        client._userContext);
	                try { configFileStream.close(); } catch (IOException ce) { }
	                return null;
	            }
	            String PORTidentifier = "GDpub_port=";
	            String TIMEOUTidentifier = "GDpub_timeout=";
	            String NUMSUBSidentifier = "GDpub_numSubs=";
	            if (line.startsWith(PORTidentifier)) {
	                port = true;
	                client._GDpub_port = Integer.parseInt(line.substring(PORTidentifier.length()));
	                continue;
	            }
	            if (line.startsWith(TIMEOUTidentifier)) {
	                timeout = true;
	                client._GDpub_timeout = Integer.parseInt(line.substring(TIMEOUTidentifier.length()));
	                continue;
	            }
	            if (line.startsWith(NUMSUBSidentifier)) {
	                numSubs = true;
	                client._GDpub_numSubsRequired = Integer.parseInt(line.substring(NUMSUBSidentifier.length()));
	                continue;
	            }
	        }

	        try { configFileStream.close(); } catch (IOException ce) { }
	        // Initialize the event block ID map.
	        client._GDpub_IDMapLock.lock();
	        // publisherInject() refuses GD blocks with GDNOIDMAP unless this map exists, so it is
	        // created before GD is enabled.
	        client._GDpub_IDMap = new Hashtable<Long, dfESPGDpub_IDInfo>();
	        client._GDpub_IDMapLock.unlock();

	        client.enableGD();

	        return client;
	    }

	    public long GDpublisherGetID() {
	        // A fresh Random yields a random 64-bit ID on each call. Uniqueness is not tracked
	        // here; publisherInject() refuses an ID still outstanding.
	        return new Random().nextLong();
	    }

	    public dfESPclient GDsubscriberStart(String GDserverURL, clientCallbacks userCallbacks, Object userContext, String GDconfigFile)
	            throws java.io.FileNotFoundException {
	        boolean pub = false;
	        boolean retryInt = false;
	        boolean maxRetries = false;

	        dfESPclient client = start(GDserverURL, userCallbacks, false, userContext);
	        if (client == null) {
	            return null;
	        }

	        FileInputStream configFile = new FileInputStream(GDconfigFile);
	        BufferedReader configFileStream = new BufferedReader(new InputStreamReader(configFile));
	        // Initialize the publisher map.
	        client._GDsub_pubMapLock.lock();
	        // The map is created before reading, because each GDsub_pub line adds an entry as it
	        // is parsed.
	        client._GDsub_pubMap = new Hashtable<Long, dfESPGDsub_pubInfo>();
	        client._GDsub_pubMapLock.unlock();
	        while (true) {
	            String line = null;
	            try {
	                line = configFileStream.readLine();
	            }
	            catch (IOException e) {
	                break;
	            }
	            if (line == null) {
	                break;
	            }
	            String PUBidentifier = "GDsub_pub=";
	            String RETRYINTidentifier = "GDsub_retryInt=";
	            String MAXRETRIESidentifier = "GDsub_maxRetries=";
	            if (line.startsWith(PUBidentifier)) {
	                pub = true;
	                String pubPort = line.substring(PUBidentifier.length());
	                // The publisher entry is split at its first colon into host and port.
	                int colon = pubPort.indexOf(':');
	                if (colon == -1) {
	                    dfESPlibrary.logMessage(dfESPmessages.PubSub_0043, "GDsubscriberStart()", GDconfigFile);
	                    client._userCallbacks.dfESPpubsubErrorCB_func(
	                            clientFailures.pubsubFail_APIFAIL,
	                            clientFailureCodes.pubsubCode_GDINVALIDCONFIG,
	                            client._userContext);
	                    try { configFileStream.close(); } catch (IOException ce) { }
	                    return null;
	                }
	                String pubHost = pubPort.substring(0, colon);
	                pubPort = pubPort.substring(colon+1);
	                InetAddress addr;
	                try {
	                    addr = InetAddress.getByName(pubHost);
	                } 
	                catch (IOException e) {
	                    // A publisher host that does not resolve is an invalid config entry.
	                    dfESPlibrary.logMessage(dfESPmessages.PubSub_0045, "GDsubscriberStart()", pubHost + ":" + pubPort);
	                    client._userCallbacks.dfESPpubsubErrorCB_func(
	                            clientFailures.pubsubFail_APIFAIL,
	                            clientFailureCodes.pubsubCode_GDINVALIDCONFIG,
	                            client._userContext);
	                    try { configFileStream.close(); } catch (IOException ce) { }
	                    return null;
	                }
	                long key = ((long) (addr.getAddress()[0] & 0xff) << 56) | ((long) (addr.getAddress()[1] & 0xff) << 48) | ((long) (addr.getAddress()[2] & 0xff) << 40) | ((long) (addr.getAddress()[3] & 0xff) << 32) | (Integer.parseInt(pubPort));
	                client._GDsub_pubMapLock.lock();
	                dfESPGDsub_pubInfo info = client._GDsub_pubMap.get(key);
	                // Listing the same publisher twice makes the whole config invalid.
	                if (info != null) {
	                    client._GDsub_pubMapLock.unlock();
	                    dfESPlibrary.logMessage(dfESPmessages.PubSub_0045, "GDsubscriberStart()", pubHost + ":" + pubPort);
	                    client._userCallbacks.dfESPpubsubErrorCB_func(
	                            clientFailures.pubsubFail_APIFAIL,
	                            clientFailureCodes.pubsubCode_GDINVALIDCONFIG,
	                            client._userContext);
	                    try { configFileStream.close(); } catch (IOException ce) { }
	                    return null;
	                }
	                info = new dfESPGDsub_pubInfo(pubHost, pubPort);
	                client._GDsub_pubMap.put(key, info);
	                client._GDsub_pubMapLock.unlock();
	                continue;
	            }
	            if (line.startsWith(RETRYINTidentifier)) {
	                retryInt = true;
	                client._GDsub_retryInt = Integer.parseInt(line.substring(RETRYINTidentifier.length()));
	                continue;
	            }
	            if (line.startsWith(MAXRETRIESidentifier)) {
	                maxRetries = true;
	                client._GDsub_maxRetries = Integer.parseInt(line.substring(MAXRETRIESidentifier.length()));
	                continue;
	            }
	        }
	        try { configFileStream.close(); } catch (IOException ce) { }
	        // All three keys are required; at least one publisher line must be present.
	        if (pub == false || retryInt == false || maxRetries == false) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0044, "GDsubscriberStart()", GDconfigFile);
	            client._userCallbacks.dfESPpubsubErrorCB_func(
	                    clientFailures.pubsubFail_APIFAIL,
	                    clientFailureCodes.pubsubCode_GDINVALIDCONFIG,
	                    client._userContext);
	            return null;
	        }

	        client.enableGD();

	        return client;
	    }

	    public boolean GDsubscriberAck(dfESPclient client, dfESPeventblock eventBlock) {
	        if (_initialized == false){
	            System.err.println("GDsubscriberAck(): ESP client library is not initialized");
	            if (client != null){
	                client._userCallbacks.dfESPpubsubErrorCB_func(
	                        clientFailures.pubsubFail_APIFAIL,
	                        clientFailureCodes.pubsubCode_NOTINITIALIZED,
	                        client._userContext);
	            }
	            return false;
	        }

	        if (client == null) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "GDsubscriberAck()", "client");
	            return false;
	        }

	        if (client._started == false) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0055, "GDsubscriberAck()");
	            return false;
	        }

	        if (eventBlock == null) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "GDsubscriberAck()", "event block");
	            client._userCallbacks.dfESPpubsubErrorCB_func(
	                    clientFailures.pubsubFail_APIFAIL,
	                    clientFailureCodes.pubsubCode_INVALIDPARAMETER,
	                    client._userContext);
	            return false;
	        }

	        // Must be a subscriber connection.
	        if (client._publisher == true) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0023, "GDsubscriberAck()");
	            client._userCallbacks.dfESPpubsubErrorCB_func(
	                    clientFailures.pubsubFail_APIFAIL,
	                    clientFailureCodes.pubsubCode_CLIENTNOTSUBSCRIBER,
	                    client._userContext);
	            return false;
	        }

	        // Ignore snapshot event blocks.
	        eventblock.EventBlockType type = eventBlock.getType();
	        // Snapshot blocks count as acknowledged without anything being sent.
	        if ((type == eventblock.EventBlockType.ebt_SNAPSHOT) ||
	                (type == eventblock.EventBlockType.ebt_SNAPSHOT_LAST)) {
	            return true;
	        }

	        client._GDsub_pubMapLock.lock();
	        if (client._GDsub_pubMap == null) {
	            client._GDsub_pubMapLock.unlock();
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0052, "GDsubscriberAck()");
	            client._userCallbacks.dfESPpubsubErrorCB_func(
	                    clientFailures.pubsubFail_APIFAIL,
	                    clientFailureCodes.pubsubCode_GDNOPUBS,
	                    client._userContext);
	            return false;
	        }
	        // The publisher key is rebuilt from the origin stamped by publisherInject(). The &
	        // 0xFFFFFFFFL stops a high address byte from sign-extending, so 0x0A010203 with port
	        // 5556 gives the same key as in GDsubscriberStart().
	        long pub = (eventBlock.getOrigSystem() & 0xFFFFFFFFL) << 32 | eventBlock.getOrigPort();
	        dfESPGDsub_pubInfo info = client._GDsub_pubMap.get(pub);
	        // A block from a publisher not in the config returns false without an error callback.
	        if (info == null) {
	            client._GDsub_pubMapLock.unlock();
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0051, "GDsubscriberAck()", eventBlock.getOrigSystem(), eventBlock.getOrigPort());
	            return false;
	        }
	        // The map lock is held from the lookup through the write, and each return path
	        // releases it.
	        if (info._pubSocket.isClosed() == true) {
	            client._GDsub_pubMapLock.unlock();
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0022, "GDsubscriberAck()");
	            return false;
	        }
	        long id = eventBlock.getMessageID();
	        try {
	            // The acknowledgement is just the 8-byte message ID written to that publisher's
	            // socket.
	            info._socketOut.writeLong(id);
	            info._socketOut.flush();
	        } 
	        catch (IOException e) {
	            // After a failed write, if the socket reports closed, the entry is reset to no
	            // socket with zeroed elapsed time and retry counters.
	            if (info._pubSocket.isClosed() == true) {
	                try {
	                    info._pubSocket.close();
	                } 
	                catch (IOException ex) {
	                    dfESPlibrary.logMessage(dfESPmessages.PubSub_0008, "GDsubscriberAck()", "trying to close socket", ex.getMessage());
	                }
	                info._pubSocket = null;
	                info._secsElapsed = 0;
	                info._retries = 0;
	            }
	            client._GDsub_pubMapLock.unlock();
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0007, "GDsubscriberAck()", "trying to write event block ID", e.getMessage());
	            client._userCallbacks.dfESPpubsubErrorCB_func(
	                    clientFailures.pubsubFail_APIFAIL,
	                    clientFailureCodes.pubsubCode_WRITEFAILED,
	                    client._userContext);
	            return false;
	        }
	        client._GDsub_pubMapLock.unlock();

	        return true;
	    }

	    public boolean setBufferSize(dfESPclient client, int size) { 
	        // The buffer size can change only before connect() creates the socket.
	        if(client._clientTcpSocket!=null){
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0056, "setBufferSize()");

	            return false;
	        }
	        client.setBufSize(size);
	        return true;
	    }

	    public boolean enablePubSuccessCallback(dfESPclient client) {
	        if (client == null) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0014, "enablePubSuccessCallback()", "client");
	            return false;
	        }

	        // Only publishers get success callbacks. Initialization is not checked.
	        if (client._publisher == false) {
	            dfESPlibrary.logMessage(dfESPmessages.PubSub_0023, "enablePubSuccessCallback()");
	            client._userCallbacks.dfESPpubsubErrorCB_func(
	                    clientFailures.pubsubFail_APIFAIL,
	                    clientFailureCodes.pubsubCode_CLIENTNOTPUBLISHER,
	                    client._userContext);
	            return false;
	        }

	        client.enablePubSuccessCallback();
	        return true;
	    }
	}
