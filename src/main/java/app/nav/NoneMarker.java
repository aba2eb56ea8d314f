/*
 * Marker whose instances all compare equal, hash alike and print "none".
 */
package app.nav;

public final class NoneMarker {
	public boolean equals(final Object o) {
		return o instanceof NoneMarker;
	}

	public int hashCode() {
		return NoneMarker.class.hashCode();
	}

	public String toString() {
		return "none";
	}
}
