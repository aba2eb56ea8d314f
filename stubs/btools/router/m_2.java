// Stand-in for BRouter's RoutingContext (obfuscated btools.router.m_2): the settings of one
// routing request as the app fills them in.
package btools.router;

import java.util.List;
import java.util.Map;

public class m_2 {
    /** routing profile name */
    public String a;
    /** extra profile parameters */
    public Map<String, String> c;
    /** path of the raw track file of this request */
    public String d;
    /** no-go circles */
    public List<d_2> w;
    /** turn instruction mode (2 locus, 3 osmand) */
    public int P;
    /** heading at the start in degrees, or null */
    public Integer A;
}
