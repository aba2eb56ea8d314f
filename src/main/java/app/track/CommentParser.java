package app.track;

import java.util.ArrayList;

import org.xml.sax.ext.LexicalHandler;

/**
 * Reads GPX XML comments to set track timing, description and turn instructions in GpxParser
 * state. All other lexical events are ignored.
 */
public final class CommentParser implements LexicalHandler {

    @Override
    public void startEntity (String name) { }

    /**
     * Report the end of an entity.
     *
     * @param name The name of the entity that ended.
     */
    @Override public void endEntity (String name) { }

    /**
     * Report the start of a CDATA section.
     */
    @Override public void startCDATA () { }

    /**
     * Report the end of a CDATA section.
     */
    @Override public void endCDATA () { }

    /**
     * Report the beginning of the DTD declarations, if any.
     *
     * @param name The document type name.
     * @param publicId The declared public identifier for the
     *        external DTD subset, or null if none was declared.
     * @param systemId The declared system identifier for the
     *        external DTD subset, or null if none was declared.
     */
    @Override public void startDTD (String name, String publicId, String systemId) { }

    /**
     * Report the end of DTD declarations.
     */
    @Override public void endDTD () { }

    @Override public void comment(char [] ch, int start, int length) {

        int offset;

        String comment= new String(ch, start, length);
        TrackStatistics statistics= GpxParser.currentTrack;

        try {
            if (comment.trim().startsWith("track-length") && comment.trim().contains("time")) {

                // Adding 5 skips past "time=" itself.
                offset= comment.indexOf("time=") + 5;

                // hour and minute parts of the "time=" value
                String splits[]= comment.substring(offset).trim().split(" ");
                // A value with no space after it leaves the timing unchanged. For example,
                // "time=1h 30m" gives 3,600,000 + 1,800,000 = 5,400,000 ms and the description "1h
                // 30m".
                if(splits.length>1) {
                    if (splits[0].contains("h")) {
                        GpxParser.timeOffset= Long.parseLong(splits[0].substring(0, splits[0].length()-1)) * 60l * 60l * 1000l;
                    }
                    // A first token ending in minutes overwrites the offset instead of adding to
                    // it.
                    if (splits[0].contains("m")) {
                        GpxParser.timeOffset= Long.parseLong(splits[0].substring(0, splits[0].length()-1)) * 60l * 1000l;
                        GpxParser.forcedDescription= splits[0];
                    }
                    if (splits[1].contains("m")) {
                        GpxParser.timeOffset+= Long.parseLong(splits[1].substring(0, splits[1].length()-1)) * 60l * 1000l;
                        GpxParser.forcedDescription= splits[0] + " " + splits[1];
                    }
                    GpxParser.relativeTime= false;
                    GpxParser.useSpeedTime= true;
                }

                // The text between "energy=" and "kwh" is appended as " - <value> ltr". Without
                // "energy=" or "kwh" nothing is appended.
                int pos= comment.indexOf("energy=");
                if (pos >= 0 && comment.indexOf("kwh", pos + 7) >= 0) {
                    comment= comment.substring(pos + 7).trim();
                    pos= comment.indexOf("kwh");
                    String kw= comment.substring(0, pos);
                    String energy= " - " + kw + " ltr";
                    GpxParser.forcedDescription+= energy;
                }
            }
            else if(comment.trim().startsWith("$turn-instr")) {

                comment= comment.trim();
                String split[]= comment.split("\n");
                // Each $turn-instr comment replaces the whole annotation list.
                GpxParser.annotations= new ArrayList<>();
                String fields[];
                TurnInstruction instruction;

                for(String s: split) {
                    if(s.trim().startsWith("$turn$")) {
                        // Fields are ';'-separated: field 0 holds "$turn$" plus the text, field 1
                        // the lap, field 4 the distance. Fewer than five fields throws.
                        fields= s.split(";");
                        String instr= fields[0].trim();
                        // 6 is the length of "$turn$".
                        instr= instr.substring(6).trim();
                        String lap= fields[1].trim();
                        String dist= fields[4].trim();
                        instruction= new TurnInstruction();
                        instruction.lap= Integer.valueOf(lap);
                        instruction.text = instr;
                        instruction.distance= Integer.valueOf(dist);
                        GpxParser.annotations.add(instruction);
                    }
                }
            }
        }
        catch(NumberFormatException nfe) {
            // A malformed number ends the parse of this comment, but earlier assignments and
            // annotations stay in place.
            nfe.printStackTrace();
        }
    }

}
