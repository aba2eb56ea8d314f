package chart.s57;

import java.util.EnumMap;

/** One feature record (FRID) of a cell: its record id, object class, attributes and geometry. */
public final class Feature {
	public int id;
	public FeatureType type;
	public final EnumMap<AttributeCode, Attribute> attributes = new EnumMap<>(AttributeCode.class);
	public final Geometry geometry = new Geometry();
}
