// Stand-in for the maker's foundation library alt.dev.szfoundation, which no registry serves:
// only the members that SZRPC calls.
package alt.dev.szfoundation;

public final class SZRegistryInfo {

	//
	// Instance Variables
	private Object _registryObject = null;

	//
	// Constructors
	SZRegistryInfo(Object anObject) {
		super();
		_registryObject = anObject;
	}

	//
	// Access
	public Object registryObject() {
		return _registryObject;
	}

}
