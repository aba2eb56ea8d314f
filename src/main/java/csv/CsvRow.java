package csv;

import java.util.regex.Pattern;

/**
 * One line of a delimited text file (a polar table), split at a literal delimiter. Cells are read
 * trimmed and without enclosing double quotes; a missing or empty cell reads as 0.
 */
public final class CsvRow {
	public final String[] cells;

	public CsvRow(String line, String delimiter) {
		this.cells = line.split(Pattern.quote(delimiter), -1);
	}

	public String text(int index) {
		if (index < 0 || index >= cells.length) {
			return "";
		}
		String cell = cells[index].trim();
		if (cell.length() >= 2 && cell.startsWith("\"") && cell.endsWith("\"")) {
			cell = cell.substring(1, cell.length() - 1).trim();
		}
		return cell;
	}

	/** The index of the first cell equal to name, ignoring case, or -1. */
	public int indexOf(String name) {
		for (int i = 0; i < cells.length; i++) {
			if (text(i).equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	public double number(int index) {
		String cell = text(index);
		return cell.length() == 0 ? 0.0 : Double.parseDouble(cell.replace(',', '.'));
	}

	public int integer(int index) {
		return (int) Math.round(number(index));
	}
}
