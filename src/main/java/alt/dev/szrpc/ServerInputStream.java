package alt.dev.szrpc;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most the given number of bytes of a request body, then reports the end of the stream.
 * Closing it leaves the wrapped stream open for the next request on the connection.
 */
final class ServerInputStream extends InputStream {

	//
	// Instance Variables
	private InputStream _stream = null;

	private int _length = 0;

	//
	// Constructors
	ServerInputStream(InputStream aStream,
					  int aLength) {
		super();
		if (aStream != null) {
			_stream = aStream;
			_length = aLength;
		} else {
			throw new IllegalArgumentException("ServerInputStream: null input stream.");
		}
	}

	//
	// Services
	public int read() throws IOException {
		int result = -1;
		if (_length > 0) {
			result = _stream.read();
			_length = (result >= 0) ? (_length - 1) : 0;
		}
		return result;
	}

	public int read(byte[] aBuffer,
					int anOffset,
					int aLength) throws IOException {
		int result = -1;
		if (_length > 0) {
			result = _stream.read(aBuffer, anOffset, Math.min(aLength, _length));
			_length = (result >= 0) ? (_length - result) : 0;
		}
		return result;
	}

	public void close() {
		// The connection's stream stays open.
	}

}
