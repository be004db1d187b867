// Stand-in for the maker's foundation library alt.dev.szfoundation, which no registry serves:
// only the members that SZRPC calls.
package alt.dev.szfoundation;

import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class SZInvocation {

	//
	// Instance Variables
	private String _name = null;

	private Object[] _arguments = null;

	//
	// Constructors
	public SZInvocation(String aName,
						Object[] anArguments) {
		super();
		if (aName != null) {
			_name = aName;
			_arguments = (anArguments != null) ? anArguments : new Object[0];
		} else {
			throw new IllegalArgumentException("SZInvocation: null name.");
		}
	}

	//
	// Access
	public String name() {
		return _name;
	}

	public Object[] arguments() {
		return _arguments;
	}

	//
	// Services
	public String toString() {
		return name() + Arrays.asList(arguments());
	}

	/**
	 * Runs the target's public method of this name whose parameters take the arguments.
	 */
	public Object invoke(Object aTarget) throws Exception {
		if (aTarget != null) {
			Method[] methods = aTarget.getClass().getMethods();
			for (int index = 0; index < methods.length; index++) {
				if (methods[index].getName().equals(name()) && takes(methods[index].getParameterTypes())) {
					methods[index].setAccessible(true);
					return methods[index].invoke(aTarget, arguments());
				}
			}
			throw new NoSuchMethodException("Unknown method '" + name() + "' in '" + aTarget.getClass().getName() + "'.");
		} else {
			throw new IllegalArgumentException("SZInvocation.invoke: null target.");
		}
	}

	private boolean takes(Class[] aTypes) {
		Object[] arguments = arguments();
		if (aTypes.length != arguments.length) {
			return false;
		}
		for (int index = 0; index < aTypes.length; index++) {
			Class type = MethodType.methodType(aTypes[index]).wrap().returnType();
			if ((arguments[index] != null) ? !type.isInstance(arguments[index]) : aTypes[index].isPrimitive()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the result of the target's method of that name, or null where it has none.
	 */
	public static Object invokeTargetMethod(Object aTarget,
											String aName,
											Object[] anArguments) {
		try {
			return new SZInvocation(aName, anArguments).invoke(aTarget);
		} catch (NoSuchMethodException e) {
			return null;
		} catch (Exception e) {
			throw new RuntimeException("SZInvocation.invokeTargetMethod: " + e);
		}
	}

}
