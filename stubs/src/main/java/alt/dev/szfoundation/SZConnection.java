// Stand-in for the maker's foundation library alt.dev.szfoundation, which no registry serves:
// only the members that SZRPC calls.
package alt.dev.szfoundation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.InetAddress;

public interface SZConnection {

	public interface Delegate {

		/**
		 * Returns true if a connection from the given address should be accepted.
		 */
		public boolean accept(InetAddress anAddress,
							  Object anObject,
							  SZInvocation anInvocation);

	}

	public interface Proxy {

		public Object invoke(SZInvocation anInvocation) throws InvocationException;

		public Object protocol();

	}

	public static class InvocationException extends Exception implements Externalizable {

		//
		// Instance Variables
		private String _message = null;

		//
		// Constructors
		public InvocationException(String aMessage) {
			super(aMessage);
			_message = aMessage;
		}

		//
		// Access
		public String getMessage() {
			return _message;
		}

		//
		// Externalizable
		public void writeExternal(ObjectOutput anOutput) throws IOException {
			anOutput.writeObject(getMessage());
		}

		public void readExternal(ObjectInput anInput) throws IOException, ClassNotFoundException {
			_message = (String)anInput.readObject();
		}

	}

}
