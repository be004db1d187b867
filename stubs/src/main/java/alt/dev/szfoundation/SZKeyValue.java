// Stand-in for the maker's foundation library alt.dev.szfoundation, which no registry serves:
// only the members that SZRPC calls.
package alt.dev.szfoundation;

import java.lang.reflect.Method;

public final class SZKeyValue {

	//
	// Services
	/**
	 * Returns the value of the object's no-argument method named by the key, of any visibility.
	 */
	public static Object valueForKey(Object anObject,
									 String aKey) throws Exception {
		if (anObject != null) {
			for (Class type = anObject.getClass(); type != null; type = type.getSuperclass()) {
				try {
					Method method = type.getDeclaredMethod(aKey);
					method.setAccessible(true);
					return method.invoke(anObject);
				} catch (NoSuchMethodException e) {
					// Look in the superclass.
				}
			}
			throw new NoSuchMethodException("SZKeyValue.valueForKey: unknown key '" + aKey + "'.");
		} else {
			throw new IllegalArgumentException("SZKeyValue.valueForKey: null object.");
		}
	}

}
