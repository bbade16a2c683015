/*
 * Orders records by their first byte only; later bytes never affect the order.
 */
package taxi;

import javax.microedition.rms.RecordComparator;

final class FirstByteComparator implements RecordComparator {
	public final int compare(byte r1[], byte r2[]) {
		// Signed compare: -1 precedes 0.
		if (r1[0] < r2[0])
		{
			return RecordComparator.PRECEDES;
		}

		if (r1[0] > r2[0]) {
			return RecordComparator.FOLLOWS;
		}

		return RecordComparator.EQUIVALENT;

	}
}
