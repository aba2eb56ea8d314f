/*
 * Stores a boat polar as polarMap, a table from Double wind speed to an AngleMap row of Integer
 * angle to Double boat speed. Speed queries use linear interpolation, first across wind speed in
 * rowForSpeed and then across angle in interpolate, and speedAt joins the two. load fills the
 * table from delimited text through loadDelimited or from XML through PolarXmlHandler, each time
 * replacing polarMap, and within this class every entry goes in through putValue. computeOptimums
 * and save read the table through speedAt, so they give meaningful results only after a load. The
 * public field row is scratch state that putValue and speedAt rewrite.
 */
package polar;

import util.StringUtils;

import csv.CsvRow;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import app.track.RouteManager;
import app.units.Angle;

import org.w3c.dom.Element;

public final class PolarData
{
	/**
	 * Parses XML polars in load and holds the DOM that save builds for XML output.
	 */
	public final PolarXmlHandler	handler;

	/**
	 * Wind speed (Double) to AngleMap row; load and loadDelimited replace it with a fresh empty
	 * map before reading.
	 */
	public SpeedMap polarMap;

	/**
	 * Integer wind speed to AngleOptimum, filled by computeOptimums; entries are only added or
	 * replaced, never removed.
	 */
	public final SpeedMap optimums;

	/**
	 * Last row touched: putValue leaves the row it wrote to here, and speedAt leaves the row it
	 * interpolated in, so the content depends on call order.
	 */
	public AngleMap row;

	public PolarData()
	{
		new Angle(0.);
		handler = new PolarXmlHandler();
		polarMap = new SpeedMap(1);
		optimums = new SpeedMap(0);
		new SpeedMap(0);
    }

	// Linear interpolation between the neighbouring angles of the row
	public static double interpolate(AngleMap rs, int angle)
	{
		// Returns the stored value when the angle is a key; otherwise interpolates between the
		// largest key below it and the first key above it. Below the smallest key, lower and
		// higher are both that key, so the slope is 0 and that key's value is returned; above the
		// largest key, or on an empty row, the result is 0.
		double value = 0;
		Double t = (Double) rs.get(angle);
		if (t == null)
		{
			// Sorted copy of the keys so neighbours are found in ascending angle order.
			TreeSet keys = new TreeSet(rs.keySet());
			if (!keys.isEmpty())
			{
				int lower = ((Integer) keys.first()).intValue();
				for (Iterator itr = keys.iterator(); itr.hasNext();)
				{
					int higher = ((Integer) itr.next()).intValue();
					if (higher > angle)
					{
						if (angle==55) {
							int x = angle+1;
							if (x==1) {
								x++;
							}
							angle = x-1;
						}
						double v1 = ((Double) rs.get(lower)).doubleValue();
						double v2 = ((Double) rs.get(higher)).doubleValue();
						double l1 = lower;
						double l2 = higher;
						double m = 0;
						// Line through (l1, v1) and (l2, v2): m is the slope and v1 becomes the
						// intercept. Example: 40 -> 5.0 and 60 -> 7.0 give m = 0.1 and intercept
						// (7*40 - 5*60)/(40 - 60) = 1, so angle 50 yields 0.1*50 + 1 = 6.0.
						if ((l2 - l1) != 0)
                        {
							m = ((v2 - v1) / ((l2 - l1)));
							v1 = ((v2 * l1 - v1 * l2) / (l1 - l2));
						}
						double angleValue = angle;
						value = m * angleValue + v1;
						break;
					}
					lower = higher;
				}
			}
		} else
		{
			value = t.doubleValue();
		}

		return value;
	}

    /**
     * Reads one line, returning null at end of input and an empty string on an IOException. Any
     * line containing a comma but no dot has every comma replaced by a dot, so "5,2" becomes "5.2"
     * before numbers are parsed.
     */
    public static String readLine(BufferedReader reader)
    {
    	String line;
    	try
    	{
    		line = reader.readLine();
    		if (line != null && !line.isEmpty() && line.contains(",") && !line.contains("."))
    		{
    			// Have comma-decimals instead dot-decimals
    			line = line.replace(",", ".");
    		}
    	}
    	catch (IOException ioe)
    	{
    		line = "";
    	}
    	return line;
    }

	// Best upwind and downwind VMG angle per wind speed
	public final void computeOptimums()
	{
		// For every wind speed key, in ascending order, samples speedAt at each whole angle 1..180
		// and projects the speed onto the wind axis as VMG = cos(angle) * speed. Example: 6.0 at
		// 40 degrees gives about 4.60, and 8.0 at 150 degrees about -6.93.
		double v;
		double vmg;
		double best = 0;
		TreeSet speeds = new TreeSet(polarMap.keySet());
		for (Iterator itr = speeds.iterator(); itr.hasNext();)
		{
			double wind = ((Double) itr.next()).doubleValue();
			int downwindAngle = 0;
			int upwindAngle = 0;
			double bestdownwind = 0;
			double bestupwind = 0;
			for (int a = 1; a <= 180; ++a)
			{
				v = speedAt(wind, a);
				if (v > best)
				{
					best = v;
				}
				vmg = Math.cos(	Math.toRadians(a)) * v;

				// Angles below 90 keep the largest positive VMG as upwind; 90 and above keep the
				// most negative as downwind. An angle stays 0 when no sample beats the starting 0,
				// for example on a row of zero speeds.
				if (a < 90)
				{
					if (vmg > bestupwind)
					{
						bestupwind = vmg;
						upwindAngle = a;
					}
				} else
				{
					if (vmg < bestdownwind)
					{
						bestdownwind = vmg;
						downwindAngle = a;
					}
				}
			}

			AngleOptimum optimum = new AngleOptimum();
			optimum.downwindAngle = downwindAngle;
			optimum.upwindAngle = upwindAngle;
			// The key is the nearest table speed truncated to int, so wind keys 7.0 and 7.5 both
			// land on 7, and the later one, 7.5, replaces the first.
			Integer nearest = Integer.valueOf(nearestSpeed(wind));
			optimums.put(nearest, optimum);

		}
	}

	public final int nearestSpeed(double wind)
	{
		// Returns the table wind speed closest to wind, truncated toward zero. On a tie the
		// smaller key wins because only a strictly smaller distance replaces it, e.g. keys 6 and 8
		// with wind 7 give 6. With an empty table, or no key within 1000, the result is 0.
		double nearest = 0;
		double distance = 1000;
		for (Iterator itr = new TreeSet(polarMap.keySet()).iterator(); itr.hasNext();)
		{
			double n = ((Double) itr.next()).doubleValue();
			double diff = wind - n;

			if (Math.abs(diff) < distance)
			{
				distance = Math.abs(diff);
				nearest = n;
			}
		}
		return (int) nearest;
	}

	public final AngleMap rowForSpeed(double speed)
	{
		// An exact key returns the stored row itself, so changes to the result change the table.
		AngleMap row = (AngleMap) polarMap.get(Double.valueOf(speed));
		if (row == null)
		{
			row = new AngleMap();
			// Otherwise finds the first key above speed, with lower as the key before it; when
			// speed is below every key, lower starts as that same first key.
			TreeSet speeds = new TreeSet(polarMap.keySet());

			if (!speeds.isEmpty())
			{
				double lower = ((Double) speeds.first()).doubleValue();
				for (Iterator itr = speeds.iterator(); itr.hasNext();)
				{
					double higher = ((Double) itr.next()).doubleValue();
					if (higher > speed)
					{
						double h1 = higher;
						double cdecimals = 1;
						double cpow = Math.pow(10.0, cdecimals);
						double higherScaled = Math.rint(h1 * cpow);
						double higherRounded = higherScaled / cpow;

						double l1 = lower;
						double fdecimals = 1;
						double fpow = Math.pow(10.0, fdecimals);
						double lowerScaled = Math.rint(l1 * fpow);
						double lowerRounded = lowerScaled / fpow;

						// Neighbours that are equal to one decimal, as when lower and higher are
						// the same first key, return the lower row unchanged instead of
						// interpolating.
						boolean equal = (higherRounded == lowerRounded);
						
						if (equal)
						{
							row = (AngleMap) polarMap.get(Double.valueOf(lower));
						} else
						{
							AngleMap lowerrs = (AngleMap) polarMap.get(Double.valueOf(lower));

							AngleMap higherrs = (AngleMap) polarMap.get(Double.valueOf(higher));

							// Builds a new row over the lower row's angles only, so an angle found
							// only in the higher row is left out. Each value is interpolated in
							// angle within both rows, then linearly in wind speed. Example: 5.0 at
							// wind 6 and 6.0 at wind 8 give m = 0.5 and intercept (6*6 - 5*8)/(6 -
							// 8) = 2, so wind 7 yields 5.5.
							for (Iterator itr4 = lowerrs.keySet().iterator(); itr4.hasNext();)
							{
								int a = ((Integer) itr4.next()).intValue();
								Double lowerv = Double.valueOf(interpolate(lowerrs, a));

								Double highv = Double.valueOf(interpolate(higherrs, a));
								if (lowerv != null)
								{
									if (highv != null)
									{
										double v1 = lowerv.doubleValue();
										double v2 = highv.doubleValue();
										double m = 0;
										if ((higher - lower) != 0)
                                        {
											m = ((v2 - v1) / ((higher - lower)));

											v1 = ((v2 * lower - v1 * higher) / (lower - higher));
										}
										v2 = (m * speed + v1);
										lowerv = Double.valueOf(v2);
									}
									row.put(Integer.valueOf(a), lowerv);
								}
							}
						}
						return row;
					}
					lower = higher;
				}
				// A speed above every key uses the highest row as is; an empty table returns the
				// new empty row.
				row = ((AngleMap) polarMap.get(speeds.last()));
			}
		}
		return row;
	}

	public final double speedAt(double wind, int angle)
	{
		// Stores the chosen row in the field row before interpolating the angle within it.
		row = rowForSpeed(wind);
		return interpolate(row, angle);
	}

	public final void load(String path)
			throws IOException
	{
		// A .csv path goes to loadDelimited, which detects the delimiter from the header; a .pol
		// path whose first line contains TWA is read as tab-separated; any other path, including a
		// .pol without TWA, is parsed as XML.
		PolarXmlHandler h = handler;
		boolean	tsv;

		if (path.endsWith(".csv"))
		{
			tsv = true;
			loadDelimited(path, "?");
		}
		else
		{
			tsv = false;
			if (path.endsWith(".pol"))
			{
				// Opening a missing .pol file throws FileNotFoundException out of load before the
				// XML branch is reached.
				BufferedReader rd = new BufferedReader(new FileReader(path));
				String str = readLine(rd);
				rd.close();
				tsv = str != null && str.contains("TWA");
			}
			if (tsv)
			{
				loadDelimited(path, "\t");
			}
		}
		
	    if (!tsv)
		{
			// The XML branch starts from an empty table, and the table stays empty if the file is
			// missing. Parse and field errors are printed and swallowed, and this branch adds
			// neither the 0 angle nor the mirrored side that loadDelimited adds.
			polarMap = new SpeedMap(1);
			File f = new File(path);
			if (f.exists())
			{
				try
				{
					h.load(path);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				String[] windspeeds = null;
				String[] str2 = null;
				String[] str1 = null;
				try
				{
					// windspeed holds the column speeds, angle holds one angle per wind element,
					// and wind holds one row per wind element, with rows separated by ';' and each
					// row's speeds separated by spaces.
					windspeeds = h.getField("windspeed").split(" ");
					str2 = h.getField("angle").split(" ");
					str1 = h.getField("wind").split(";");
				}
                catch (Exception e)
				{
					e.printStackTrace();
				}

				if (str2 != null)
				{
					// Example: windspeed "6 8", angle "45 90" and wind "5.1 6.0;6.2 7.3;" store
					// (45, 6) = 5.1, (45, 8) = 6.0, (90, 6) = 6.2 and (90, 8) = 7.3.
					for (int r = 0; r < str2.length; r++)
					{
						String winds = str1[r];
						String[] words = winds.split(" ");
						for (int w = 0; w < words.length; w++)
						{
							// Wind speeds and angles are parsed as integers outside the try, so a
							// non-integer such as 6.5, or a row with more values than header
							// speeds, throws out of load.
							int windspeed = Integer.valueOf(windspeeds[w]).intValue();
							int angle = Integer.valueOf(str2[r]).intValue();
							
							double value = 0;
							String strX = "";

							try
							{
								if (w >= 0) {
								if (w < words.length) {
									strX = words[w];
								} else {
									strX = "";
								}
							}
							else {
								strX = "";
							}
							// An unparsable speed is stored as 0 rather than skipped.
							value = Double.parseDouble(strX);
							}
							catch (Exception e) {}
							putValue(angle, windspeed, value);
						}
					}
				}
			}
		}
    }

	public final void loadDelimited(String path, String delim)
			throws IOException
	{
		// Opening a missing file throws FileNotFoundException before polarMap is replaced.
		BufferedReader r = new BufferedReader(new FileReader(path));
		polarMap = new SpeedMap(1);
		String[] separators = { ";", ":", "\t", "," };
		String line = readLine(r);
		// With "?", the first of ; : tab , found in the header becomes the delimiter, checked in
		// that order, so a header holding both ';' and ',' splits on ';'. If none is present, the
		// delimiter stays "?".
		if (delim.equals("?"))
		{
			for (int d = 0; d < 4; d++)
			{
				String delimiterX = separators[d];
				if (line.contains(delimiterX))
				{
					delim = delimiterX;
					break;
				}
			}
		}

		CsvRow parts = new CsvRow(line, delim);

		// Three layouts are recognised: TWS, TWA and TS columns anywhere in the header; a first
		// cell matching TWS.TWA, where rows start with a wind speed and header cells give angles;
		// or a first cell matching TWA.TWS or exactly TWA, where rows start with an angle and
		// header cells give wind speeds. Any other header loads nothing.
		int twsIndex = parts.indexOf("TWS");
		int twaIndex = parts.indexOf("TWA");
		int tsIndex = parts.indexOf("TS");
		if ((twsIndex != -1) && (twaIndex != -1) && (tsIndex != -1))
		{
			// One sample per line with wind speed, wind angle and boat speed columns
			while (line != null)
			{
				line = readLine(r);
				if (line != null)
				{
					CsvRow values = new CsvRow(line, delim);
					double wind = values.number(twsIndex);
					putValue(values.integer(twaIndex), wind, values.number(tsIndex));
				}
			}
		}
		else
		{
			String first = parts.text(0);
			// matches is a whole-string regex in which '.' stands for any one character, so both
			// TWS/TWA and TWS\TWA qualify.
			if (first.matches("TWS.TWA"))
			{
				while (line != null)
				{
					line = readLine(r);
					if (line != null)
					{
						CsvRow values = new CsvRow(line, delim);
						double wind = values.number(0);
						// Header cell p gives the angle for value p on this row.
						for (int p = 1; p < ((String[]) values.cells).length; p++)
						{
							int twa = parts.integer(p);
							double speed = values.number(p);
							putValue(twa, wind, speed);
						}
					}
				}
			} else if (parts.text(0).matches("TWA.TWS") || parts.text(0).matches("TWA"))
			{
				while (true)
				{
					line = readLine(r);
					if (line == null)
					{
						break;
					}
					CsvRow values = new CsvRow(line, delim);
					int a = values.integer(0);
					// Header cell p gives the wind speed for value p, so each row supplies one
					// speed per header column.
					for (int p = 1; p < ((String[]) parts.cells).length; p++)
					{
						double s = values.number(p);
						putValue(a, parts.number(p), s);
					}
				}
			}
		}

		// Add the zero angle and mirror the table onto the other side
		for (Iterator itr = new TreeSet(polarMap.keySet()).iterator(); itr.hasNext();)
		{
			// Every row here was created by putValue with at least one entry, so first and last on
			// its keys have an element to return.
			double wind = ((Double) itr.next()).doubleValue();
			AngleMap rs = (AngleMap) polarMap.get(Double.valueOf(wind));

			// Iterating over a TreeSet copy lets putValue add to the row during the loop without
			// disturbing the iteration.
			TreeSet	keys = new TreeSet(rs.keySet());
			
			if (((Integer) keys.first()).intValue() > 0)
			{
				putValue(0, wind, 0);
				// Re-reads the keys so the new 0 angle is mirrored too, onto 360.
				keys = new TreeSet(rs.keySet());
			}
			// Mirroring runs only when no angle exceeds 180; each angle a is copied to 360 - a,
			// e.g. 45 to 315, and 180 onto itself.
			if (((Integer) keys.last()).intValue() <= 180)
			{
				for (Iterator itr2 = keys.iterator(); itr2.hasNext();)
				{
					int a = ((Integer) itr2.next()).intValue();
					Double speed = (Double) rs.get(Integer.valueOf(a));
					if (speed != null)
					{
						putValue(360 - a, wind, speed.doubleValue());
					}
				}
			}

		}

		r.close();
	}

	/**
	 * Writes the table as CSV or, for other extensions, as XML.
	 * 
	 * @param path
	 * @throws IOException
	 */
	public final void save(String path)
			throws IOException, javax.xml.parsers.ParserConfigurationException
	{
		BufferedWriter writer;
		TreeSet windKeys;
		PolarData polarData2;
		
		// CSV output: a header that starts TWA/TWS; and then adds each wind key cast to int with a
		// ';', followed by one line per angle of the lowest wind speed's row, with one %3.2f; cell
		// per wind speed. Once the file is open, the path parameter is reused as the line being
		// built. An empty table writes an empty file.
		if (path.endsWith(".csv"))
		{
			writer = new BufferedWriter(new FileWriter(path));
			windKeys = new TreeSet(polarMap.keySet());
			int size = windKeys.size();
			if (size != 0)
			{
				TreeSet keys = new TreeSet(((AngleMap) polarMap.get(windKeys.first())).keySet());
				path = "TWA/TWS;";
				for (Iterator itr = windKeys.iterator(); itr.hasNext();)
				{
					double wind = ((Double) itr.next()).doubleValue();
					path = StringUtils.concat(StringUtils.concat(path, ""), (int) wind, ";");
				}
				writer.write(path + "\n");
				// Speeds are looked up on the PolarData returned by RouteManager.getRouteModel(),
				// while the wind and angle keys come from this instance.
				polarData2 = RouteManager.getRouteModel();

				for (Iterator itr = keys.iterator(); itr.hasNext();)
				{
					int angle = ((Integer) itr.next()).intValue();
					path = StringUtils.concat("", angle, ";");
					for (Iterator itr2 = windKeys.iterator(); itr2.hasNext();)
					{
						double wind = ((Double) itr2.next()).doubleValue();
						// Locale.US keeps a '.' decimal point whatever the default locale; 5.5 is
						// written as 5.50;.
						path = StringUtils.builderOf(path).
								append(String.format(Locale.US, "%3.2f;", Double.valueOf(polarData2.speedAt(wind, angle)))).toString();
					}
					writer.write(path + "\n");
				}
			}
			writer.close();
		}
		else
		{
			// XML output builds polar > header (version, name, windspeed) and speeds (sail) > one
			// wind element per angle. The angle attribute and space-separated speed text of each
			// wind element are what PolarXmlHandler collects when the file is loaded again. Any
			// failure is printed and not rethrown.
			PolarXmlHandler h = handler;
			try
			{
				h.document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

				Element polar = h.document.createElement("polar");

				h.document.appendChild(polar);

				Element header = h.document.createElement("header");
				
				polar.appendChild(header);
				
				header.setAttribute("version", "1.0");
				header.setAttribute("name", "Boatname");

				Element speeds = h.document.createElement("speeds"); 

				polar.appendChild(speeds);

				windKeys = new TreeSet(polarMap.keySet());
				if (windKeys.size() > 0)
				{
					TreeSet angleSet = new TreeSet(		((AngleMap) polarMap.get(windKeys.first())).keySet()	);

					String ws = "";
					for (Iterator itr = windKeys.iterator(); itr.hasNext();)
					{
						double wind1 = ((Double) itr	.next()).doubleValue();
						// Wind speeds are written as ints, so 7.5 reloads as 7.
						ws = ws + (int) wind1 + " ";
					}
					speeds.setAttribute("sail", "Standard");

					header.setAttribute("windspeed", ws.trim());

					polarData2 = RouteManager.getRouteModel();
					for (Iterator itr2 = angleSet.iterator(); itr2.hasNext();)
					{
						int angle = ((Integer) itr2.next()).intValue();
						Element wind = h.document.createElement("wind");

						speeds.appendChild(wind);

						wind.setAttribute("angle", Integer.toString(angle));

						String ts = "";
						for (Iterator itr3 = windKeys.iterator(); itr3.hasNext();)
						{
							double wind1 = ((Double) itr3.next()).doubleValue();
							double speed = polarData2.speedAt(wind1, angle);
							ts = ts + String.format(Locale.US, "%3.2f ", Double.valueOf(speed));
						}
						wind.setTextContent(ts.trim());
					}
				}
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.transform(new DOMSource(h.document), new StreamResult(new File(path)));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public final void putValue(int angle, double wind, double speed)
	{
		// Finds or creates the row for wind, overwrites any earlier speed at the same angle, and
		// leaves that row in the field row; putting an existing row back is harmless.
		row = (AngleMap) polarMap.get(Double.valueOf(wind));
		if (row == null)
		{
			row = new AngleMap();
		}
		row.put(Integer.valueOf(angle), Double.valueOf(speed));
		polarMap.put(Double.valueOf(wind), row);
	}
}
