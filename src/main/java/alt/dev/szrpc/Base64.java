package alt.dev.szrpc;

public final class Base64 {

	/**
	 * Encodes the input byte array to a char array using the Base64 dictionary.
	 *
	 * @param aValue byte array to be encoded
	 * @return encoded char array
	 */
	public static char[] encode(byte[] aValue) {
		char[] data = new char[((aValue.length + 2) / 3) * 4];
		for (int read = 0, write = 0; read < aValue.length; read += 3, write += 4) {
			boolean readFirst = false;
			boolean readSecond = false;
			int buffer = (0xFF & aValue[read]) << 8;
			if ((read + 1) < aValue.length) {
				buffer |= (0xFF & aValue[read + 1]);
				readFirst = true;
			}
			buffer <<= 8;
			if ((read + 2) < aValue.length) {
				buffer |= (0xFF & aValue[read + 2]);
				readSecond = true;
			}
			data[write + 3] = alphabet[(readSecond) ? (buffer & 0x3F) : 64];
			buffer >>= 6;
			data[write + 2] = alphabet[(readFirst) ? (buffer & 0x3F) : 64];
			buffer >>= 6;
			data[write + 1] = alphabet[buffer & 0x3F];
			buffer >>= 6;
			data[write] = alphabet[buffer & 0x3F];
		}

		return data;

	}

	/**
	 * Decodes a Base64 encoded byte array.
	 *
	 * @param aValue encoded characters
	 * @return original data as a byte array
	 */
	public static byte[] decode(byte[] aValue) {
		byte[] baseData;
		int length = (aValue.length + 3) / 4 * 3;
		if (aValue.length > 0 && aValue[aValue.length - 1] == '=') {
			length--;
		}
		if (aValue.length > 1 && aValue[aValue.length - 2] == '=') {
			length--;
		}
		baseData = new byte[length];
		int out = 0;
		for (int in = 0, buffer = 0, chars = 0; in < aValue.length; in++) {
			byte code = codes[0xFF & aValue[in]];
			if (code >= 0) {
				buffer = (buffer << 6) | code;
				chars += 6;
				if (chars >= 8) {
					baseData[out++] = (byte) ((buffer >> (chars -= 8)) & 0xFF);
				}
			}
		}
		if (out != baseData.length) {
			throw new RuntimeException("Error decoding BASE64 element: Miscalculated data length.");
		}
		return baseData;
	}

	/** The Base64 dictionary. */
	private static char[] alphabet =
	"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
	.toCharArray();

	/** The reverse lookup dictionary. */
	private static byte[] codes = new byte[256];

	static {
		for (int i = 0; i < 256; i++) {
			codes[i] = -1;
		}
		for (int i = 'A'; i <= 'Z'; i++) {
			codes[i] = (byte) (i - 'A');
		}
		for (int i = 'a'; i <= 'z'; i++) {
			codes[i] = (byte) (26 + i - 'a');
		}
		for (int i = '0'; i <= '9'; i++) {
			codes[i] = (byte) (52 + i - '0');
		}
		codes['+'] = 62;
		codes['/'] = 63;
	}

}
