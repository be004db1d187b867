// Stand-in for the maker's foundation library alt.dev.szfoundation, which no registry serves:
// only the members that SZRPC calls, written through java.util.logging.
package alt.dev.szfoundation;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class SZLog {

	//
	// Constants
	private static final Logger Log = Logger.getLogger("alt.dev.szfoundation");

	//
	// Services
	public static void error(Object anObject) {
		log(Level.SEVERE, anObject);
	}

	public static void warning(Object anObject) {
		log(Level.WARNING, anObject);
	}

	public static void info(Object anObject) {
		log(Level.INFO, anObject);
	}

	public static void debug(Object anObject) {
		log(Level.FINE, anObject);
	}

	private static void log(Level aLevel,
							Object anObject) {
		if (anObject instanceof Throwable) {
			Log.log(aLevel, anObject.toString(), (Throwable)anObject);
		} else {
			Log.log(aLevel, String.valueOf(anObject));
		}
	}

}
