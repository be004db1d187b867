// Stand-in for the maker's foundation library alt.dev.szfoundation, which no registry serves:
// a map that keeps its entries.
package alt.dev.szfoundation;

import java.util.HashMap;

public class SZCache extends HashMap {

	//
	// Constructors
	public SZCache(int aCapacity) {
		super(aCapacity);
	}

}
