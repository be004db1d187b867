package alt.dev.szrpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import alt.dev.szfoundation.SZConnection;
import alt.dev.szfoundation.SZInvocation;
import alt.dev.szfoundation.SZRegistry;
import alt.dev.szfoundation.SZSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SZRPCServerTest {

	public interface Adder {

		public int add(int aFirst, int aSecond);

	}

	public static class Calculator {

		public int add(int aFirst, int aSecond) {
			return aFirst + aSecond;
		}

		public Map wrap(String aText) {
			Map result = new HashMap();
			result.put("text", aText);
			result.put("words", Arrays.asList(aText.split(" ")));
			return result;
		}

		public String fail(String aText) {
			throw new IllegalStateException(aText);
		}

	}

	private static class Gate implements SZRPC.Delegate {

		private int _connections = 0;

		private boolean _loopback = true;

		private List _seen = new ArrayList();

		public synchronized boolean accept(InetAddress anAddress, Object anObject, SZInvocation anInvocation) {
			_connections++;
			return _loopback || !anAddress.isLoopbackAddress();
		}

		public boolean accept(InetAddress anAddress, Object anObject, SZInvocation anInvocation, String anIdentity, String aSignature) {
			_seen = Arrays.asList(new Object[] {anObject.getClass(), anInvocation.name(), anIdentity, aSignature});
			return "secret".equals(aSignature);
		}

	}

	private SZRPC _server = null;

	private int _port = 0;

	private SZRPC serve(SZConnection.Delegate aDelegate) throws Exception {
		ServerSocket socket = new ServerSocket(0);
		_port = socket.getLocalPort();
		socket.close();
		_server = new SZRPC(_port, aDelegate);
		_server.register(new Calculator(), null);
		return _server;
	}

	private SZConnection.Proxy proxy(String aURI) throws Exception {
		return SZRPCProxy.proxy(new URI(aURI.replace("PORT", Integer.toString(_port))), Adder.class);
	}

	private Object call(String aURI, String aName, Object[] anArguments) throws Exception {
		return proxy(aURI).invoke(new SZInvocation(aName, anArguments));
	}

	private String fault(String aURI, String aName, Object[] anArguments) throws Exception {
		try {
			fail("Answered " + call(aURI, aName, anArguments));
		} catch (SZConnection.InvocationException e) {
			return e.getMessage();
		}
		return null;
	}

	@AfterEach
	void close() {
		if (_server != null) {
			_server.close();
		}
	}

	// Jobs 1 and 4: two calls over one keep-alive connection, which the connection gate accepts.
	@Test
	void servesCallsOverOneConnection() throws Exception {
		Gate gate = new Gate();
		serve(gate);
		SZConnection.Proxy proxy = proxy("http://localhost:PORT/#calculator");
		assertEquals(5, proxy.invoke(new SZInvocation("add", new Object[] {2, 3})));
		Map answer = (Map)proxy.invoke(new SZInvocation("wrap", new Object[] {"<&> caf\u00e9"}));
		assertEquals("<&> caf\u00e9", answer.get("text"));
		assertEquals(Arrays.asList(new Object[] {"<&>", "caf\u00e9"}), answer.get("words"));
		assertEquals(1, gate._connections);
	}

	// Job 2.
	@Test
	void faultsComeBackAsInvocationExceptions() throws Exception {
		serve(null);
		String message = fault("http://localhost:PORT/#calculator", "fail", new Object[] {"boom"});
		assertTrue(message.contains("IllegalStateException: boom"), message);
		message = fault("http://localhost:PORT/#calculator", "nothing", null);
		assertTrue(message.contains("NoSuchMethodException"), message);
		message = fault("http://localhost:PORT/#nobody", "add", new Object[] {1, 2});
		assertTrue(message.contains("Unknown service 'nobody'"), message);
	}

	// Job 3.
	@Test
	void unregisterAndClose() throws Exception {
		serve(null);
		_server.unregister(new Calculator());
		assertTrue(fault("http://localhost:PORT/#calculator", "add", new Object[] {1, 2}).contains("Unknown service"));
		_server.close();
		// The JDK lets the listening socket go once the accepting thread wakes up and ends.
		Thread[] threads = new Thread[SZSystem.group().activeCount() + 8];
		for (int index = SZSystem.group().enumerate(threads) - 1; index >= 0; index--) {
			if (threads[index].getName().equals(SZRPC.class.getName() + ":" + _port)) {
				threads[index].join(5000);
			}
		}
		assertTrue(fault("http://127.0.0.1:PORT/#system", "listMethods", null).contains("Connection refused"));
	}

	// Job 4.
	@Test
	void connectionGateRefusesByAddress() throws Exception {
		Gate gate = new Gate();
		gate._loopback = false;
		serve(gate);
		fault("http://localhost:PORT/#calculator", "add", new Object[] {1, 2});
		assertTrue(gate._connections > 0);
	}

	// Job 5.
	@Test
	void callGateSeesBasicCredentials() throws Exception {
		serve(null);
		Gate gate = new Gate();
		_server.register(new Calculator(), gate);
		assertEquals(3, call("http://user:secret@localhost:PORT/#calculator", "add", new Object[] {1, 2}));
		assertEquals(Arrays.asList(new Object[] {Calculator.class, "add", "user", "secret"}), gate._seen);
		assertTrue(fault("http://user:wrong@localhost:PORT/#calculator", "add", new Object[] {1, 2}).contains("Unknown service"));
	}

	// Job 6.
	@Test
	void systemIntrospection() throws Exception {
		serve(null);
		List methods = (List)call("http://localhost:PORT/#system", "listMethods", null);
		assertTrue(methods.containsAll(Arrays.asList(new Object[] {"calculator.wrap", "system.listMethods", "system.methodHelp"})), methods.toString());
		assertFalse(methods.contains("calculator.toString"));
		assertEquals(Arrays.asList(new Object[] {Arrays.asList(new Object[] {"struct", "string"})}), call("http://localhost:PORT/#system", "methodSignature", new Object[] {"calculator.wrap"}));
		assertEquals("Returns an array of available methods.", call("http://localhost:PORT/#system", "methodHelp", new Object[] {"system.listMethods"}));
		assertTrue(fault("http://localhost:PORT/#system", "methodHelp", new Object[] {"calculator.nothing"}).contains("unknown method"));
	}

	// Jobs 8 and 9.
	@Test
	void typedProtocolAndMissingFragment() throws Exception {
		serve(null);
		assertEquals(42, ((Adder)proxy("http://localhost:PORT/calc#calculator").protocol()).add(40, 2));
		assertTrue(fault("http://localhost:PORT/", "add", new Object[] {1, 2}).contains("NullPointerException"));
	}

	// Job 10.
	@Test
	void oneProxyPerURI() throws Exception {
		SZConnection.Proxy proxy = proxy("http://localhost:1/#calculator");
		assertSame(proxy, proxy("http://localhost:1/#calculator"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream output = new ObjectOutputStream(bytes);
		output.writeObject(proxy);
		output.close();
		assertSame(proxy, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
		SZRPCProxy other = (SZRPCProxy)proxy("http://localhost:2/#calculator");
		assertFalse(other.equals(proxy));
		assertTrue(other.compareTo(proxy) > 0);
	}

	// Job 7.
	@Test
	void listensOverTLSWithARegisteredKeyManager(@TempDir Path aFolder) throws Exception {
		File file = aFolder.resolve("keys.p12").toFile();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "szrpc", "-keyalg", "RSA",
			"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "1", "-storetype", "PKCS12",
			"-keystore", file.getPath(), "-storepass", "secret").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(file), "secret".toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "secret".toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keys);
		final Object km = keyManagers.getKeyManagers()[0];
		final Object tm = trustManagers.getTrustManagers()[0];
		Object both = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {X509KeyManager.class, X509TrustManager.class}, new InvocationHandler() {
			public Object invoke(Object aProxy, Method aMethod, Object[] anArguments) throws Throwable {
				try {
					return aMethod.invoke(aMethod.getDeclaringClass().isInstance(km) ? km : tm, anArguments);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		});
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, new TrustManager[] {(TrustManager)tm}, null);
		SZRegistry.register("keymanager", both);
		try {
			serve(null);
			HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
			assertEquals(5, call("https://localhost:PORT/#calculator", "add", new Object[] {2, 3}));
			fault("http://localhost:PORT/#calculator", "add", new Object[] {2, 3});
		} finally {
			SZRegistry.register("keymanager", null);
			HttpsURLConnection.setDefaultSSLSocketFactory(factory);
		}
	}

}
