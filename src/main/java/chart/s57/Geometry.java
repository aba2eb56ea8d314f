package chart.s57;

import java.util.ArrayList;

/** The spatial part of a feature: its primitive and the vector records it points to (FSPT). */
public final class Geometry {
	/** Geometric primitives in the order of their S-57 PRIM codes (1 point, 2 line, 3 area). */
	public enum Primitive { NONE, POINT, LINE, AREA }

	public Primitive primitive = Primitive.NONE;
	public final ArrayList<NodeRef> nodeRefs = new ArrayList<>();

	/** The primitive for a PRIM code; codes outside 1..3 give NONE. */
	public static Primitive primitiveOf(int code) {
		return code >= 1 && code <= 3 ? Primitive.values()[code] : Primitive.NONE;
	}
}
