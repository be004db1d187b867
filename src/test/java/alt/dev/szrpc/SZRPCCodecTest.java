package alt.dev.szrpc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alt.dev.szfoundation.SZInvocation;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SZRPCCodecTest {

	private static final Date When = new Date(1700000000000L);

	private static String call(Object[] anArguments) {
		StringWriter result = new StringWriter();
		SZRPCEncoder.encode(new SZInvocation("add", anArguments), new PrintWriter(result), "calculator");
		return result.toString();
	}

	private static String response(Object aValue) {
		StringWriter result = new StringWriter();
		SZRPCEncoder.encodeResponse(aValue, new PrintWriter(result));
		return result.toString();
	}

	private static Object decode(String aDocument) throws Exception {
		return SZRPCDecoder.decode(new StringReader(aDocument));
	}

	// Jobs 11 and 12: every value type in a methodCall, a methodResponse and a fault.
	@Test
	void everyValueTypeGoesThereAndBack() throws Exception {
		Map struct = new HashMap();
		struct.put("list", new ArrayList(Arrays.asList(new Object[] {1, "two"})));
		struct.put("yes", Boolean.FALSE);
		Object[] values = new Object[] {42, Boolean.TRUE, "text", 2.5, When, new byte[] {0, 1, -1}, struct};
		SZRPC.Method method = (SZRPC.Method)decode(call(values));
		assertEquals("calculator", method.prefix());
		assertEquals("add", method.name());
		Object[] decoded = method.invocation().arguments();
		assertEquals(Arrays.asList(values).subList(0, 5), Arrays.asList(decoded).subList(0, 5));
		assertArrayEquals((byte[])values[5], (byte[])decoded[5]);
		assertEquals(struct, decoded[6]);
		assertEquals(Arrays.asList(new Object[] {struct}), decode(response(struct)));
		SZRPC.InvocationException fault = (SZRPC.InvocationException)decode(response(new IllegalStateException("boom")));
		assertEquals("IllegalStateException: boom", fault.getMessage());
		assertTrue(Math.abs(fault.code().intValue()) >= 32769);
	}

	// Job 11.
	@Test
	void typesAndSignatures() throws Exception {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(When);
		Object[] values = new Object[] {7, (short)7, true, 'c', 1L, 1.5f, new byte[0], When, calendar, new HashMap(), new ArrayList(), new Error()};
		String[] types = new String[] {"int", "int", "boolean", "string", "double", "double", "base64", "dateTime.iso8601", "dateTime.iso8601", "struct", "array", "fault"};
		for (int index = 0; index < values.length; index++) {
			assertEquals(types[index], SZRPCEncoder.typeForObject(values[index]));
		}
		assertNull(SZRPCEncoder.typeForObject(new Object()));
		assertEquals(Arrays.asList(new Object[] {"string", "string"}), SZRPCEncoder.signatureForMethod(String.class.getMethod("concat", String.class)));
		assertNull(SZRPCEncoder.signatureForMethod(String.class.getMethod("valueOf", Object.class)));
		assertNull(SZRPCEncoder.signatureForMethod(Map.class.getMethod("get", Object.class)));
		assertEquals("<methodResponse><params><param><value><dateTime.iso8601>20231114T22:13:20</dateTime.iso8601></value></param></params></methodResponse>", response(calendar));
	}

	// Job 13.
	@Test
	void base64BothWays() {
		assertEquals("TWFu", new String(Base64.encode("Man".getBytes())));
		assertEquals("TWE=", new String(Base64.encode("Ma".getBytes())));
		assertEquals("TQ==", new String(Base64.encode("M".getBytes())));
		for (int length = 0; length < 6; length++) {
			byte[] data = new byte[length];
			Arrays.fill(data, (byte)(0xF0 + length));
			char[] encoded = Base64.encode(data);
			assertEquals(java.util.Base64.getEncoder().encodeToString(data), new String(encoded));
			assertArrayEquals(data, Base64.decode(new String(encoded).getBytes()));
		}
	}

	@Test
	void stringsAreEscapedAndReadBack() throws Exception {
		String text = "<a & 'b'> \"c\"\té\u20ac";
		String document = response(text);
		assertTrue(document.contains("&lt;a &amp; &apos;b&apos;&gt; &quot;c&quot;\t&#xe9;&#x20ac;"), document);
		assertEquals(Arrays.asList(new Object[] {text}), decode(document));
		assertEquals(Arrays.asList(new Object[] {""}), decode(response("")));
	}

	@Test
	void nullsAreEmptyValuesAndLongsAndFloatsAreDoubles() throws Exception {
		assertEquals("<methodResponse><params><param><value></value></param></params></methodResponse>", response(null));
		assertEquals(Arrays.asList(new Object[] {null}), decode(response(null)));
		List list = Arrays.asList(new Object[] {1, null, 3L, 1.5f});
		assertEquals(Arrays.asList(new Object[] {Arrays.asList(new Object[] {1, null, 3.0, 1.5})}), decode(response(list)));
	}

	@Test
	void prettyPrintedDocumentFromAnotherClient() throws Exception {
		String document = "<?xml version=\"1.0\"?>\n<methodCall>\n  <methodName>calculator.add</methodName>\n  <params>\n"
			+ "    <param>\n      <value><i4>2</i4></value>\n    </param>\n"
			+ "    <param>\n      <value>plain</value>\n    </param>\n"
			+ "    <param>\n      <value>\n        <array>\n          <data>\n            <value><boolean>0</boolean></value>\n          </data>\n        </array>\n      </value>\n    </param>\n"
			+ "    <param>\n      <value>\n        <struct>\n          <member>\n            <name>x</name>\n            <value><double>-1.5</double></value>\n          </member>\n        </struct>\n      </value>\n    </param>\n"
			+ "  </params>\n</methodCall>\n";
		Map struct = new HashMap();
		struct.put("x", -1.5);
		Object[] expected = new Object[] {2, "plain", Arrays.asList(new Object[] {false}), struct};
		assertArrayEquals(expected, ((SZRPC.Method)decode(document)).invocation().arguments());
	}

}
