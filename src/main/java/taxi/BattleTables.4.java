package taxi;

/**
 * Static holder of per-track wall point tables; the table is built on demand by buildTrack from
 * the literal coordinates below.
 */
public final class BattleTables {
	
	private static byte[] data;

	int offsetX;
	
	/**
	Builds the wall point table of the given track: three groups (0, 1, 2) of x, y points,
	each with a 0/1 flag. Returns null for an unknown track id.
	*/
	private static int[] buildTrack(byte id) {
		// Stays null when the switch falls to default, so callers must handle a null table for any
		// id outside 0 to 4.
		int[] points = null;
		// Each case fills groups 0, 1 and 2 in that order. Within a group, points are listed in
		// path order, and consecutive points nearly always share either x or y, so the walls run
		// as horizontal and vertical runs.
		switch (id) {
		case 0:
			// Every track allocates the same 246 ints whatever its point count. Track 0 adds 25 +
			// 26 + 21 = 72 points. Adding points to any track must keep the total within what 246
			// slots hold.
			points = new int[246];
	        //начало 164 244
			addSegmentPoint(points, (byte) 0, 164, 244, (byte) 0);
			// Flag 1 points here come in adjacent pairs, for example (211,244) and (211,229), each
			// pair one short run apart. Keep both points of a pair together when editing.
			addSegmentPoint(points, (byte) 0, 211, 244, (byte) 1);
			addSegmentPoint(points, (byte) 0, 211, 229, (byte) 1);
			addSegmentPoint(points, (byte) 0, 252, 229, (byte) 0);
			addSegmentPoint(points, (byte) 0, 252, 204, (byte) 1);
			addSegmentPoint(points, (byte) 0, 268, 204, (byte) 1);
			addSegmentPoint(points, (byte) 0, 268, 117, (byte) 0);
			addSegmentPoint(points, (byte) 0, 212, 117, (byte) 0);
			addSegmentPoint(points, (byte) 0, 212, 81, (byte) 1);
			addSegmentPoint(points, (byte) 0, 197, 81, (byte) 1);
			addSegmentPoint(points, (byte) 0, 197, 61, (byte) 0);
			addSegmentPoint(points, (byte) 0, 134, 61, (byte) 0);
			addSegmentPoint(points, (byte) 0, 134, 93, (byte) 0);
			addSegmentPoint(points, (byte) 0, 197, 93, (byte) 0);
			addSegmentPoint(points, (byte) 0, 197, 187, (byte) 0);
			addSegmentPoint(points, (byte) 0, 132, 187, (byte) 0);
			addSegmentPoint(points, (byte) 0, 132, 147, (byte) 1);
			addSegmentPoint(points, (byte) 0, 117, 147, (byte) 1);
			addSegmentPoint(points, (byte) 0, 117, 164, (byte) 0);
			addSegmentPoint(points, (byte) 0, 98, 164, (byte) 1);
			addSegmentPoint(points, (byte) 0, 98, 180, (byte) 1);
			addSegmentPoint(points, (byte) 0, 117, 180, (byte) 0);
			addSegmentPoint(points, (byte) 0, 117, 228, (byte) 0);
			addSegmentPoint(points, (byte) 0, 123, 228, (byte) 1);
			addSegmentPoint(points, (byte) 0, 123, 244, (byte) 1);
			addSegmentPoint(points, (byte) 1, 96, 245, (byte) 0);
			addSegmentPoint(points, (byte) 1, 30, 245, (byte) 0);
			addSegmentPoint(points, (byte) 1, 30, 202, (byte) 1);
			addSegmentPoint(points, (byte) 1, 44, 202, (byte) 1);
			addSegmentPoint(points, (byte) 1, 44, 227, (byte) 0);
			addSegmentPoint(points, (byte) 1, 69, 227, (byte) 0);
			addSegmentPoint(points, (byte) 1, 69, 166, (byte) 0);
			addSegmentPoint(points, (byte) 1, 85, 166, (byte) 0);
			addSegmentPoint(points, (byte) 1, 85, 125, (byte) 0);
			addSegmentPoint(points, (byte) 1, 44, 125, (byte) 0);
			addSegmentPoint(points, (byte) 1, 44, 154, (byte) 1);
			addSegmentPoint(points, (byte) 1, 28, 154, (byte) 1);
			// Going out to (4,154) and back to (28,154) draws a dead-end spur. The repeated point
			// is what returns the path to the main wall, so removing it would join (4,154)
			// straight to (28,83).
			addSegmentPoint(points, (byte) 1, 4, 154, (byte) 0);
			addSegmentPoint(points, (byte) 1, 28, 154, (byte) 0);
			addSegmentPoint(points, (byte) 1, 28, 83, (byte) 1);
			addSegmentPoint(points, (byte) 1, 44, 83, (byte) 1);
			addSegmentPoint(points, (byte) 1, 44, 108, (byte) 0);
			addSegmentPoint(points, (byte) 1, 115, 108, (byte) 0);
			addSegmentPoint(points, (byte) 1, 115, 81, (byte) 1);
			addSegmentPoint(points, (byte) 1, 131, 81, (byte) 1);
			addSegmentPoint(points, (byte) 1, 131, 189, (byte) 0);
			addSegmentPoint(points, (byte) 1, 147, 189, (byte) 1);
			addSegmentPoint(points, (byte) 1, 147, 204, (byte) 1);
			addSegmentPoint(points, (byte) 1, 147, 229, (byte) 0);
			addSegmentPoint(points, (byte) 1, 124, 229, (byte) 1);
			addSegmentPoint(points, (byte) 1, 124, 245, (byte) 1);
	        //top
			addSegmentPoint(points, (byte) 2, 123, 5, (byte) 0);
			addSegmentPoint(points, (byte) 2, 171, 5, (byte) 0);
			addSegmentPoint(points, (byte) 2, 171, 44, (byte) 0);
			addSegmentPoint(points, (byte) 2, 211, 44, (byte) 0);
			addSegmentPoint(points, (byte) 2, 211, 81, (byte) 1);
			addSegmentPoint(points, (byte) 2, 195, 81, (byte) 1);
			addSegmentPoint(points, (byte) 2, 195, 141, (byte) 0);
			addSegmentPoint(points, (byte) 2, 132, 141, (byte) 0);
			addSegmentPoint(points, (byte) 2, 132, 82, (byte) 1);
			addSegmentPoint(points, (byte) 2, 117, 82, (byte) 1);
			addSegmentPoint(points, (byte) 2, 117, 60, (byte) 0);
			addSegmentPoint(points, (byte) 2, 90, 60, (byte) 1);
			addSegmentPoint(points, (byte) 2, 90, 44, (byte) 1);
			addSegmentPoint(points, (byte) 2, 156, 44, (byte) 0);
			addSegmentPoint(points, (byte) 2, 156, 20, (byte) 0);
			addSegmentPoint(points, (byte) 2, 124, 20, (byte) 0);
			addSegmentPoint(points, (byte) 2, 124, 44, (byte) 0);
			addSegmentPoint(points, (byte) 2, 69, 44, (byte) 0);
			addSegmentPoint(points, (byte) 2, 69, 21, (byte) 0);
			addSegmentPoint(points, (byte) 2, 106, 21, (byte) 1);
			addSegmentPoint(points, (byte) 2, 106, 5, (byte) 1);
			break;
		case 1:
			points = new int[246];
	        addSegmentPoint(points, (byte) 0, 85, 36, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 148, 36, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 148, 4, (byte) 0);
	        // (148,36) appears twice, before and after the detour to (148,4). The second copy,
	        // with flag 1, starts the next flagged pair.
	        addSegmentPoint(points, (byte) 0, 148, 36, (byte) 1);
	        addSegmentPoint(points, (byte) 0, 148, 52, (byte) 1);
	        addSegmentPoint(points, (byte) 0, 125, 52, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 125, 132, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 180, 132, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 180, 213, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 124, 213, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 124, 171, (byte) 1);
	        addSegmentPoint(points, (byte) 0, 108, 171, (byte) 1);

	        addSegmentPoint(points, (byte) 0, 108, 212, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 36, 212, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 36, 180, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 108, 180, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 108, 141, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 67, 141, (byte) 1);
	        addSegmentPoint(points, (byte) 0, 67, 125, (byte) 1);

	        // The spur to (67,103) returns to (67,125), the same point that ends the flagged pair
	        // just above.
	        addSegmentPoint(points, (byte) 0, 67, 103, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 67, 125, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 36, 125, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 36, 52, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 67, 52, (byte) 1);
	        addSegmentPoint(points, (byte) 0, 67, 36, (byte) 1);

	        //RIGHT
			addSegmentPoint(points, (byte) 1, 170, 37, (byte) 0);
			addSegmentPoint(points, (byte) 1, 277, 37, (byte) 0);
			addSegmentPoint(points, (byte) 1, 277, 179, (byte) 1);
			addSegmentPoint(points, (byte) 1, 260, 179, (byte) 1);
			addSegmentPoint(points, (byte) 1, 260, 212, (byte) 0);
			addSegmentPoint(points, (byte) 1, 196, 212, (byte) 0);
			addSegmentPoint(points, (byte) 1, 196, 180, (byte) 0);
			addSegmentPoint(points, (byte) 1, 260, 180, (byte) 0);
			addSegmentPoint(points, (byte) 1, 260, 140, (byte) 0);
			addSegmentPoint(points, (byte) 1, 227, 140, (byte) 1);
			addSegmentPoint(points, (byte) 1, 227, 124, (byte) 1);
			addSegmentPoint(points, (byte) 1, 261, 124, (byte) 0);
			addSegmentPoint(points, (byte) 1, 261, 53, (byte) 0);
			addSegmentPoint(points, (byte) 1, 226, 53, (byte) 0);
			// (226,108) is an out-and-back spur from the run at x 226. The next point goes back to
			// y 52 on the same x.
			addSegmentPoint(points, (byte) 1, 226, 108, (byte) 0);
			addSegmentPoint(points, (byte) 1, 226, 52, (byte) 0);
			addSegmentPoint(points, (byte) 1, 197, 52, (byte) 0);
			addSegmentPoint(points, (byte) 1, 197, 90, (byte) 1);
			addSegmentPoint(points, (byte) 1, 181, 90, (byte) 1);
			// The path leaves the flagged pair at (181,90), reaches (168,90) and returns to
			// (181,90) before going on to y 52.
			addSegmentPoint(points, (byte) 1, 168, 90, (byte) 0);
			addSegmentPoint(points, (byte) 1, 181, 90, (byte) 0);
			addSegmentPoint(points, (byte) 1, 181, 52, (byte) 0);
			addSegmentPoint(points, (byte) 1, 147, 52, (byte) 1);
			addSegmentPoint(points, (byte) 1, 147, 37, (byte) 1);

			//inner wall
			addSegmentPoint(points, (byte) 2, 84, 36, (byte) 0);
			addSegmentPoint(points, (byte) 2, 67, 36, (byte) 1);
			addSegmentPoint(points, (byte) 2, 67, 52, (byte) 1);
			addSegmentPoint(points, (byte) 2, 107, 52, (byte) 0);
			addSegmentPoint(points, (byte) 2, 107, 124, (byte) 0);
			addSegmentPoint(points, (byte) 2, 67, 124, (byte) 1);
			addSegmentPoint(points, (byte) 2, 67, 141, (byte) 1);
			addSegmentPoint(points, (byte) 2, 36, 141, (byte) 0);
			addSegmentPoint(points, (byte) 2, 36, 211, (byte) 0);
			addSegmentPoint(points, (byte) 2, 107, 211, (byte) 0);
			addSegmentPoint(points, (byte) 2, 107, 170, (byte) 1);
			addSegmentPoint(points, (byte) 2, 125, 170, (byte) 1);

			addSegmentPoint(points, (byte) 2, 125, 53, (byte) 0);
			addSegmentPoint(points, (byte) 2, 180, 53, (byte) 0);
			addSegmentPoint(points, (byte) 2, 180, 170, (byte) 1);
			addSegmentPoint(points, (byte) 2, 196, 170, (byte) 1);
			addSegmentPoint(points, (byte) 2, 196, 141, (byte) 0);
			addSegmentPoint(points, (byte) 2, 226, 141, (byte) 1);
			addSegmentPoint(points, (byte) 2, 226, 125, (byte) 1);
			addSegmentPoint(points, (byte) 2, 197, 125, (byte) 0);
			addSegmentPoint(points, (byte) 2, 197, 53, (byte) 0);
			addSegmentPoint(points, (byte) 2, 226, 53, (byte) 1);
			addSegmentPoint(points, (byte) 2, 226, 36, (byte) 1);
	        break;
		case 2:
			points = new int[246];
			//starting
			addSegmentPoint(points, (byte) 0, 51, 20, (byte) 0);
			addSegmentPoint(points, (byte) 0, 34, 20, (byte) 1);
			addSegmentPoint(points, (byte) 0, 34, 36, (byte) 1);
			addSegmentPoint(points, (byte) 0, 13, 36, (byte) 0);
			addSegmentPoint(points, (byte) 0, 13, 109, (byte) 0);
			addSegmentPoint(points, (byte) 0, 34, 109, (byte) 1);
			addSegmentPoint(points, (byte) 0, 34, 125, (byte) 1);
			addSegmentPoint(points, (byte) 0, 4, 125, (byte) 0);
			addSegmentPoint(points, (byte) 0, 4, 236, (byte) 0);
			addSegmentPoint(points, (byte) 0, 51, 236, (byte) 0);
			addSegmentPoint(points, (byte) 0, 51, 180, (byte) 0);
			// Spur to (17,180) and back to (51,180), the same pattern as the dead ends on the
			// other tracks.
			addSegmentPoint(points, (byte) 0, 17, 180, (byte) 0);
			addSegmentPoint(points, (byte) 0, 51, 180, (byte) 0);
			addSegmentPoint(points, (byte) 0, 51, 146, (byte) 1);
			addSegmentPoint(points, (byte) 0, 69, 146, (byte) 1);
			addSegmentPoint(points, (byte) 0, 69, 109, (byte) 0);
			addSegmentPoint(points, (byte) 0, 98, 109, (byte) 0);
			// Spur down to (98,164) and back to (98,109) before the flagged pair at x 106.
			addSegmentPoint(points, (byte) 0, 98, 164, (byte) 0);
			addSegmentPoint(points, (byte) 0, 98, 109, (byte) 0);
			addSegmentPoint(points, (byte) 0, 106, 109, (byte) 1);
			addSegmentPoint(points, (byte) 0, 106, 92, (byte) 1);
			addSegmentPoint(points, (byte) 0, 69, 92, (byte) 0);
			addSegmentPoint(points, (byte) 0, 69, 37, (byte) 0);
			addSegmentPoint(points, (byte) 0, 115, 36, (byte) 1);
			addSegmentPoint(points, (byte) 0, 115, 20, (byte) 1);

			//right
			addSegmentPoint(points, (byte) 1, 130, 19, (byte) 0);
			addSegmentPoint(points, (byte) 1, 245, 19, (byte) 0);
			addSegmentPoint(points, (byte) 1, 245, 66, (byte) 1);
			addSegmentPoint(points, (byte) 1, 229, 66, (byte) 1);
			addSegmentPoint(points, (byte) 1, 229, 37, (byte) 0);
			addSegmentPoint(points, (byte) 1, 173, 37, (byte) 0);
			addSegmentPoint(points, (byte) 1, 173, 138, (byte) 0);
			addSegmentPoint(points, (byte) 1, 246, 138, (byte) 1);
			addSegmentPoint(points, (byte) 1, 261, 138, (byte) 1);
			// (261,243) lies past the following point (261,211), so this run reaches y 243 and
			// comes back up along the same x.
			addSegmentPoint(points, (byte) 1, 261, 243, (byte) 0);
			addSegmentPoint(points, (byte) 1, 261, 211, (byte) 1);
			addSegmentPoint(points, (byte) 1, 244, 211, (byte) 1);
			addSegmentPoint(points, (byte) 1, 244, 237, (byte) 0);
			addSegmentPoint(points, (byte) 1, 172, 237, (byte) 0);
			addSegmentPoint(points, (byte) 1, 172, 181, (byte) 0);
			addSegmentPoint(points, (byte) 1, 211, 181, (byte) 1);
			addSegmentPoint(points, (byte) 1, 211, 165, (byte) 1);
			addSegmentPoint(points, (byte) 1, 172, 165, (byte) 0);
			addSegmentPoint(points, (byte) 1, 172, 139, (byte) 1);
			addSegmentPoint(points, (byte) 1, 157, 139, (byte) 1);
			addSegmentPoint(points, (byte) 1, 157, 109, (byte) 0);
			addSegmentPoint(points, (byte) 1, 106, 109, (byte) 1);
			addSegmentPoint(points, (byte) 1, 106, 93, (byte) 1);
			addSegmentPoint(points, (byte) 1, 157, 93, (byte) 0);
			addSegmentPoint(points, (byte) 1, 157, 37, (byte) 0);
			addSegmentPoint(points, (byte) 1, 114, 37, (byte) 1);
			addSegmentPoint(points, (byte) 1, 114, 19, (byte) 1);

	        //bottom
			addSegmentPoint(points, (byte) 2, 157, 236, (byte) 0);
			addSegmentPoint(points, (byte) 2, 68, 236, (byte) 0);
			addSegmentPoint(points, (byte) 2, 68, 181, (byte) 0);
			addSegmentPoint(points, (byte) 2, 98, 181, (byte) 1);
			addSegmentPoint(points, (byte) 2, 98, 164, (byte) 1);
			// The path goes to (69,164) and back to x 99, one unit off the flagged pair at x 98
			// just above.
			addSegmentPoint(points, (byte) 2, 69, 164, (byte) 0);
			addSegmentPoint(points, (byte) 2, 99, 164, (byte) 1);
			addSegmentPoint(points, (byte) 2, 99, 182, (byte) 1);
			addSegmentPoint(points, (byte) 2, 156, 182, (byte) 0);
			addSegmentPoint(points, (byte) 2, 156, 210, (byte) 1);
			addSegmentPoint(points, (byte) 2, 172, 210, (byte) 1);
			addSegmentPoint(points, (byte) 2, 172, 181, (byte) 0);
			addSegmentPoint(points, (byte) 2, 244, 181, (byte) 0);
			addSegmentPoint(points, (byte) 2, 244, 211, (byte) 1);
			addSegmentPoint(points, (byte) 2, 261, 211, (byte) 1);
			addSegmentPoint(points, (byte) 2, 261, 177, (byte) 0);
			addSegmentPoint(points, (byte) 2, 261, 139, (byte) 1);
			addSegmentPoint(points, (byte) 2, 245, 139, (byte) 1);
			addSegmentPoint(points, (byte) 2, 245, 165, (byte) 0);
			addSegmentPoint(points, (byte) 2, 172, 165, (byte) 0);
			addSegmentPoint(points, (byte) 2, 172, 137, (byte) 1);
			addSegmentPoint(points, (byte) 2, 157, 137, (byte) 1);
			addSegmentPoint(points, (byte) 2, 157, 165, (byte) 0);
			addSegmentPoint(points, (byte) 2, 98, 165, (byte) 1);
			addSegmentPoint(points, (byte) 2, 98, 180, (byte) 1);
			addSegmentPoint(points, (byte) 2, 157, 180, (byte) 0);
			break;
		case 3:
			points = new int[246];
			// Track 3 has its longest path in group 0, while group 2 ("top left") is the shortest
			// at 11 points.
			addSegmentPoint(points, (byte) 0, 178, 236, (byte) 0);
			addSegmentPoint(points, (byte) 0, 235, 236, (byte) 1);
			addSegmentPoint(points, (byte) 0, 235, 221, (byte) 1);
			addSegmentPoint(points, (byte) 0, 260, 221, (byte) 0);
			addSegmentPoint(points, (byte) 0, 260, 187, (byte) 1);
			addSegmentPoint(points, (byte) 0, 276, 187, (byte) 1);
			addSegmentPoint(points, (byte) 0, 276, 54, (byte) 0);
			addSegmentPoint(points, (byte) 0, 235, 54, (byte) 1);
			addSegmentPoint(points, (byte) 0, 235, 69, (byte) 1);
			addSegmentPoint(points, (byte) 0, 260, 69, (byte) 0);
			addSegmentPoint(points, (byte) 0, 260, 92, (byte) 0);
			addSegmentPoint(points, (byte) 0, 236, 92, (byte) 0);
			addSegmentPoint(points, (byte) 0, 236, 133, (byte) 1);
			addSegmentPoint(points, (byte) 0, 236, 150, (byte) 1);
			addSegmentPoint(points, (byte) 0, 213, 150, (byte) 0);
			addSegmentPoint(points, (byte) 0, 213, 195, (byte) 1);
			addSegmentPoint(points, (byte) 0, 197, 195, (byte) 1);
			addSegmentPoint(points, (byte) 0, 197, 173, (byte) 0);
			addSegmentPoint(points, (byte) 0, 121, 173, (byte) 0);
			addSegmentPoint(points, (byte) 0, 121, 189, (byte) 0);
			addSegmentPoint(points, (byte) 0, 108, 189, (byte) 0);
			addSegmentPoint(points, (byte) 0, 108, 219, (byte) 0);
			addSegmentPoint(points, (byte) 0, 147, 219, (byte) 1);
			addSegmentPoint(points, (byte) 0, 147, 236, (byte) 1);
	        //inner wall
			addSegmentPoint(points, (byte) 1, 138, 93, (byte) 0);
			addSegmentPoint(points, (byte) 1, 196, 93, (byte) 0);
			addSegmentPoint(points, (byte) 1, 196, 116, (byte) 1);
			addSegmentPoint(points, (byte) 1, 213, 116, (byte) 1);
			addSegmentPoint(points, (byte) 1, 213, 69, (byte) 0);
			addSegmentPoint(points, (byte) 1, 234, 69, (byte) 1);
			addSegmentPoint(points, (byte) 1, 234, 53, (byte) 1);
			addSegmentPoint(points, (byte) 1, 213, 53, (byte) 0);
			addSegmentPoint(points, (byte) 1, 213, 12, (byte) 0);
			addSegmentPoint(points, (byte) 1, 147, 12, (byte) 1);
			addSegmentPoint(points, (byte) 1, 147, 28, (byte) 1);
			// Spur to (147,49) and back to (147,28). It continues from the flagged pair ending at
			// (147,28).
			addSegmentPoint(points, (byte) 1, 147, 49, (byte) 0);
			addSegmentPoint(points, (byte) 1, 147, 28, (byte) 0);
			addSegmentPoint(points, (byte) 1, 109, 28, (byte) 0);
			addSegmentPoint(points, (byte) 1, 109, 51, (byte) 1);
			addSegmentPoint(points, (byte) 1, 93, 51, (byte) 1);
			addSegmentPoint(points, (byte) 1, 93, 220, (byte) 0);
			addSegmentPoint(points, (byte) 1, 59, 220, (byte) 1);
			addSegmentPoint(points, (byte) 1, 59, 236, (byte) 1);
			// (107,236) sits between two flagged runs on y 236, splitting the bottom edge at x
			// 107.
			addSegmentPoint(points, (byte) 1, 107, 236, (byte) 0);
			addSegmentPoint(points, (byte) 1, 147, 236, (byte) 1);
			addSegmentPoint(points, (byte) 1, 147, 222, (byte) 1);
			addSegmentPoint(points, (byte) 1, 108, 222, (byte) 0);
			addSegmentPoint(points, (byte) 1, 108, 173, (byte) 0);
			addSegmentPoint(points, (byte) 1, 147, 173, (byte) 1);
			addSegmentPoint(points, (byte) 1, 147, 157, (byte) 1);
			addSegmentPoint(points, (byte) 1, 138, 157, (byte) 0);
	        //top left
			addSegmentPoint(points, (byte) 2, 43, 13, (byte) 0);
			addSegmentPoint(points, (byte) 2, 21, 13, (byte) 0);
			addSegmentPoint(points, (byte) 2, 21, 178, (byte) 1);
			addSegmentPoint(points, (byte) 2, 37, 178, (byte) 1);
			addSegmentPoint(points, (byte) 2, 37, 74, (byte) 0);
			addSegmentPoint(points, (byte) 2, 60, 74, (byte) 0);
			addSegmentPoint(points, (byte) 2, 60, 92, (byte) 0);
			addSegmentPoint(points, (byte) 2, 92, 92, (byte) 0);
			addSegmentPoint(points, (byte) 2, 92, 29, (byte) 0);
			addSegmentPoint(points, (byte) 2, 58, 29, (byte) 1);
			addSegmentPoint(points, (byte) 2, 58, 13, (byte) 1);
			break;
		case 4:
			points = new int[246];
	        //top wall
			addSegmentPoint(points, (byte) 0, 76, 14, (byte) 0);
			addSegmentPoint(points, (byte) 0, 98, 14, (byte) 0);
			addSegmentPoint(points, (byte) 0, 98, 29, (byte) 0);
			addSegmentPoint(points, (byte) 0, 98, 14, (byte) 0);
			addSegmentPoint(points, (byte) 0, 228, 14, (byte) 0);
			addSegmentPoint(points, (byte) 0, 228, 26, (byte) 1);
			addSegmentPoint(points, (byte) 0, 245, 26, (byte) 1);
			addSegmentPoint(points, (byte) 0, 245, 45, (byte) 0);
			addSegmentPoint(points, (byte) 0, 259, 45, (byte) 1);
			addSegmentPoint(points, (byte) 0, 259, 60, (byte) 1);
			addSegmentPoint(points, (byte) 0, 244, 60, (byte) 0);
			addSegmentPoint(points, (byte) 0, 244, 99, (byte) 1);
			addSegmentPoint(points, (byte) 0, 229, 99, (byte) 1);
			addSegmentPoint(points, (byte) 0, 229, 124, (byte) 0);
			addSegmentPoint(points, (byte) 0, 202, 124, (byte) 0);
			// Spur up to (202,91) and back to (202,124) along the same vertical run.
			addSegmentPoint(points, (byte) 0, 202, 91, (byte) 0);
			addSegmentPoint(points, (byte) 0, 202, 124, (byte) 0);
			addSegmentPoint(points, (byte) 0, 131, 124, (byte) 0);
			addSegmentPoint(points, (byte) 0, 131, 94, (byte) 0);
			addSegmentPoint(points, (byte) 0, 180, 94, (byte) 0);
			addSegmentPoint(points, (byte) 0, 180, 63, (byte) 0);
			addSegmentPoint(points, (byte) 0, 203, 63, (byte) 1);
			addSegmentPoint(points, (byte) 0, 203, 44, (byte) 1);
			addSegmentPoint(points, (byte) 0, 165, 44, (byte) 0);
			addSegmentPoint(points, (byte) 0, 165, 77, (byte) 0);
			addSegmentPoint(points, (byte) 0, 76, 77, (byte) 0);

			addSegmentPoint(points, (byte) 1, 60, 29, (byte) 0);
			addSegmentPoint(points, (byte) 1, 41, 29, (byte) 0);
			addSegmentPoint(points, (byte) 1, 41, 43, (byte) 0);
			addSegmentPoint(points, (byte) 1, 41, 29, (byte) 0);
			addSegmentPoint(points, (byte) 1, 21, 29, (byte) 0);
			addSegmentPoint(points, (byte) 1, 21, 123, (byte) 0);
			addSegmentPoint(points, (byte) 1, 67, 123, (byte) 1);
			addSegmentPoint(points, (byte) 1, 67, 140, (byte) 1);
			addSegmentPoint(points, (byte) 1, 45, 140, (byte) 0);
			addSegmentPoint(points, (byte) 1, 45, 185, (byte) 0);
			// Spur out to (32,185) and back to (45,185), then on down the same x to the flagged
			// pair.
			addSegmentPoint(points, (byte) 1, 32, 185, (byte) 0);
			addSegmentPoint(points, (byte) 1, 45, 185, (byte) 0);
			addSegmentPoint(points, (byte) 1, 45, 219, (byte) 1);
			addSegmentPoint(points, (byte) 1, 45, 235, (byte) 1);
			addSegmentPoint(points, (byte) 1, 93, 235, (byte) 0);
			addSegmentPoint(points, (byte) 1, 93, 203, (byte) 1);
			addSegmentPoint(points, (byte) 1, 77, 203, (byte) 1);
			addSegmentPoint(points, (byte) 1, 77, 172, (byte) 0);
			addSegmentPoint(points, (byte) 1, 116, 172, (byte) 0);
			addSegmentPoint(points, (byte) 1, 116, 140, (byte) 0);
			addSegmentPoint(points, (byte) 1, 66, 140, (byte) 1);
			addSegmentPoint(points, (byte) 1, 66, 124, (byte) 1);
			addSegmentPoint(points, (byte) 1, 117, 124, (byte) 0);
			addSegmentPoint(points, (byte) 1, 117, 94, (byte) 0);
			addSegmentPoint(points, (byte) 1, 60, 94, (byte) 0);

			addSegmentPoint(points, (byte) 2, 93, 189, (byte) 0);
			addSegmentPoint(points, (byte) 2, 122, 189, (byte) 0);
			addSegmentPoint(points, (byte) 2, 122, 197, (byte) 0);
			addSegmentPoint(points, (byte) 2, 122, 189, (byte) 0);
			addSegmentPoint(points, (byte) 2, 156, 189, (byte) 0);
			addSegmentPoint(points, (byte) 2, 156, 237, (byte) 0);
			addSegmentPoint(points, (byte) 2, 203, 237, (byte) 1);
			addSegmentPoint(points, (byte) 2, 203, 222, (byte) 1);
			addSegmentPoint(points, (byte) 2, 228, 222, (byte) 0);
			addSegmentPoint(points, (byte) 2, 228, 178, (byte) 0);
			// (208,178) is a spur off (228,178). The return point at (228,178) carries flag 1 and
			// opens the flagged pair that ends at (244,178).
			addSegmentPoint(points, (byte) 2, 208, 178, (byte) 0);
			addSegmentPoint(points, (byte) 2, 228, 178, (byte) 1);
			addSegmentPoint(points, (byte) 2, 244, 178, (byte) 1);
			addSegmentPoint(points, (byte) 2, 244, 134, (byte) 0);
			addSegmentPoint(points, (byte) 2, 244, 98, (byte) 1);
			addSegmentPoint(points, (byte) 2, 229, 98, (byte) 1);
			addSegmentPoint(points, (byte) 2, 229, 125, (byte) 0);
			addSegmentPoint(points, (byte) 2, 187, 125, (byte) 1);
			addSegmentPoint(points, (byte) 2, 187, 140, (byte) 1);
			addSegmentPoint(points, (byte) 2, 132, 140, (byte) 0);
			addSegmentPoint(points, (byte) 2, 132, 154, (byte) 1);
			addSegmentPoint(points, (byte) 2, 117, 154, (byte) 1);
			addSegmentPoint(points, (byte) 2, 117, 172, (byte) 0);
			addSegmentPoint(points, (byte) 2, 77, 172, (byte) 0);
			addSegmentPoint(points, (byte) 2, 77, 201, (byte) 1);
			addSegmentPoint(points, (byte) 2, 93, 201, (byte) 1);
			break;
		// Unknown ids allocate nothing and leave points null.
		default:
			break;
		}
		return points;
	}
	
}
