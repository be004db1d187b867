// Stand-in for the maker's foundation library alt.dev.szfoundation, which no registry serves:
// only the members that SZRPC and its callers use.
package alt.dev.szfoundation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class SZRegistry {

	//
	// Instance Variables
	private static final Map _infos = Collections.synchronizedMap(new HashMap());

	//
	// Services
	public static SZRegistryInfo infoWithKey(String aKey) {
		return (SZRegistryInfo)_infos.get(aKey);
	}

	/**
	 * Registers the object under the key; a null object takes the entry away.
	 */
	public static void register(String aKey,
								Object anObject) {
		if (anObject != null) {
			_infos.put(aKey, new SZRegistryInfo(anObject));
		} else {
			_infos.remove(aKey);
		}
	}

}
