package chart.s57;

/** Attribute values as text for the symbol keys and labels of S57FileReader and S57SymbolTable. */
public final class AttributeFormatter {

	/** Light characteristics (LITCHR 1..29) as chart abbreviations. */
	private static final String[] LIGHT_CHARACTERS = {"", "F", "Fl", "LFl", "Q", "VQ", "UQ", "Iso", "Oc", "IQ",
			"IVQ", "IUQ", "Mo", "FFl", "Fl+LFl", "OcFl", "FLFl", "Al.Oc", "Al.LFl", "Al.Fl", "Al.Gr", "F", "F", "F", "F",
			"Q+LFl", "VQ+LFl", "UQ+LFl", "Al", "F+Al.Fl"};

	/**
	 * The value as the symbol table writes it: enumerations and integers as digits ("3"), lists
	 * as stored ("2,6"), floats and text as they are; "" for a missing attribute.
	 */
	public static String format(Attribute attribute, AttributeCode code) {
		if (attribute == null || attribute.value == null) {
			return "";
		}
		return String.valueOf(attribute.value);
	}

	/** The value as a chart abbreviation: LITCHR 2 gives "Fl"; other codes as format() does. */
	public static String formatCode(Attribute attribute, AttributeCode code) {
		if (code == AttributeCode.LITCHR && attribute != null && attribute.value instanceof Long) {
			long value = (Long) attribute.value;
			if (value > 0 && value < LIGHT_CHARACTERS.length) {
				return LIGHT_CHARACTERS[(int) value];
			}
		}
		return format(attribute, code);
	}
}
