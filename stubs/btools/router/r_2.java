// Stand-in for BRouter's VoiceHint (obfuscated btools.router.r_2): one turn instruction and the
// way segment it was made for.
package btools.router;

public class r_2 {
    /** turn angle already taken into an earlier hint */
    public boolean k;
    /** the way segment of the hint */
    public MessageData f = new MessageData();

    /** Stand-in for BRouter's MessageData: the data of one way segment. */
    public static class MessageData {
        /** turn angle in degrees */
        public float l;
        /** length of the segment in metres */
        public double a;
    }
}
