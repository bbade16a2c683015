/*
 * Plain mutable rectangle given by its four edge coordinates, all zero by default.
 */
package taxi;

final class Rect {
	public int left, top, right, bottom;

	Rect() {
		left = 0;
		top = 0;
		right = 0;
		bottom = 0;
	}

	Rect(int xLeft, int yTop, int xRight, int yBottom) {
		left = xLeft;
		top = yTop;
		right = xRight;
		bottom = yBottom;
	}
}
