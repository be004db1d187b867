// Stand-in for the maker's foundation library alt.dev.szfoundation, which no registry serves:
// only the members that SZRPC calls.
package alt.dev.szfoundation;

public final class SZSystem {

	//
	// Instance Variables
	private static final ThreadGroup _group = new ThreadGroup("SZSystem");

	private static volatile boolean _shouldExit = false;

	static {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				_shouldExit = true;
			}
		});
	}

	//
	// Access
	public static ThreadGroup group() {
		return _group;
	}

	/**
	 * Returns true once the virtual machine shuts down.
	 */
	public static boolean shouldExit() {
		return _shouldExit;
	}

}
