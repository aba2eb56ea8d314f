/*
 * Plain holder of a session's title, summary, time, distance and version, plus attribute and
 * history collections.
 */
package app.overlay;

import java.util.ArrayList;
import java.util.HashMap;

public final class SessionState {
	public long timestamp;
	public double distance;
	public String title;
	public String summary;
	public int version;
	public final HashMap attributes = new HashMap();
	public final ArrayList history = new ArrayList();
}
