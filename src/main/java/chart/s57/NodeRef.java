package chart.s57;

/**
 * A feature's pointer to a vector record (FSPT): the record id, whether the edge runs against its
 * stored direction (ORNT 2) and whether it belongs to the outline (USAG other than 2, interior).
 */
public final class NodeRef {
	public long id;
	public boolean reversed;
	public boolean included = true;

	public NodeRef(long id, boolean reversed, boolean included) {
		this.id = id;
		this.reversed = reversed;
		this.included = included;
	}
}
