/*
 * Raw Hashtable that PolarData uses as one row: Integer angle to Double boat speed.
 */
package polar;

import java.util.Hashtable;

public final class AngleMap extends Hashtable
{
}
