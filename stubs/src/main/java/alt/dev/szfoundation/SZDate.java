// Stand-in for the maker's foundation library alt.dev.szfoundation, which no registry serves:
// only the members that SZRPC calls.
package alt.dev.szfoundation;

import java.util.Date;

public class SZDate extends Date {

	//
	// Constructors
	public SZDate(long aTime) {
		super(aTime);
	}

	//
	// Services
	public static SZDate dateWithDate(Date aDate) {
		if (aDate != null) {
			return new SZDate(aDate.getTime());
		} else {
			throw new IllegalArgumentException("SZDate.dateWithDate: null date.");
		}
	}

}
