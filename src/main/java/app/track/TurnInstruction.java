/*
 * One turn instruction as CommentParser fills it: text, lap and distance.
 */
package app.track;

public final class TurnInstruction {
    public int lap, distance;
    public String text;
}
