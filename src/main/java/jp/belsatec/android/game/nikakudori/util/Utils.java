/*
 * Maps a few exact screen widths to a tile width in pixels; any width not listed gives 0.
 */
package jp.belsatec.android.game.nikakudori.util;

public class Utils {

	public static int getPaiWidth(int width) {
		switch(width) {
		case 480:
			return 35;
		case 540:
			return 40;
		case 600:
			return 44;
		case 640:
			return 48;
		case 720:
			return 52;
		// 768 falls through to the 800 case, so both give 56.
		case 768:
			// 768 ~ 800
		case 800:
			return 56;
		case 1200:
			return 72;
		default:
			return 0;
		}
	}
}
