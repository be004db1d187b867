// Stand-in for the maker's foundation library alt.dev.szfoundation, which no registry serves:
// only the ISO8601 formatter that SZRPC uses.
package alt.dev.szfoundation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class SZFormatter {

	//
	// Constants
	private static final String ISO8601 = "ISO8601";

	private static final String ISO8601Pattern = "yyyyMMdd'T'HH:mm:ss";

	//
	// Instance Variables
	private SimpleDateFormat _format = null;

	//
	// Constructors
	private SZFormatter(String aPattern) {
		super();
		_format = new SimpleDateFormat(aPattern);
		_format.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	//
	// Services
	public static SZFormatter formatterWithName(String aName) {
		if (ISO8601.equals(aName)) {
			return new SZFormatter(ISO8601Pattern);
		} else {
			throw new IllegalArgumentException("SZFormatter.formatterWithName: unknown name '" + aName + "'.");
		}
	}

	public synchronized String formatObject(Object anObject) {
		return _format.format(anObject);
	}

	public synchronized Object parseObject(String aString) throws ParseException {
		return SZDate.dateWithDate(_format.parse(aString));
	}

}
