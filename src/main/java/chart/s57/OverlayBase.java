package chart.s57;

/**
 * Drawing layers (0..10 in the renderer) of the objects S57FileReader makes: areas from
 * priorityOf, above them the lines (GROUP_KIND), on top the points (KEY_KIND).
 */
public final class OverlayBase {
	public static final byte GROUP_KIND = 7;
	public static final byte KEY_KIND = 8;

	/**
	 * The layer of an area. Depth areas start at 1 (S57FileReader adds up to 3 for their depth
	 * class), land lies above them and other areas above land.
	 */
	public static int priorityOf(Feature f) {
		switch (f.type) {
			case M_COVR:
				return 0;
			case DEPARE:
			case DRGARE:
			case UNSARE:
				return 1;
			case LNDARE:
			case BUAARE:
				return 5;
			default:
				return 6;
		}
	}
}
