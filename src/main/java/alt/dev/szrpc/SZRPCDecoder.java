package alt.dev.szrpc;

import alt.dev.szfoundation.SZFormatter;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads the XML-RPC documents and values that SZRPCEncoder writes: a methodCall gives an
 * SZRPC.Method, a methodResponse a List of its param values, and a fault an
 * SZRPC.InvocationException, which is returned, not thrown.
 */
public final class SZRPCDecoder {

	//
	// Constants
	private static final String MethodCallTag = "methodCall";

	private static final String MethodResponseTag = "methodResponse";

	private static final String MethodNameTag = "methodName";

	private static final String FaultTag = "fault";

	private static final String FaultCodeKey = "faultCode";

	private static final String FaultStringKey = "faultString";

	private static final SZFormatter Formatter = SZFormatter.formatterWithName("ISO8601");

	//
	// Constructors
	private SZRPCDecoder() {
		super();
	}

	//
	// Services
	public static Object decode(Reader aReader) throws Exception {
		Object result = null;
		if (aReader != null) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(aReader)).getDocumentElement();
			List params = params(child(root, "params"));
			if (root.getTagName().equals(MethodCallTag)) {
				result = new SZRPC.Method(child(root, MethodNameTag).getTextContent().trim(), params.toArray());
			} else if (root.getTagName().equals(MethodResponseTag)) {
				Element fault = child(root, FaultTag);
				if (fault != null) {
					Map struct = (Map)value(child(fault, "value"));
					result = new SZRPC.InvocationException((String)struct.get(FaultStringKey), (Number)struct.get(FaultCodeKey));
				} else {
					result = params;
				}
			} else {
				throw new IllegalArgumentException("SZRPCDecoder.decode: unknown document '" + root.getTagName() + "'.");
			}
		} else {
			throw new IllegalArgumentException("SZRPCDecoder.decode: null reader.");
		}
		return result;
	}

	// Returns the child elements, which leaves out the white space between tags.
	private static List elements(Element anElement) {
		List result = new ArrayList();
		if (anElement != null) {
			for (Node node = anElement.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element) {
					result.add(node);
				}
			}
		}
		return result;
	}

	// Returns the first child element of that name, or of any name for a null name.
	private static Element child(Element anElement,
								 String aName) {
		List elements = elements(anElement);
		for (int index = 0; index < elements.size(); index++) {
			Element element = (Element)elements.get(index);
			if ((aName == null) || aName.equals(element.getTagName())) {
				return element;
			}
		}
		return null;
	}

	private static List params(Element aParams) throws Exception {
		List result = new ArrayList();
		List params = elements(aParams);
		for (int index = 0; index < params.size(); index++) {
			result.add(value(child((Element)params.get(index), "value")));
		}
		return result;
	}

	private static Object value(Element aValue) throws Exception {
		Element typed = child(aValue, null);
		if (typed == null) {
			// Untyped text is a string, and an empty value stands for null.
			String text = aValue.getTextContent();
			return (text.length() > 0) ? text : null;
		}
		String type = typed.getTagName();
		String text = typed.getTextContent();
		if (type.equals("int") || type.equals("i4")) {
			return Integer.valueOf(text.trim());
		} else if (type.equals("boolean")) {
			return Boolean.valueOf(text.trim().equals("1"));
		} else if (type.equals("string")) {
			return text;
		} else if (type.equals("double")) {
			return Double.valueOf(text.trim());
		} else if (type.equals("dateTime.iso8601")) {
			return Formatter.parseObject(text.trim());
		} else if (type.equals("base64")) {
			return Base64.decode(text.trim().getBytes());
		} else if (type.equals("struct")) {
			Map result = new HashMap();
			List members = elements(typed);
			for (int index = 0; index < members.size(); index++) {
				Element member = (Element)members.get(index);
				result.put(child(member, "name").getTextContent(), value(child(member, "value")));
			}
			return result;
		} else if (type.equals("array")) {
			List result = new ArrayList();
			List values = elements(child(typed, "data"));
			for (int index = 0; index < values.size(); index++) {
				result.add(value((Element)values.get(index)));
			}
			return result;
		} else {
			throw new IllegalArgumentException("SZRPCDecoder.value: unknown type '" + type + "'.");
		}
	}

}
