/*
 * Runs a small RPC server on one port. Clients send HTTP-style requests whose body is decoded into
 * a call, the call is run on a registered object, and the result goes back as a text/xml reply.
 * The constructor binds a plain or TLS server socket and starts a daemon accept thread (run). Each
 * accepted socket gets its own Handler thread, which loops over requests and looks services up in
 * the shared synchronized _objects map. register and unregister change that map while handlers
 * read it. A built-in System object, registered at start, lists the methods of every registered
 * object and describes them.
 */
package alt.dev.szrpc;

import alt.dev.szfoundation.SZConnection;
import alt.dev.szfoundation.SZInvocation;
import alt.dev.szfoundation.SZKeyValue;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZRegistry;
import alt.dev.szfoundation.SZRegistryInfo;
import alt.dev.szfoundation.SZRuntime;
import alt.dev.szfoundation.SZSystem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;

/**
 * Equality and hash code depend only on the port, so two servers on the same port compare equal
 * whatever their delegates or registered objects.
 */
public final class SZRPC implements Runnable {

	//
	// Constants
	private static final String ObjectKey = "object";

	private static final String DelegateKey = "delegate";

	/**
	 * keyForObject cuts a class name after the last '$', so a nested class registers under its own
	 * name without the outer class prefix.
	 */
	private static final String InnerClassSeparator = "$";

	//
	// Instance Variables
	private int _port = -1;

	/**
	 * Connection-level filter consulted once per accepted socket, before any bytes are read; null
	 * accepts every connection.
	 */
	private SZConnection.Delegate _delegate = null;

	/**
	 * Maps a lowercase service key to a two-entry map holding the registered object under
	 * ObjectKey and its optional Delegate under DelegateKey.
	 */
	private final Map _objects = Collections.synchronizedMap(new HashMap());

	/**
	 * Set once by start and nulled by close; closing it makes a blocked accept in run throw, which
	 * ends the accept loop.
	 */
	private transient ServerSocket _socket = null;

	//
	// Constructors
	public SZRPC(int aPort,
				 SZConnection.Delegate aDelegate) throws IOException {
		// Port and delegate must be stored before start, since start binds to port() and run reads
		// delegate().
		super();
		// Normalize
		setPort(aPort);
		setDelegate(aDelegate);
		// Start the server
		start();
	}
	
	//
	// Access
	public int port() {
		return _port;
	}
	private void setPort(int aPort) {
		_port = aPort;
	}
	
	public SZConnection.Delegate delegate() {
		return _delegate;
	}
	private void setDelegate(SZConnection.Delegate aDelegate) {
		_delegate = aDelegate;
	}

	private Map objects() {
		return _objects;
	}

	private ServerSocket socket() {
		return _socket;
	}
	/**
	 * Rejects null, so if neither a plain nor a TLS socket was built, construction fails here and
	 * the accept thread never starts.
	 */
	private void setSocket(ServerSocket aSocket) throws SocketException {
		if (aSocket != null) {
			_socket = aSocket;
		} else {
			throw new IllegalArgumentException("SZRPC.setSocket: null value.");
		}
	}
	
	//
	private void start() throws IOException {
		int port = port();
		String name = getClass().getName() + ":" + port;
		// The thread is created first but started only at the end of start, after the socket is
		// bound and the System service is registered.
		Thread thread = new Thread(SZSystem.group(), this, name);
		// A registry entry named 'keymanager' selects TLS; otherwise a plain ServerSocket is
		// bound.
		SZRegistryInfo keymanager = SZRegistry.infoWithKey("keymanager");
		ServerSocket socket = null;
		if (keymanager == null) {
			// The secure socket can not be obtained so just bind normally.
			socket = new ServerSocket(port);
		}
		if (keymanager != null) {
			try {
				// The one registry object is cast to both KeyManager and TrustManager. Any failure
				// in this block is only logged and leaves socket null.
				KeyManager km = (KeyManager)keymanager.registryObject();
				TrustManager tm = (TrustManager)keymanager.registryObject();
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(new KeyManager[]{km}, new TrustManager[]{tm}, null);
				SSLServerSocket serverSocket = (SSLServerSocket)context.getServerSocketFactory().createServerSocket(port);
				// Server-side handshake with client certificates neither required nor requested;
				// the null passed to init lets SSLContext use its default random source.
				serverSocket.setUseClientMode(false);
				serverSocket.setNeedClientAuth(false);
				serverSocket.setWantClientAuth(false);
				socket = serverSocket;
			} catch (Throwable t) {
				SZLog.error(t);
			}
		}
		setSocket(socket);
		SZLog.info("Starting on port " + port + ".");
		// The introspection object is registered without a delegate, so its calls are never
		// filtered per service.
		register(new System(this), null);
		// Daemon status means this thread does not keep the JVM running.
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * Safe to call repeatedly: the null check and reset let run, finalize and callers all invoke
	 * it.
	 */
	public void close() {
		if (_socket != null) {
			try {
				_socket.close();
			} catch (Exception e) {
				SZLog.warning(e);
			}
			_socket = null;
		}
	}

	//
	// Services
	public int hashCode() {
		return port();
	}

	public boolean equals(Object anObject) {
		boolean result = false;
		if (this == anObject) {
			result = true;
		} else if ((anObject instanceof SZRPC) && (port() == ((SZRPC)anObject).port())) {
			result = true;
		}
		return result;
	}

	public String toString() {
		return "<" + getClass().getName() + ": " + port() + ">";
	}

	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	/**
	 * Derives the registry key from the object's class, not the instance. With an unqualified name
	 * 'Outer$Inner', lowercasing gives 'outer$inner' and the cut after '$' leaves 'inner'.
	 */
	private String keyForObject(Object anObject) {
		String result = null;
		if (anObject != null) {
			// Prefix is the name of a class in lowercase.
			result = SZRuntime.unqualifiedClassNameForObject(anObject).toLowerCase();
			int index = result.lastIndexOf(InnerClassSeparator);
			if (index >= 0) {
				result = result.substring(index + 1, result.length());
			}
		} else {
			throw new IllegalArgumentException("SZRPC.keyForObject: null object.");
		}
		return result;
	}
	
	/**
	 * Because keys come from class names, registering a second object of the same class replaces
	 * the first. A null delegate grants every invocation on that object.
	 */
	public void register(Object anObject,
						 Delegate aDelegate) {
		if (anObject != null) {
			String key = keyForObject(anObject);
			Map dictionary = new HashMap();
			dictionary.put(ObjectKey, anObject);
			dictionary.put(DelegateKey, aDelegate);
			objects().put(key, dictionary);
			SZLog.info("Did register '" + key + "' on port " + port() + ".");
		} else {
			throw new IllegalArgumentException("SZRPC.register: null object.");
		}
	}

	/**
	 * Removes by class-derived key, so any instance of the same class removes whichever one was
	 * registered.
	 */
	public void unregister(Object anObject) {
		if (anObject != null) {
			String key = keyForObject(anObject);
			objects().remove(key);
		} else {
			throw new IllegalArgumentException("SZRPC.unregister: null object.");
		}
	}

	/**
	 * Lowercases the key so a call prefix such as 'Calc' matches the key 'calc'. A null key yields
	 * null, which response reports as an unknown service.
	 */
	private Map serviceWithKey(String aKey) {
		Map result = null;
		if (aKey != null) {
			result = (Map)objects().get(aKey.toLowerCase());
		}
		return result;
	}

	/**
	 * shouldExit is checked only between accepts, so an exit request takes effect at the next
	 * connection or when close makes accept throw. Any Throwable closes the socket and is
	 * rethrown, ending this thread.
	 */
	public void run() {
		try {
			ServerSocket serverSocket = socket();
			SZConnection.Delegate delegate = delegate();
			int count = 0;
			int port = port();
			while (!SZSystem.shouldExit()) {
				Socket socket = serverSocket.accept();
				InetAddress address = socket.getInetAddress();
				boolean accept = false;
				if (delegate == null) {
					// No delegate.
					accept = true;
				} else {
					// At this point only the peer address is known, so the object and invocation
					// arguments are null.
					accept = delegate.accept(address, null, null);
				}
				if (accept) {
					Handler handler = new Handler(this, socket);
					String name = handler.getClass().getName() + ":" + port + ":" + count;
					Thread thread = new Thread(SZSystem.group(), handler, name);
					thread.setDaemon(true);
					thread.setPriority(Thread.MIN_PRIORITY);
					thread.start();
					// The counter only makes handler thread names unique, as in 'Handler:8080:0',
					// 'Handler:8080:1'.
					count++;
				} else {
					// The delegate denied the connection.
					try {
						// A refused socket is closed at once; close failures are only debug-logged
						// so the loop keeps accepting.
						socket.close();
					} catch (Exception e) {
						SZLog.debug(e);
					}
				}
			}
		} catch (Throwable t) {
			close();
			SZLog.warning(t);
			throw new RuntimeException("SZRPC.run: " + t);
		}
		close();
	}

	/**
	 * Serves one client socket on its own thread, reading a header block and body per request and
	 * repeating while the client sends keep-alive.
	 */
	private static final class Handler implements Runnable {

		//
		// Constants
		private static final byte[] OkHeader = "HTTP/1.1 200 OK\r\n".getBytes();

		private static final byte[] ServerHeader = "Server: SZRPC 1.0\r\n".getBytes();

		private static final byte[] CloseConnectionHeader = "Connection: close\r\n".getBytes();

		private static final byte[] KeepAliveConnectionHeader = "Connection: keep-alive\r\n".getBytes();

		private static final byte[] ContentTypeHeader = "Content-Type: text/xml\r\n".getBytes();

		private static final byte[] ContentLengthHeader = "Content-Length: ".getBytes();

		private static final byte[] Separator = "\r\n".getBytes();

		//
		// Constants
		private static final String PostPrefix = "post ";
	
		/**
		 * Matched against lowercased header lines, so these prefixes must stay lowercase.
		 */
		private static final String KeepAliveConnectionPrefix = "connection: keep-alive";
	
		private static final String ContentLengthPrefix = "content-length: ";
	
		private static final String AuthorizationPrefix = "authorization: basic ";
	
		private static final char AuthorizationSeparator = ':';
	
		// Intermediate dictionary keys
		private static final String KeepAliveKey = "keepAlive";

		private static final String ContentLengthKey = "contentLength";
	
		private static final String IdentityKey = "identity";
	
		private static final String SignatureKey = "signature";

		/**
		 * Read timeout on client sockets: an idle keep-alive connection makes a read throw
		 * SocketTimeoutException, which run catches before closing the socket.
		 */
		private static final int SocketTimeOut = (1000 * 5); // 5 Seconds.
	
		//
		// Instance Variables
		private SZRPC _server = null;

		private Socket _socket = null;

		//
		// Constructors
		private Handler(SZRPC aServer,
						Socket aSocket) throws SocketException {
			super();
			setServer(aServer);
			setSocket(aSocket);
		}
	
		//
		// Access
		private SZRPC server() {
			return _server;
		}
		private void setServer(SZRPC aServer) {
			if (aServer != null) {
				_server = aServer;
			} else {
				throw new IllegalArgumentException("SZRPC.Handler.setServer: null value.");
			}
		}

		private Socket socket() {
			return _socket;
		}
		private void setSocket(Socket aSocket) throws SocketException {
			if (aSocket != null) {
				_socket = aSocket;
				// Defaults
				_socket.setSoTimeout(SocketTimeOut);
				// No lingering on close, and Nagle's algorithm is disabled so small replies are
				// sent without delay.
				_socket.setSoLinger(false, 0);
				_socket.setTcpNoDelay(true);
			} else {
				throw new IllegalArgumentException("SZRPC.Handler.setSocket: null value.");
			}
		}
	
		//
		// Services
		// Returns null when the stream ends before a complete line.
		private String readHeader(InputStream aStream) throws IOException {
			String result = null;
			if (aStream != null) {
				// Bytes past 2048 are dropped, so a longer line is silently truncated.
				int length = 2048;
				byte[] data = new byte[length];
				int offset = 0;
				int b;
				while ((b=aStream.read()) > -1) {
					if (b == '\r') {
						// The byte after '\r' is consumed without checking that it is '\n'. For
						// 'Content-Length: 42\r\n' the result is 'Content-Length: 42'.
						aStream.read();  // Read a '\n'
						result = new String(data, 0, offset);
						break;
					} else if (offset < length) {
						data[offset++] = (byte)b;
					}
				}
			} else {
				throw new IllegalArgumentException("SZRPC.Handler.readHeader: null input stream.");
			}
			return result;
		}
	
		/**
		 * Reads lines until an empty line or end of stream, keeping only keep-alive,
		 * Content-Length and Basic authorization. The request line and other headers are logged
		 * and ignored. Returns null when none of the three was seen, and run then ends the
		 * connection.
		 */
		private Map headers(InputStream aStream) throws IOException {
			Map result = null;
			if (aStream != null) {
				result = new HashMap();
				String header = null;
				while (((header=readHeader(aStream)) != null) && (header.length() > 0)) {
					String lowerHeader = header.toLowerCase();
					SZLog.debug(header);
					if (lowerHeader.startsWith(KeepAliveConnectionPrefix)) {
						result.put(KeepAliveKey, Boolean.TRUE);
					} else if (lowerHeader.startsWith(ContentLengthPrefix)) {
						// Uses the original-case line, but the number is unaffected;
						// 'Content-Length: 128' stores 128. Non-numeric text throws
						// NumberFormatException, which ends the handler via run's catch.
						result.put(ContentLengthKey, new Integer(header.substring(ContentLengthPrefix.length())));
					} else if (lowerHeader.startsWith(AuthorizationPrefix)) {
						// Basic credentials are Base64 text, decoded and split at the first ':'. A
						// payload decoding to 'user:pw' stores identity 'user' and signature 'pw';
						// without a ':' neither key is stored.
						byte[] rawAuth = header.substring(AuthorizationPrefix.length()).getBytes();
						rawAuth = Base64.decode(rawAuth);
						String auth = new String(rawAuth);
						int index = auth.indexOf(AuthorizationSeparator);
						if (index >= 0) {
							result.put(IdentityKey, auth.substring(0, index));
							result.put(SignatureKey, auth.substring(index + 1));
						}
					}
				}
				if (result.isEmpty()) {
					result = null;
				}
			} else {
				throw new IllegalArgumentException("SZRPC.Handler.headers: null input stream.");
			}
			return result;
		}
	
		/**
		 * Requires a Content-Length entry. The stream and that length are wrapped in
		 * ServerInputStream and decoded through an InputStreamReader using the platform default
		 * charset.
		 */
		private Object request(InputStream aStream,
							   Map aMap) throws Exception {
			Object result = null;
			if (aStream != null) {
				if (aMap != null) {
					Number number = (Number)aMap.get(ContentLengthKey);
					if (number != null) {
						result = SZRPCDecoder.decode(new InputStreamReader(new ServerInputStream(aStream, number.intValue())));
					} else {
						throw new IllegalArgumentException("SZRPC.Handler.request: null length.");
					}
				} else {
					throw new IllegalArgumentException("SZRPC.Handler.request: null headers.");
				}
			} else {
				throw new IllegalArgumentException("SZRPC.Handler.request: null input stream.");
			}
			return result;
		}
	
		/**
		 * Failed lookups and failed invocations become Throwable results that write encodes as the
		 * reply. Only a missing argument or a request that did not decode to a Method throws,
		 * which ends the connection.
		 */
		private Object response(SZRPC aServer,
								Socket aSocket,
								Map aMap,
								Object aRequest) {
			Object result = null;
			if ((aServer != null) && (aSocket != null) && (aMap != null) && (aRequest instanceof Method)) {
				Method method = (Method)aRequest;
				String key = method.prefix();
				Map service = aServer.serviceWithKey(key);
				SZLog.debug("aRequest: " + aRequest);
				SZLog.debug("aKey: " + key);
				SZLog.debug("aMap: " + service);
				if (service != null) {
					SZInvocation invocation = method.invocation();
					Object object = service.get(ObjectKey);
					Delegate delegate = (Delegate)service.get(DelegateKey);
					InetAddress address = aSocket.getInetAddress();
					String identity = (String)aMap.get(IdentityKey);
					String signature = (String)aMap.get(SignatureKey);
					boolean accept = true;
					// Ask the delegate to grant access.
					if (delegate != null) {
						// The per-service delegate sees the caller's address, the target object,
						// the invocation and the Basic identity and signature, either of which is
						// null if no Authorization header was sent.
						accept = delegate.accept(address, object, invocation, identity, signature);
					}
					if (accept) {
						// Perform the invocation.
						try {
							result = invocation.invoke(object);
						} catch (Exception e) {
							SZLog.warning(e);
							// Tries to unwrap the exception's target exception so the client sees
							// the invoked method's own exception; if that yields no Throwable, the
							// original exception is sent.
							result = SZInvocation.invokeTargetMethod(e, "getTargetException", null);
							if (!(result instanceof Throwable)) {
								result = e;
							}
						}
					} else {
						// A delegate refusal gets the same message as an unregistered service, so
						// the client cannot tell the two apart.
						result = new RuntimeException("Unknown service '" + key + "'.");
					}
				} else {
					result = new RuntimeException("Unknown service '" + key + "'.");
				}
			} else {
				throw new IllegalArgumentException("SZRPC.Handler.reply: null server.");
			}
			return result;
		}
	
		private void write(OutputStream aStream,
						   Map aMap,
						   Object aResponse) throws IOException {
			if (aStream != null) {
				if (aMap != null) {
					// Encode the response.
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
					// The body is encoded into a buffer first so Content-Length can be the exact
					// byte count of the encoded reply; a 310-byte body gives 'Content-Length:
					// 310'.
					PrintWriter writer = new PrintWriter(byteStream);
					Boolean keepAlive = (Boolean)aMap.get(KeepAliveKey);
					SZRPCEncoder.encodeResponse(aResponse, writer);
					writer.flush();
					aStream.write(OkHeader);
					aStream.write(ServerHeader);
					aStream.write(ContentTypeHeader);
					aStream.write(ContentLengthHeader);
					aStream.write(Integer.toString(byteStream.size()).getBytes());
					aStream.write(Separator);
					// Echoes the client's keep-alive choice; any request without it is answered
					// with 'Connection: close'.
					if (Boolean.TRUE.equals(keepAlive)) {
						aStream.write(KeepAliveConnectionHeader);
					} else {
						aStream.write(CloseConnectionHeader);
					}
					// The blank line ends the header block; it must come before the body.
					aStream.write(Separator);
					aStream.write(byteStream.toByteArray());
					aStream.flush();
				} else {
					throw new IllegalArgumentException("SZRPC.Handler.write: null headers.");
				}
			} else {
				throw new IllegalArgumentException("SZRPC.Handler.write: null output stream.");
			}
		}
	
		//
		// Runnable
		public void run() {
			try {
				SZRPC server = server();
				Socket socket = socket();
				InputStream input = new BufferedInputStream(socket.getInputStream());
				OutputStream output = new BufferedOutputStream(socket.getOutputStream());
				boolean repeat = true;
				SZLog.debug(Thread.currentThread());
				while (repeat) {
					Map headers = headers(input);
					if (headers != null) {
						// Decode the request.
						Object request = request(input, headers);
						if (request != null) {
							Object response = response(server, socket, headers, request);
							Boolean keepAlive = (Boolean)headers.get(KeepAliveKey);
							write(output, headers, response);
							if ((keepAlive == null) || Boolean.FALSE.equals(keepAlive)) {
								repeat = false;
							}
						} else {
							repeat = false;
						}
					} else {
						repeat = false;
					}
				}
				input.close();
				output.close();
				close();
			} catch (Exception e) {
				SZLog.debug(e);
			}
			close();
		}
	
		//
		// Services
		private void close() {
			if (_socket != null) {
				try {
					_socket.close();
				} catch (Exception e) {
					SZLog.warning(e);
				}
				_socket = null;
			}
		}
	
		protected void finalize() throws Throwable {
			close();
			super.finalize();
		}
	
	}

	/**
	 * Adds a numeric code to the inherited exception. readExternal must read in the same order
	 * writeExternal writes: superclass state first, then the code.
	 */
	public static final class InvocationException extends SZConnection.InvocationException {

		//
		// Instance Variables
		private Number _code = null;

		//
		// Constructors
		public InvocationException(String aMessage,
								   Number aCode) {
			super(aMessage);
			setCode(aCode);
		}

		//
		// Access
		public Number code() {
			return _code;
		}
		private void setCode(Number aCode) {
			_code = aCode;
		}

		//
		// Externalizable
		public void writeExternal(ObjectOutput anOutput) throws IOException {
			super.writeExternal(anOutput);
			anOutput.writeObject(code());
		}

		public void readExternal(ObjectInput anInput) throws IOException, ClassNotFoundException {
			super.readExternal(anInput);
			setCode((Number)anInput.readObject());
		}

	}

	/**
	 * Per-service access check. As an SZConnection.Delegate it also receives the address-only
	 * check in run if it is passed to the constructor.
	 */
	public interface Delegate extends SZConnection.Delegate {

		/**
		 * Returns true if the given invocation should be performed.
		 */
		public boolean accept(InetAddress anAddress,
							  Object anObject,
							  SZInvocation anInvocation,
							  String anIdentity,
							  String aSignature);

	}

	/**
	 * A decoded call name split at its last '.' into a service prefix and a method name.
	 * 'calc.add' gives prefix 'calc' and name 'add'; 'a.b.add' gives prefix 'a.b'. A name with no
	 * '.' leaves prefix null, which response reports as an unknown service.
	 */
	public static final class Method {

		//
		// Constants
		public static final String Separator = ".";

		//
		// Instance Variables
		private String _prefix = null;

		private String _name = null;

		private SZInvocation _invocation = null;

		//
		// Constructors
		private Method() {
			super();
		}

		public Method(String aName,
					  Object[] anArguments) {
			this();
			setName(aName);
			setArguments(anArguments);
		}
	
		//
		// Access
		public String name() {
			return _name;
		}
		private void setName(String aName) {
			if (aName != null) {
				// Optional Prefix of the form 'a.b.c'
				int index = aName.lastIndexOf(Separator);
				if (index >= 0) {
					_prefix = aName.substring(0, index);
					_name = aName.substring(index + 1, aName.length());
				} else {
					_name = aName;
				}
			} else {
				throw new IllegalArgumentException("SZRPC.Method.setName: null name.");
			}
		}

		/**
		 * Must run after setName, because the invocation is built from the parsed method name
		 * rather than the full dotted name.
		 */
		private void setArguments(Object[] aValue) {
			String name = name();
			if (name != null) {
				_invocation = new SZInvocation(name, aValue);
			} else {
				throw new IllegalStateException("SZRPC.Method.setArguments: null name.");
			}
		}

		public String prefix() {
			return _prefix;
		}

		public SZInvocation invocation() {
			return _invocation;
		}

		//
		// Services
		public String toString() {
			StringBuffer result = new StringBuffer();
			if (prefix() != null) {
				result.append(prefix());
				result.append(Separator);
			}
			result.append(invocation());
			return result.toString();
		}

	}

	/**
	 * Introspection service: it reads the server's registry to list callable methods and to report
	 * their signatures and help text.
	 */
	private static final class System {

		//
		// Constants
		private static final String DescriptionSuffix = "Description";

		//
		// Instance Variables
		private SZRPC _server = null;

		//
		// Constructors
		private System(SZRPC aServer) {
			super();
			setServer(aServer);
		}

		//
		// Access
		private SZRPC server() {
			return _server;
		}
		private void setServer(SZRPC aServer) {
			if (aServer != null) {
				_server = aServer;
			} else {
				throw new IllegalArgumentException("SZRPC.System.setServer: null value.");
			}
		}

		//
		// Services
		public Collection listMethods() {
			Collection result = null;
			Map objects = server().objects();
			Collection keys = objects.keySet();
			if (keys != null) {
				result = new ArrayList();
				Iterator iterator = keys.iterator();
				while (iterator.hasNext()) {
					// Key
					Object key = iterator.next();
					// Map
					Map service = (Map)objects.get(key);
					if (service != null) {
						// Object
						Object object = service.get(ObjectKey);
						// Methods
						Collection methods = SZRuntime.methodsForObject(object);
						if (methods != null) {
							Iterator methodsIterator = methods.iterator();
							while (methodsIterator.hasNext()) {
								java.lang.reflect.Method method = (java.lang.reflect.Method)methodsIterator.next();
								if ((SZRPCEncoder.signatureForMethod(method) != null) &&
									!method.getName().equals("toString")) {
									// Add
									result.add(key.toString() + Method.Separator + method.getName());
								}
							}
						}
					}
				}
				if (result.isEmpty()) {
					result = null;
				} else {
					Collections.sort((List)result);
				}
			}
			return result;
		}

		/**
		 * Returns null for a name with no '.', which the callers report as an unknown service.
		 */
		private String keyWithName(String aName) {
			String result = null;
			if (aName != null) {
				int index = aName.lastIndexOf(Method.Separator);
				if (index >= 0) {
					result = aName.substring(0, index);
				}
			} else {
				throw new IllegalArgumentException("SZRPC.System.prefixForName: null name.");
			}
			return result;
		}

		private String methodNameWithName(String aName) {
			String result = null;
			if (aName != null) {
				int index = aName.lastIndexOf(Method.Separator);
				if (index >= 0) {
					result = aName.substring(index + 1, aName.length());
				} else {
					result = aName;
				}
			} else {
				throw new IllegalArgumentException("SZRPC.System.methodNameWithName: null name.");
			}
			return result;
		}

		/**
		 * Returns a single-element collection holding the signature. An unknown key throws
		 * IllegalArgumentException naming the key, and an unknown method throws naming the method.
		 */
		public Collection methodSignature(String aMethodName) {
			Collection result = null;
			if (aMethodName != null) {
				String key = keyWithName(aMethodName);
				if (key != null) {
					Map service = server().serviceWithKey(key);
					if (service != null) {
						Object object = service.get(ObjectKey);
						String methodName = methodNameWithName(aMethodName);
						java.lang.reflect.Method method = SZRuntime.methodWithNameInObject(methodName, object);
						if (method != null) {
							result = new ArrayList();
							result.add(SZRPCEncoder.signatureForMethod(method));
						} else {
							throw new IllegalArgumentException("SZRPC.System.methodSignature: unknown method '" + methodName + "'.");
						}
					}
				}
				if (result == null) {
					throw new IllegalArgumentException("SZRPC.System.methodSignature: unknown service '" + key + "'.");
				}
			} else {
				throw new IllegalArgumentException("SZRPC.System.methodSignature: null method name.");
			}
			return result;
		}

		/**
		 * Looks up help text under the method name plus 'Description', so 'listMethods' reads
		 * 'listMethodsDescription'. A lookup failure is only logged and returns null, while an
		 * unknown service or method throws.
		 */
		public String methodHelp(String aMethodName) {
			String result = null;
			if (aMethodName != null) {
				String key = keyWithName(aMethodName);
				boolean found = false;
				if (key != null) {
					Map service = server().serviceWithKey(key);
					if (service != null) {
						Object object = service.get(ObjectKey);
						String methodName = methodNameWithName(aMethodName);
						java.lang.reflect.Method method = SZRuntime.methodWithNameInObject(methodName, object);
						if (method != null) {
							found = true;
							String descriptionKey = method.getName() + DescriptionSuffix;
							try {
								result = (String)SZKeyValue.valueForKey(object, descriptionKey);
							} catch (Exception e) {
								SZLog.debug(e);
							}
						} else {
							throw new IllegalArgumentException("SZRPC.System.methodHelp: unknown method '" + methodName + "'.");
						}
					}
				}
				if (!found) {
					throw new IllegalArgumentException("SZRPC.System.methodHelp: unknown service '" + key + "'.");
				}
			} else {
				throw new IllegalArgumentException("SZRPC.System.methodHelp: null method name.");
			}
			return result;
		}

		/**
		 * The name matches the key methodHelp builds for 'listMethods'; renaming either breaks
		 * that help lookup.
		 */
		private String listMethodsDescription() {
			return "Returns an array of available methods.";
		}

		private String methodSignatureDescription() {
			return "Returns an array of method signatures for the given method name.";
		}

		private String methodHelpDescription() {
			return "Returns a textual description of the given method name.";
		}

	}

}
