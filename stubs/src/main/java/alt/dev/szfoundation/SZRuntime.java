// Stand-in for the maker's foundation library alt.dev.szfoundation, which no registry serves:
// only the members that SZRPC calls.
package alt.dev.szfoundation;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;

public final class SZRuntime {

	//
	// Services
	/**
	 * Returns the object's class, or the object itself where it is a Class.
	 */
	public static Class classForObject(Object anObject) {
		if (anObject != null) {
			return (anObject instanceof Class) ? (Class)anObject : anObject.getClass();
		} else {
			throw new IllegalArgumentException("SZRuntime.classForObject: null object.");
		}
	}

	public static String unqualifiedClassNameForObject(Object anObject) {
		String name = classForObject(anObject).getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	public static Collection methodsForObject(Object anObject) {
		return Arrays.asList(classForObject(anObject).getMethods());
	}

	/**
	 * Returns the object's public method of that name, or null.
	 */
	public static Method methodWithNameInObject(String aName,
												Object anObject) {
		Method[] methods = classForObject(anObject).getMethods();
		for (int index = 0; index < methods.length; index++) {
			if (methods[index].getName().equals(aName)) {
				return methods[index];
			}
		}
		return null;
	}

}
