/*
 * Turns Java values into XML-RPC text written to a PrintWriter, choosing one private encoder for
 * each value. The static block builds one instance of each encoder in the order of Classes.
 * encode, typeForObject and encodeResponse then walk that array and use the first encoder whose
 * canHandleClass accepts the value's class. Container encoders for maps, collections, invocations
 * and faults call encode again for each nested value, so the choice repeats at every level and the
 * namespace argument is passed down unchanged. Date and Calendar values are converted and handed
 * to the SZDate encoder, and signatureForMethod reuses the same type names to describe a method.
 */
package alt.dev.szrpc;

import alt.dev.szfoundation.SZDate;
import alt.dev.szfoundation.SZFormatter;
import alt.dev.szfoundation.SZInvocation;
import alt.dev.szfoundation.SZLog;
import alt.dev.szfoundation.SZRuntime;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Each subclass supplies a Java type, an XML-RPC type name and a writer for the value body, and
 * instances are only created by the static block below.
 */
public abstract class SZRPCEncoder {

    /**
     * These indexes point into the encoder array built from Classes, so they must be changed
     * whenever that list is reordered. Counting MapEncoder as 0, index 2 is StringEncoder, 9 is
     * SZDateEncoder and 11 is ThrowableEncoder.
     */
    private static final int StringEncoderIndex       = 2;
    private static final int SZDateEncoderIndex       = 9;
    private static final int ThrowableEncoderIndex    = 11;

    // Order matters: the first encoder that can handle a class wins.
    private static final Class[] Classes = new Class[]
        {MapEncoder.class,
         CollectionEncoder.class,
         StringEncoder.class,
         BooleanEncoder.class,
         IntegerEncoder.class,
         DoubleEncoder.class,
         ByteArrayEncoder.class,
         DateEncoder.class,
         CalendarEncoder.class,
         SZDateEncoder.class,
         SZInvocationEncoder.class,
         ThrowableEncoder.class,
         ObjectEncoder.class};

    /**
     * Filled once by the static block and only read afterwards; every lookup goes through
     * encoders().
     */
    private static SZRPCEncoder[] _encoders = null;

    static {

        // Each encoder is created reflectively through its no-argument constructor, which also
        // initializes its static fields, such as the ISO8601 formatter of SZDateEncoder. A failure
        // escapes the static initializer, so the class fails to load instead of running with an
        // empty slot in the array.
        _encoders = new SZRPCEncoder[Classes.length];
        for (int index = 0; index < Classes.length; index++) {
            try {
                _encoders[index] = (SZRPCEncoder) Classes[index].newInstance();
            } catch (Exception e) {
                throw new RuntimeException("SZRPCEncoder.encoders: " + e);
            }
        }
    }

    protected SZRPCEncoder() {

    }

// Private Methods...

    private static SZRPCEncoder[]
        encoders() {

        return _encoders;
    }

    /**
     * Used by ObjectEncoder, which writes any object without a dedicated encoder as a string.
     */
    private static SZRPCEncoder stringEncoder() {

        return encoders()[ StringEncoderIndex ];
    }

    /**
     * Used by DateEncoder and CalendarEncoder, which convert their values to SZDate and borrow
     * this encoder's output and type name.
     */
    private static SZRPCEncoder szdateEncoder() {

        return encoders()[ SZDateEncoderIndex ];
    }

    /**
     * Used by encodeResponse to decide whether a result becomes a fault rather than a value.
     */
    private static SZRPCEncoder throwableEncoder() {

        return encoders()[ ThrowableEncoderIndex ];
    }

// Public Static Methods...

    public static void encode(Object object, PrintWriter writer,
        String defaultNamespaceName) {

        // Writes only the body of a value, such as <int>3</int>, without the surrounding <value>
        // tags, which callers add themselves. A null object, a null writer, or an object that is
        // not an instance of the class reported by the runtime lookup raises
        // IllegalArgumentException before anything is written.
        Class objectClass;

        if (object != null) {
            if (writer != null) {
                if ((objectClass = SZRuntime.classForObject(object))
                    .isInstance(object)) {
                    // The scan stops at the first match, so position in Classes decides. For
                    // example, an ArrayList matches CollectionEncoder at index 1, and an Integer
                    // passes Map, Collection, String and Boolean before IntegerEncoder takes it.
                    // ObjectEncoder comes last and matches any class assignable to Object, so it
                    // only receives values that no earlier encoder took.
                    for (SZRPCEncoder encoder : encoders()) {
                        if (encoder.canHandleClass(objectClass)) {
                            encoder.encodeObject
                                (object, writer, defaultNamespaceName);
                            return;
                        }
                    }
                    SZLog.warning("Don't know how to encode '" +
                        objectClass.getName() + "'.");
                    return;
                } else {
                    throw new IllegalArgumentException
                        ("SZRPCEncoder.encode: '" + object +
                        "' not an instance.");
                }
            } else {
                throw new IllegalArgumentException
                    ("SZRPCEncoder.encode: null writer.");
            }
        } else {
            throw new IllegalArgumentException
                ("SZRPCEncoder.encode: null object.");
        }
    }

    /**
     * Wraps a single result in <methodResponse>. A Throwable becomes a <fault> placed directly
     * under methodResponse with no <params>. Any other object is placed in params, param and
     * value. A null result gives an empty <value></value> inside the same wrapper. No XML
     * declaration is written here.
     */
    public static void encodeResponse(Object object, PrintWriter writer) {

        if (writer != null) {
            writer.write(OpenMethodResponseTag);
            if (object != null) {
                // The throwable encoder is asked directly instead of through the general scan,
                // because a fault needs a different wrapper from a normal value.
                if (throwableEncoder().canHandleClass
                    (SZRuntime.classForObject(object))) {
                    throwableEncoder().encodeObject(object, writer, null);
                } else {
                    writer.write(OpenParamsTag);
                    writer.write(OpenParamTag);
                    writer.write(OpenValueTag);
                    encode(object, writer, null);
                    writer.write(CloseValueTag);
                    writer.write(CloseParamTag);
                    writer.write(CloseParamsTag);
                }
            } else {
                writer.write(OpenParamsTag);
                writer.write(OpenParamTag);
                writer.write(OpenValueTag);
                writer.write(CloseValueTag);
                writer.write(CloseParamTag);
                writer.write(CloseParamsTag);
            }
            writer.write(CloseMethodResponseTag);
        } else {
            throw new IllegalArgumentException
                ("SZRPCEncoder.encodeResponse: null writer.");
        }
    }

    /**
     * Returns the type name of the first encoder that accepts the object's class. For example, a
     * Short gives "int", a Long gives "double" and a Calendar gives "dateTime.iso8601".
     * ObjectEncoder reports null, so an object that only the fallback accepts yields null.
     */
    public static String typeForObject(Object object) {

        Class objectClass;

        if (object != null) {
            objectClass = SZRuntime.classForObject(object);
            for (SZRPCEncoder encoder : encoders()) {
                if (encoder.canHandleClass(objectClass)) {
                    return encoder.rpcType();
                }
            }
            return null;
        } else {
            throw new IllegalArgumentException
                ("SZRPCEncoder.typeForObject: null object.");
        }
    }

    /**
     * Builds a list of type names with the return type first, followed by one entry for each
     * parameter in declaration order. Each type is looked up by handing its Class object to
     * typeForObject. A static method, a void method, or a method whose return or parameter type
     * gives no type name produces null rather than a partial list.
     */
    public static Collection signatureForMethod(Method method) {

        Collection signature;
        Class returnType;
        String type;
        Class[] parameterTypes;
        int length, index;

        if (method != null) {
            if (!Modifier.isStatic(method.getModifiers())) {
                if (!(returnType = method.getReturnType()).equals(Void.TYPE) &&
                    (type = typeForObject(returnType)) != null) {
                    parameterTypes = method.getParameterTypes();
                    (signature = new ArrayList()).add(type);
                    // A method with no parameters yields a one-element list that holds only the
                    // return type.
                    if (parameterTypes != null && (length = parameterTypes.length) > 0) {
                        for (index = 0;index < length;index++) {
                            if ((type =
                                    typeForObject
                                    (parameterTypes[index])) != null) {
                                signature.add(type);
                            } else {
                                // One parameter without a type name discards the whole signature,
                                // including the entries already added.
                                return null;
                            }
                        }
                    }
                    return signature;
                }
            }
            return null;
        } else {
            throw new IllegalArgumentException
                ("SZRPCEncoder.signatureForMethod: null method.");
        }
    }

// Protected Abstract Methods (must be implemented by subclass)...

    protected abstract Class objectType();

    /**
     * The XML-RPC type name reported by typeForObject. A null here, as in ObjectEncoder, makes
     * typeForObject and signatureForMethod treat the class as having no type.
     */
    protected abstract String rpcType();

    /**
     * Writes the value body for an object this encoder accepted. encode always passes non-null
     * arguments, but each implementation checks them again because some encoders also call each
     * other directly.
     */
    protected abstract void encodeObject
        (Object object, PrintWriter writer, String defaultNamespaceName);

// Protected Methods (may be overridden by subclass)...

    protected boolean canHandleClass(Class objectClass) {

        // The default match accepts objectType itself and any subclass or implementation, so a
        // TreeMap is taken by MapEncoder through Map. Encoders that cover several unrelated
        // wrapper types override this method instead.
        if (objectClass != null) {
            return objectType().isAssignableFrom(objectClass);
        } else {
            throw new IllegalArgumentException
                ("SZRPCEncoder.canHandleClass: null class.");
        }
    }

// Private Inner Classes...

    private static final class BooleanEncoder extends SZRPCEncoder {

        private static final Class ObjectType = Boolean.class;
        private static final String RPCType = "boolean";
        private static final String OpenTag = "<boolean>";
        private static final String CloseTag = "</boolean>";
        /**
         * XML-RPC booleans are written as the digits 1 and 0 rather than as true and false.
         */
        private static final String False = "0";
        private static final String True = "1";

        protected BooleanEncoder() {

        }

        protected Class objectType() {

            return ObjectType;
        }

        protected String rpcType() {

            return RPCType;
        }

        protected void encodeObject(Object object, PrintWriter writer,
            String defaultNamespaceName) {

            boolean value;

            if (object != null) {
                if (writer != null) {
                    value = ((Boolean) object).booleanValue();
                    writer.write(OpenTag);
                    if (value) {
                        writer.write(True);
                    } else {
                        writer.write(False);
                    }
                    writer.write(CloseTag);
                } else {
                    throw new IllegalArgumentException("SZRPCEncoder." +
                        "BooleanEncoder.encodeObject: null writer.");
                }
            } else {
                throw new IllegalArgumentException("SZRPCEncoder." +
                    "BooleanEncoder.encodeObject: null object.");
            }
        }
    }

// --

    private static final class StringEncoder extends SZRPCEncoder {

        private static final Class ObjectType = String.class;
        private static final String RPCType = "string";
        private static final String OpenTag = "<string>";
        private static final String CloseTag = "</string>";

        protected StringEncoder() {

        }

        protected Class objectType() {

            return ObjectType;
        }

        protected String rpcType() {

            return RPCType;
        }

        /**
         * Also accepts Character, whose toString is a one-character string, so 'x' is written as
         * <string>x</string>.
         */
        protected boolean canHandleClass(Class objectClass) {

            if (objectClass != null) {
                return String.class.isAssignableFrom(objectClass) ||
                    Character.class.isAssignableFrom(objectClass);
            } else {
                throw new IllegalArgumentException("SZRPCEncoder." +
                    "canHandleClass: null class.");
            }
        }

        protected void encodeObject(Object object, PrintWriter writer,
            String defaultNamespaceName) {

            char character, chars[];
            int index, length;

            if (object != null) {
                if (writer != null) {
                    // Escaping works on one char at a time over the object's toString. For
                    // example, "a<b & ü" is written as a&lt;b &amp; &#xfc; inside the string tags.
                    chars = object.toString().toCharArray();
                    length = chars.length;
                    writer.write(OpenTag);
                    for (index = 0;index < length;index++) {
                        character = chars[index];
                        if (character == '<') {
                            writer.write("&lt;");
                        } else if (character == '>') {
                            writer.write("&gt;");
                        } else if (character == '&') {
                            writer.write("&amp;");
                        } else if (character == '\'') {
                            writer.write("&apos;");
                        } else if (character == '"') {
                            writer.write("&quot;");
                        } else if (character == '\n' ||
                            character == '\r' || character == '\t') {
                            writer.write(character);
                        } else if (character > 127) {
                            writer.write("&#x");
                            writer.write(Integer.toHexString(character));
                            writer.write(';');
                        } else {
                            writer.write(character);
                        }
                    }
                    writer.write(CloseTag);
                } else {
                    throw new IllegalArgumentException("SZRPCEncoder." +
                        "StringEncoder.encodeObject: null writer.");
                }
            } else {
                throw new IllegalArgumentException("SZRPCEncoder." +
                    "StringEncoder.encodeObject: null object.");
            }
        }
    }

// --

    private static final class ObjectEncoder extends SZRPCEncoder {

        /**
         * With Object.class as the type, the default canHandleClass accepts every class it is
         * asked about, which is why this encoder has to stay last in Classes.
         */
        private static final Class ObjectType = Object.class;


        protected ObjectEncoder() {

        }

        protected Class objectType() {

            return ObjectType;
        }

        protected String rpcType() {

            // Having no type name keeps typeForObject and signatureForMethod from advertising a
            // type for values that are only written through toString.
            return null;
        }

        protected void encodeObject(Object object, PrintWriter writer,
            String defaultNamespaceName) {

            if (object != null) {
                if (writer != null) {
                    SZLog.debug("Using default encoder for object of type " +
                        "'" + SZRuntime.classForObject(object) + "'!");
                    // Passing the toString result to StringEncoder gives fallback values the same
                    // escaping as real strings. For example, a StringBuilder holding "a<b" is
                    // written as <string>a&lt;b</string>.
                    stringEncoder().encodeObject(object.toString(),
                        writer, defaultNamespaceName);
                } else {
                    throw new IllegalArgumentException
                        ("SZRPCEncoder.ObjectEncoder.encodeObject: null writer.");
                }
            } else {
                throw new IllegalArgumentException("SZRPCEncoder." +
                    "ObjectEncoder.encodeObject: null object.");
            }
        }
    }

// --

    private static final class DoubleEncoder extends SZRPCEncoder {

        private static final Class ObjectType = Double.class;
        private static final String RPCType = "double";
        private static final String OpenTag = "<double>";
        private static final String CloseTag = "</double>";

        protected DoubleEncoder() {

        }

        protected Class objectType() {

            return ObjectType;
        }

        protected String rpcType() {

            return RPCType;
        }

        /**
         * Float and Long are written as <double> as well, so no Long ever reaches IntegerEncoder.
         */
        protected boolean canHandleClass(Class objectClass) {

            if (objectClass != null) {
                return Double.class.isAssignableFrom(objectClass) ||
                    Float.class.isAssignableFrom(objectClass) ||
                    Long.class.isAssignableFrom(objectClass);
            } else {
                throw new IllegalArgumentException("SZRPCEncoder." +
                    "canHandleClass: null class.");
            }
        }

        protected void encodeObject(Object object, PrintWriter writer,
            String defaultNamespaceName) {

            if (object != null) {
                if (writer != null) {
                    writer.write(OpenTag);
                    // The text is the wrapper's own toString. For example, Long 5 gives
                    // <double>5</double>, Double 1e20 gives 1.0E20, and Float 0.5f gives 0.5.
                    writer.write(object.toString());
                    writer.write(CloseTag);
                } else {
                    throw new IllegalArgumentException("SZRPCEncoder." +
                        "DoubleEncoder.encodeObject: null writer.");
                }
            } else {
                throw new IllegalArgumentException("SZRPCEncoder." +
                    "DoubleEncoder.encodeObject: null object.");
            }
        }
    }

// --

    private static final class IntegerEncoder extends SZRPCEncoder {

        private static final Class ObjectType = Integer.class;
        private static final String RPCType = "int";
        private static final String OpenTag = "<int>";
        private static final String CloseTag = "</int>";

        protected IntegerEncoder() {

        }

        protected Class objectType() {

            return ObjectType;
        }

        protected String rpcType() {

            return RPCType;
        }

        /**
         * Byte and Short are grouped with Integer under <int>.
         */
        protected boolean canHandleClass(Class objectClass) {

            if (objectClass != null) {
                return Integer.class.isAssignableFrom(objectClass) ||
                    Byte.class.isAssignableFrom(objectClass) ||
                    Short.class.isAssignableFrom(objectClass);
            } else {
                throw new IllegalArgumentException("SZRPCEncoder." +
                    "canHandleClass: null class.");
            }
        }

        protected void encodeObject(Object object, PrintWriter writer,
            String defaultNamespaceName) {

            if (object != null) {
                if (writer != null) {
                    writer.write(OpenTag);
                    // The digits come from toString, so Short -7 becomes <int>-7</int>.
                    writer.write(object.toString());
                    writer.write(CloseTag);
                } else {
                    throw new IllegalArgumentException("SZRPCEncoder." +
                        "IntegerEncoder.encodeObject: null writer.");
                }
            } else {
                throw new IllegalArgumentException("SZRPCEncoder." +
                    "IntegerEncoder.encodeObject: null object.");
            }
        }
    }

// --

    private static final class ByteArrayEncoder extends SZRPCEncoder {

        /**
         * Only a byte array matches this type. Other primitive arrays are not assignable to it, so
         * they fall through to ObjectEncoder.
         */
        private static final Class ObjectType = byte[].class;
        private static final String RPCType = "base64";
        private static final String OpenTag = "<base64>";
        private static final String CloseTag = "</base64>";

        protected ByteArrayEncoder() {

        }

        protected Class objectType() {

            return ObjectType;
        }

        protected String rpcType() {

            return RPCType;
        }

        protected void encodeObject(Object object, PrintWriter writer,
            String defaultNamespaceName) {

            if (object != null) {
                if (writer != null) {
                    writer.write(OpenTag);
                    // Base64 from this package turns the raw bytes into the element's text.
                    writer.write(Base64.encode((byte[]) object));
                    writer.write(CloseTag);
                } else {
                    throw new IllegalArgumentException("SZRPCEncoder." +
                        "ByteArrayEncoder.encodeObject: null writer.");
                }
            } else {
                throw new IllegalArgumentException("SZRPCEncoder." +
                    "ByteArrayEncoder.encodeObject: null object.");
            }
        }
    }

// --

    private static final class DateEncoder extends SZRPCEncoder {

        /**
         * This encoder has no tags or type name of its own. Both its output and its type name come
         * from SZDateEncoder.
         */
        private static final Class ObjectType = Date.class;


        protected DateEncoder() {

        }

        protected Class objectType() {

            return ObjectType;
        }

        protected String rpcType() {

            // Delegating keeps Date, Calendar and SZDate reported under one identical type name.
            return szdateEncoder().rpcType();
        }

        protected void encodeObject(Object object, PrintWriter writer,
            String defaultNamespaceName) {

            if (object != null) {
                if (writer != null) {
                    // The Date is first wrapped as an SZDate so that the single ISO8601 formatter
                    // in SZDateEncoder produces the text.
                    object = SZDate.dateWithDate((Date) object);
                    szdateEncoder().encodeObject(object,
                        writer, defaultNamespaceName);
                } else {
                    throw new IllegalArgumentException("SZRPCEncoder." +
                        "DateEncoder.encodeObject: null writer.");
                }
            } else {
                throw new IllegalArgumentException("SZRPCEncoder." +
                    "DateEncoder.encodeObject: null object.");
            }
        }
    }

// --

    private static final class CalendarEncoder extends SZRPCEncoder {

        private static final Class ObjectType = Calendar.class;


        protected CalendarEncoder() {

        }

        protected Class objectType() {

            return ObjectType;
        }

        protected String rpcType() {

            return szdateEncoder().rpcType();
        }

        protected void encodeObject(Object object, PrintWriter writer,
            String defaultNamespaceName) {

            if (object != null) {
                if (writer != null) {
                    // getTime reduces the Calendar to a Date, which carries only the instant, so
                    // how the time is rendered is left to the SZDate formatter.
                    object = SZDate.dateWithDate(((Calendar) object).getTime());
                    szdateEncoder().encodeObject(object,
                        writer, defaultNamespaceName);
                } else {
                    throw new IllegalArgumentException("SZRPCEncoder." +
                        "CalendarEncoder.encodeObject: null writer.");
                }
            } else {
                throw new IllegalArgumentException("SZRPCEncoder." +
                    "CalendarEncoder.encodeObject: null object.");
            }
        }
    }

// --

    private static final class SZDateEncoder extends SZRPCEncoder {

        private static final Class ObjectType = SZDate.class;
        private static final String RPCType = "dateTime.iso8601";
        private static final String OpenTag = "<dateTime.iso8601>";
        private static final String CloseTag = "</dateTime.iso8601>";
        private static final String FormatterName = "ISO8601";
        /**
         * The formatter is looked up once by name when this class initializes, during the outer
         * static block, and every encoded date shares it.
         */
        private static final SZFormatter Formatter =
            SZFormatter.formatterWithName(FormatterName);


        protected SZDateEncoder() {

        }

        protected Class objectType() {

            return ObjectType;
        }

        protected String rpcType() {

            return RPCType;
        }

        protected void encodeObject(Object object, PrintWriter writer,
            String defaultNamespaceName) {

            if (object != null) {
                if (writer != null) {
                    writer.write(OpenTag);
                    // The element text is whatever the named formatter produces for the SZDate.
                    writer.write(Formatter.formatObject(object));
                    writer.write(CloseTag);
                } else {
                    throw new IllegalArgumentException("SZRPCEncoder." +
                        "SZDateEncoder.encodeObject: null writer.");
                }
            } else {
                throw new IllegalArgumentException("SZRPCEncoder." +
                    "SZDateEncoder.encodeObject: null object.");
            }
        }
    }

// --

    private static final class SZInvocationEncoder extends SZRPCEncoder {

        private static final Class ObjectType = SZInvocation.class;
        private static final String RPCType = "methodCall";
        private static final String OpenMethodCallTag = "<methodCall>";
        private static final String CloseMethodCallTag = "</methodCall>";
        private static final String OpenMethodNameTag = "<methodName>";
        private static final String CloseMethodNameTag = "</methodName>";
        private static final String OpenParamsTag = "<params>";
        private static final String CloseParamsTag = "</params>";
        private static final String OpenParamTag = "<param>";
        private static final String CloseParamTag = "</param>";
        private static final String OpenValueTag = "<value>";
        private static final String CloseValueTag = "</value>";

        protected SZInvocationEncoder() {

        }

        protected Class objectType() {

            return ObjectType;
        }

        protected String rpcType() {

            return RPCType;
        }

        /**
         * Writes a complete <methodCall> element rather than a value body, so it suits a request
         * document.
         */
        protected void encodeObject(Object object, PrintWriter writer,
            String defaultNamespaceName) {

            SZInvocation invocation;
            Object[] parameters;
            int length;
            Object argument;

            if (object != null) {
                if (writer != null) {
                    invocation = (SZInvocation) object;
                    parameters = invocation.arguments();
                    writer.write(OpenMethodCallTag);
                    writer.write(OpenMethodNameTag);
                    // A namespace prefixes the method name with a dot. For example, namespace
                    // "math" and name "add" give <methodName>math.add</methodName>, while a null
                    // namespace gives just add.
                    if (defaultNamespaceName != null) {
                        writer.write(defaultNamespaceName);
                        writer.write(".");
                    }
                    writer.write(invocation.name());
                    writer.write(CloseMethodNameTag);
                    // With no arguments, or a null argument array, the <params> element is left
                    // out entirely.
                    if (parameters != null && (length = parameters.length) > 0) {
                        writer.write(OpenParamsTag);
                        for (int index=0;index<length;index++) {
                            // A null argument is dropped completely, so later arguments move up
                            // one position. For example, the arguments (a, null, c) are written as
                            // two params, a and c.
                            if ((argument = parameters[ index ]) != null) {
                                writer.write(OpenParamTag);
                                writer.write(OpenValueTag);
                                // The namespace is passed down, but among these encoders only
                                // nested invocations use it.
                                encode(argument, writer, defaultNamespaceName);
                                writer.write(CloseValueTag);
                                writer.write(CloseParamTag);
                            }
                        }
                        writer.write(CloseParamsTag);
                    }
                    writer.write(CloseMethodCallTag);
                } else {
                    throw new IllegalArgumentException("SZRPCEncoder." +
                        "SZInvocationEncoder.encodeObject: null writer.");
                }
            } else {
                throw new IllegalArgumentException("SZRPCEncoder." +
                    "SZInvocationEncoder.encodeObject: null object.");
            }
        }
    }

// --

    private static final class ThrowableEncoder extends SZRPCEncoder {

        /**
         * This offset is added to or subtracted from the class hash in codeForObject.
         */
        private static final int LowerCodeOffset = 32769;
        private static final int UpperCodeOffset = 32001;

        private static final Class ObjectType = Throwable.class;
        private static final String RPCType = "fault";
        private static final String OpenFaultTag = "<fault>";
        private static final String CloseFaultTag = "</fault>";
        private static final String OpenValueTag = "<value>";
        private static final String CloseValueTag = "</value>";
        private static final String FaultCodeKey = "faultCode";
        private static final String FaultStringKey = "faultString";

        protected ThrowableEncoder() {

        }

        protected Class objectType() {

            return ObjectType;
        }

        protected String rpcType() {

            return RPCType;
        }

        // Derives the fault code from the class hash, pushed away from zero.
        private Number codeForObject(Object object) {

            int code;

            if (object != null) {
                // Class does not override hashCode, so this identity hash is fixed for each class
                // within one JVM but can differ between runs.
                code = object.getClass().hashCode();
                // For example, a hash of 100 gives 32869 and a hash of -100 gives -32869. Because
                // int arithmetic wraps, a hash of 2147483647 gives -2147450880.
                return new Integer(code < 0 ?
                    code - LowerCodeOffset : LowerCodeOffset + code);
            } else {
                throw new IllegalArgumentException("SZRPCEncoder." +
                    "ThrowableEncoder.codeForObject: null object.");
            }
        }

        protected void encodeObject(Object object, PrintWriter writer,
            String defaultNamespaceName) {

            Map dictionary;
            StringBuffer buffer;

            if (object != null) {
                if (writer != null) {
                    dictionary = new HashMap();
                    buffer = new StringBuffer();
                    // A fault is sent as a struct with two members: faultCode, written as an
                    // <int>, and faultString.
                    dictionary.put(FaultCodeKey, codeForObject(object));
                    buffer.append(SZRuntime.unqualifiedClassNameForObject(object));
                    buffer.append(": ");
                    // The text is the unqualified class name, a colon and the message. A null
                    // message is appended as the text "null", giving for example
                    // "IllegalStateException: null".
                    buffer.append(((Throwable) object).getMessage());
                    dictionary.put(FaultStringKey, buffer.toString());
                    writer.write(OpenFaultTag);
                    writer.write(OpenValueTag);
                    // encode picks MapEncoder for the HashMap, so the two members appear in
                    // HashMap iteration order rather than in the order they were put.
                    encode(dictionary, writer, defaultNamespaceName);
                    writer.write(CloseValueTag);
                    writer.write(CloseFaultTag);
                } else {
                    throw new IllegalArgumentException("SZRPCEncoder." +
                        "ThrowableEncoder.encodeObject: null writer.");
                }
            } else {
                throw new IllegalArgumentException("SZRPCEncoder." +
                    "ThrowableEncoder.encodeObject: null object.");
            }
        }
    }

// --

    private static final class MapEncoder extends SZRPCEncoder {

        private static final Class ObjectType = Map.class;
        private static final String RPCType = "struct";
        private static final String OpenStructTag = "<struct>";
        private static final String CloseStructTag = "</struct>";
        private static final String OpenMemberTag = "<member>";
        private static final String CloseMemberTag = "</member>";
        private static final String OpenNameTag = "<name>";
        private static final String CloseNameTag = "</name>";
        private static final String OpenValueTag = "<value>";
        private static final String CloseValueTag = "</value>";

        protected MapEncoder() {

        }

        protected Class objectType() {

            return ObjectType;
        }

        protected String rpcType() {

            return RPCType;
        }

        protected void encodeObject(Object object, PrintWriter writer,
            String defaultNamespaceName) {

            Map map;
            Collection keys;
            Object value;

            if (object != null) {
                if (writer != null) {
                    map = (Map) object;
                    // Members are written in the map's own key iteration order. A HashMap
                    // therefore gives no fixed order, while a LinkedHashMap keeps its insertion
                    // order.
                    keys = map.keySet();
                    writer.write(OpenStructTag);
                    if (keys != null) {
                        for (Object key : keys) {
                            // An entry whose value is null is skipped entirely, so its key does
                            // not appear in the struct at all.
                            if ((value = map.get(key)) != null) {
                                writer.write(OpenMemberTag);
                                writer.write(OpenNameTag);
                                // '&' is replaced first so that the '&' in the "&lt;" and "&gt;"
                                // added afterwards is not escaped a second time. Unlike
                                // StringEncoder, this leaves quotes and chars above 127 unchanged
                                // in member names.
                                writer.write(key.toString().replace("&", "&amp;")
                                    .replace("<", "&lt;").replace(">", "&gt;"));
                                writer.write(CloseNameTag);
                                writer.write(OpenValueTag);
                                // Each value is encoded through the general scan, so nested maps
                                // and collections recurse with the same namespace.
                                encode(value, writer, defaultNamespaceName);
                                writer.write(CloseValueTag);
                                writer.write(CloseMemberTag);
                            }
                        }
                    }
                    writer.write(CloseStructTag);
                } else {
                    throw new IllegalArgumentException("SZRPCEncoder." +
                        "MapEncoder.encodeObject: null writer.");
                }
            } else {
                throw new IllegalArgumentException("SZRPCEncoder." +
                    "MapEncoder.encodeObject: null object.");
            }
        }
    }

// --

    private static final class CollectionEncoder extends SZRPCEncoder {

        private static final Class ObjectType = Collection.class;
        private static final String RPCType = "array";
        private static final String OpenArrayTag = "<array>";
        private static final String CloseArrayTag = "</array>";
        private static final String OpenDataTag  = "<data>";
        private static final String CloseDataTag = "</data>";
        private static final String OpenValueTag = "<value>";
        private static final String CloseValueTag = "</value>";

        protected CollectionEncoder() {

        }

        protected Class objectType() {

            return ObjectType;
        }

        protected String rpcType() {

            return RPCType;
        }

        protected void encodeObject(Object object, PrintWriter writer,
            String defaultNamespaceName) {

            Collection collection;

            if (object != null) {
                if (writer != null) {
                    collection = (Collection) object;
                    writer.write(OpenArrayTag);
                    writer.write(OpenDataTag);
                    // Elements are written in the collection's iteration order, which for a List
                    // is its index order.
                    for (Object element : collection) {
                        writer.write(OpenValueTag);
                        // A null element still gets an empty <value></value>, so later elements
                        // keep their positions. This differs from SZInvocationEncoder, which drops
                        // null arguments.
                        if (element != null) {
                            encode(element, writer, defaultNamespaceName);
                        }
                        writer.write(CloseValueTag);
                    }
                    writer.write(CloseDataTag);
                    writer.write(CloseArrayTag);
                } else {
                    throw new IllegalArgumentException("SZRPCEncoder." +
                        "CollectionEncoder.encodeObject: null writer.");
                }
            } else {
                throw new IllegalArgumentException("SZRPCEncoder." +
                    "CollectionEncoder.encodeObject: null object.");
            }
        }
    }

// Static Attributes...

    private static final String Header = (
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    /**
     * These outer tags are used only by encodeResponse, and each inner encoder declares its own
     * copies. As constant strings, they are usable there even though they are declared at the end
     * of the class.
     */
    private static final String OpenMethodResponseTag = (
        "<methodResponse>");
    private static final String CloseMethodResponseTag = (
        "</methodResponse>");
    private static final String OpenParamsTag = (
        "<params>");
    private static final String CloseParamsTag = (
        "</params>");
    private static final String OpenParamTag = (
        "<param>");
    private static final String CloseParamTag = (
        "</param>");
    private static final String OpenValueTag = (
        "<value>");
    private static final String CloseValueTag = (
        "</value>");
}
