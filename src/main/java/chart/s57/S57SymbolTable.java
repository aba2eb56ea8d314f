/*
 * Picks a symbol name for a chart feature. buildDescription turns a few of the feature's
 * attributes, chosen by feature type, into a space-separated tag string such as "BOYSHP2 COLOUR3",
 * then looks that string up among the rows given for the feature's type. When no row matches
 * exactly, it falls back to looser matches that end at the row whose tag string is empty. The
 * static block hands every row to symbolTable.g0 once, at class load, before any lookup can run.
 * buffer, attribute and useFuzzyMatch are static and rewritten by each buildDescription call, so
 * calls must not run at the same time on different threads.
 */
package chart.s57;

import android.os.Build;

import androidx.collection.ArrayMap;

import coding.NodeComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Abstract, with only static members, so it cannot be instantiated directly. Callers use
 * buildDescription, findSymbol and the public fields through the class itself.
 */
public abstract class S57SymbolTable {

    /**
     * Every lookup in this class reads this table. Both findSymbol and buildDescription cast its
     * delegate to an ArrayMap from FeatureType to an ArrayMap of tag string to symbol name.
     * delegate must keep that shape, or those casts throw ClassCastException at lookup time.
     */
    public static final android.support.v4.media.session.AppDatabase symbolTable = new android.support.v4.media.session.AppDatabase(8);
    /**
     * One builder shared by all calls to buildDescription. It is cleared at the start of each call
     * and read only after all tags are written, so a second call running at the same time would
     * overwrite the first call's tags.
     */
    public static final StringBuilder buffer = new StringBuilder();

    /**
     * Scratch slot for the attribute most recently fetched in buildDescription. Each branch
     * overwrites it before reading it, and it keeps the last value after the call returns, so no
     * code should read it between calls.
     */
    public static Attribute attribute;
    /**
     * Selects findSymbol's branch: true runs the scoring search and false runs the
     * first-shared-tag search. buildDescription sets it to false at its start and to true just
     * before calling findSymbol, and leaves it as it is on return. A direct caller of findSymbol
     * must therefore set it first rather than rely on whatever the last call left.
     */
    public static boolean useFuzzyMatch;

    static {
        // Each call gives a feature type, a tag string and a symbol name. A tag string is a
        // space-separated list of tags; each tag is an attribute code joined directly to its
        // formatted value, and list values are joined with commas, as in "BCNSHP3 COLOUR2,6". Tags
        // must appear in the order buildDescription writes them for that type, because an exact
        // lookup compares whole strings. The examples in these comments assume each attribute
        // formats as the digits shown in the rows.
        symbolTable.g0(FeatureType.ACHARE, "", "ACHARE02");

        symbolTable.g0(FeatureType.ACHBRT, "", "ACHBRT07");

        symbolTable.g0(FeatureType.AIRARE, "",  "AIRARE02");

        // buildDescription has no branch for BCNCAR, so a BCNCAR feature is looked up with an
        // empty description. Splitting that empty text gives a single empty tag, and in
        // findSymbol's scoring only a row whose tag string is also empty contains that tag.
        symbolTable.g0(FeatureType.BCNCAR, "BCNSHP1",            "BCNSTK02");

        symbolTable.g0(FeatureType.BCNCAR, "BCNSHP3 COLOUR2,6", "BCNTOW68");
        symbolTable.g0(FeatureType.BCNCAR, "BCNSHP3 COLOUR2,6,2", "BCNTOW70");
        symbolTable.g0(FeatureType.BCNCAR, "BCNSHP3 COLOUR6,2", "BCNTOW69");
        symbolTable.g0(FeatureType.BCNCAR, "BCNSHP3 COLOUR6,2,6", "BCNTOW71");
        symbolTable.g0(FeatureType.BCNCAR, "BCNSHP3",            "BCNTOW01");

        symbolTable.g0(FeatureType.BCNCAR, "BCNSHP4",            "BCNLTC01");
        symbolTable.g0(FeatureType.BCNCAR, "BCNSHP5",            "BCNGEN01");
        symbolTable.g0(FeatureType.BCNCAR, "BCNSHP7",            "BCNGEN01");

        symbolTable.g0(FeatureType.BCNCAR, "CATCAM1",            "BCNCAR01");
        symbolTable.g0(FeatureType.BCNCAR, "CATCAM2",            "BCNCAR02");
        symbolTable.g0(FeatureType.BCNCAR, "CATCAM3",            "BCNCAR03");
        symbolTable.g0(FeatureType.BCNCAR, "CATCAM4",            "BCNCAR04");

        symbolTable.g0(FeatureType.BCNCAR, "COLOUR2,6", "BCNGEN68");
        symbolTable.g0(FeatureType.BCNCAR, "COLOUR2,6,2", "BCNGEN70");
        symbolTable.g0(FeatureType.BCNCAR, "COLOUR6,2", "BCNGEN69");
        symbolTable.g0(FeatureType.BCNCAR, "COLOUR6,2,6", "BCNGEN71");

        symbolTable.g0(FeatureType.BCNCAR, "",                   "BCNGEN03");

        // As for BCNCAR, buildDescription writes no tags for BCNISD, so BCNISD is looked up with
        // an empty description.
        symbolTable.g0(FeatureType.BCNISD, "BCNSHP1",            "BCNSTK02");

        symbolTable.g0(FeatureType.BCNISD, "BCNSHP3 COLOUR2,3,2", "BCNTOW76");
        symbolTable.g0(FeatureType.BCNISD, "BCNSHP3",            "BCNTOW01");

        symbolTable.g0(FeatureType.BCNISD, "BCNSHP4",            "BCNLTC01");
        symbolTable.g0(FeatureType.BCNISD, "BCNSHP5 COLOUR2,3,2", "BCNTOW76");
        symbolTable.g0(FeatureType.BCNISD, "BCNSHP5",            "BCNGEN01");
        symbolTable.g0(FeatureType.BCNISD, "BCNSHP7",            "BCNGEN01");

        symbolTable.g0(FeatureType.BCNISD, "COLOUR2,3,2", "BCNGEN76");
        symbolTable.g0(FeatureType.BCNISD, "",                   "BCNGEN03");

        // For BCNLAT and BCNSPP, buildDescription writes only BCNSHP and then COLOUR. A beacon
        // with shape 1 and colours 3,4,3 is described as "BCNSHP1 COLOUR3,4,3" and matches the
        // BCNLAT21 row in this group exactly. Rows that also carry CATLAM, COLPAT or CONVIS tags
        // never equal a built description and are reached only by the looser stages.
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP1 COLOUR1,3", "BCNSTK78");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP1 COLOUR1,4", "BCNSTK77");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP1 COLOUR1,4,1", "BCNSTK77");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP1 COLOUR3", "BCNSTK60");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP1 COLOUR3,4,3", "BCNLAT21");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP1 COLOUR4", "BCNSTK61");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP1 COLOUR4,3,4", "BCNLAT22");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP1 COLOUR6", "BCNSTK08");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP1",            "BCNSTK02");

        // BCNSHP tags get no extra weight in findSymbol. A built "BCNSHP2 COLOUR1" has no exact
        // row and scores 1 against "BCNSHP2 CATLAM1", "BCNSHP2 COLOUR3" and "BCNSHP7 COLOUR1"
        // alike, so the order of these calls does not decide which tied row wins.
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP2 CATLAM1", "PRICKE03");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP2 CATLAM2", "PRICKE04");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP2 COLOUR3", "BCNLAT21");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP2 COLOUR3,4,3", "BCNLAT21");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP2 COLOUR4", "BCNLAT22");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP2 COLOUR4,3,4", "BCNLAT22");

        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP3 CATLAM1 COLOUR1,4 COLPAT1", "BCNTOW66");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP3 CATLAM1 COLOUR4,1 COLPAT1", "BCNTOW65");

        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP3 CATLAM2 COLOUR1,3 COLPAT1", "BCNTOW63");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP3 CATLAM2 COLOUR3,1 COLPAT1", "BCNTOW64");

        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP3 CATLAM4 COLOUR3,4,3 COLPAT1", "BCNTOW74");

        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP3 COLOUR3", "BCNTOW60");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP3 COLOUR3,4,3", "BCNLAT15");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP3 COLOUR4", "BCNTOW61");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP3 COLOUR4,3,4", "BCNLAT16");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP3",            "BCNTOW01");

        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP4 COLOUR3", "BCNTOW60");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP4 COLOUR3,4,3", "BCNLAT15");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP4 COLOUR4", "BCNTOW61");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP4 COLOUR4,3,4", "BCNLAT16");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP4", "BCNLTC01");

        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP5 CATLAM1 COLOUR3", "BCNSTK60");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP5 CATLAM1 COLOUR4", "BCNSTK61");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP5 CATLAM1", "BCNGEN60");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP5 CATLAM2 COLOUR3", "BCNSTK60");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP5 CATLAM2", "BCNGEN01");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP5 CATLAM8", "BCNGEN61");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP5 COLOUR3", "BCNLAT15");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP5 COLOUR3,4,3", "BCNLAT15");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP5 COLOUR4", "BCNLAT16");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP5 COLOUR4,3,4", "BCNLAT16");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP5", "BCNGEN01");

        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP6 COLOUR4,3,4", "BCNLAT16");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP6 CONVIS1", "CAIRNS11");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP6", "CAIRNS01");

        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP7 COLOUR1", "BCNTOW05");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP7 COLOUR3", "BCNLAT21");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP7 COLOUR3,4,3", "BCNLAT21");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP7 COLOUR4", "BCNLAT22");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP7 COLOUR4,3,4", "BCNLAT22");
        symbolTable.g0(FeatureType.BCNLAT, "BCNSHP7", "BCNGEN01");

        // Rows without a BCNSHP tag serve beacons that have a colour but no shape attribute.
        // buildDescription then writes only the COLOUR tag, so colours 4,1 give "COLOUR4,1" and
        // the BCNGEN65 row.
        symbolTable.g0(FeatureType.BCNLAT, "COLOUR3",            "BCNGEN60");
        symbolTable.g0(FeatureType.BCNLAT, "COLOUR3,1",          "BCNGEN64");
        symbolTable.g0(FeatureType.BCNLAT, "COLOUR3,4,3", "BCNLAT15");
        symbolTable.g0(FeatureType.BCNLAT, "COLOUR4",            "BCNGEN61");
        symbolTable.g0(FeatureType.BCNLAT, "COLOUR4,1",          "BCNGEN65");
        symbolTable.g0(FeatureType.BCNLAT, "COLOUR4,3,4", "BCNLAT16");
        symbolTable.g0(FeatureType.BCNLAT, "", "BCNGEN01");

        // buildDescription writes no tags for BCNSAW, as for BCNCAR, so BCNSAW is looked up with
        // an empty description.
        symbolTable.g0(FeatureType.BCNSAW, "BCNSHP1", "BCNSAW21");
        symbolTable.g0(FeatureType.BCNSAW, "BCNSHP2", "BCNSAW21");
        symbolTable.g0(FeatureType.BCNSAW, "BCNSHP3", "BCNTOW01");

        symbolTable.g0(FeatureType.BCNSAW, "BCNSHP4", "BCNLTC01");
        symbolTable.g0(FeatureType.BCNSAW, "BCNSHP5", "BCNGEN01");
        symbolTable.g0(FeatureType.BCNSAW, "BCNSHP7 COLOUR3,1", "BCNSTK78");
        symbolTable.g0(FeatureType.BCNSAW, "BCNSHP7", "BCNGEN01");

        symbolTable.g0(FeatureType.BCNSAW, "COLOUR3,1", "BCNSTK78");
        symbolTable.g0(FeatureType.BCNSAW, "", "BCNSAW13");

        // BCNSPP shares the BCNLAT branch of buildDescription, so its descriptions hold at most a
        // BCNSHP tag and a COLOUR tag. Rows here that also carry CATSPM, COLPAT, BOYSHP or CONVIS
        // tags are compared only by the looser stages, where one shared tag is enough to make a
        // row a candidate.
        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP1 COLOUR1", "BCNSTK05");
        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP1 COLOUR3", "BCNSTK60");
        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP1 COLOUR4", "BCNSTK61");
        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP1 COLOUR6", "BCNSTK08");
        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP1",            "BCNSTK02");

        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP3 COLOUR8,1", "BCNTOW90");
        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP3 COLOUR2", "BCNTOW89");
        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP3 COLOUR2,1,2 COLPAT1", "BCNTOW87");
        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP3 COLOUR4", "BCNTOW61");
        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP3 COLOUR4,1 COLPAT2", "BCNTOW85");
        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP3 COLOUR4,1", "BCNTOW65");
        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP3 COLOUR6", "BCNTOW62");
        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP3 COLOUR1", "BCNTOW05");
        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP3",            "BCNTOW01");

        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP4 COLOUR1", "BCNTOW91");
        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP4 COLOUR1,2", "BCNTOW86");
        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP4 COLOUR2", "BCNTOW89");
        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP4 COLOUR2,1", "BCNTOW88");
        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP4 COLOUR3", "BCNTOW60");
        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP4 COLOUR8", "BCNTOW90");
        // A built "BCNSHP4 COLOUR9" has no exact row and scores 1 against this row and against
        // each other BCNSHP4 row, so any of BCNLTC01, BCNTOW91 and the other BCNSHP4 symbols may
        // be returned.
        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP4 CATSPM16", "BCNLTC01");
        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP4", "BCNLTC01");

        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP5 CATLAM1 COLOUR4", "BCNSTK61");
        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP5 COLOUR1", "BCNSTK05");
        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP5 COLOUR6", "BCNSTK08");
        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP5", "BCNGEN01");

        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP6 CONVIS1", "CAIRNS11");
        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP6", "CAIRNS01");

        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP7 COLOUR6", "BCNSTK62");
        symbolTable.g0(FeatureType.BCNSPP, "BCNSHP7", "BCNGEN01");

        symbolTable.g0(FeatureType.BCNSPP, "BOYSHP1 COLOUR5,3,1,5 COLPAT1,2", "BCNCON81");

        symbolTable.g0(FeatureType.BCNSPP, "CATSPM18 COLOUR6", "NOTBRD12");
        symbolTable.g0(FeatureType.BCNSPP, "CATSPM18", "NOTBRD11");

        symbolTable.g0(FeatureType.BCNSPP, "CATSPM44", "BCNGEN01");

        symbolTable.g0(FeatureType.BCNSPP, "CATSPM52", "BCNDEF13");

        symbolTable.g0(FeatureType.BCNSPP, "COLOUR1", "BCNGEN05");
        symbolTable.g0(FeatureType.BCNSPP, "COLOUR11", "BCNGEN79");
        symbolTable.g0(FeatureType.BCNSPP, "COLOUR2", "BCNGEN80");
        symbolTable.g0(FeatureType.BCNSPP, "COLOUR3", "BCNGEN60");
        symbolTable.g0(FeatureType.BCNSPP, "COLOUR3,1", "BCNSTK78");
        symbolTable.g0(FeatureType.BCNSPP, "COLOUR3,4,3", "BCNSTK79");
        symbolTable.g0(FeatureType.BCNSPP, "COLOUR4", "BCNGEN61");
        symbolTable.g0(FeatureType.BCNSPP, "COLOUR4,1", "BCNSTK81");
        symbolTable.g0(FeatureType.BCNSPP, "COLOUR4,3,4", "BCNSTK80");
        symbolTable.g0(FeatureType.BCNSPP, "COLOUR6", "BCNSPR62");
        symbolTable.g0(FeatureType.BCNSPP, "", "BCNGEN01");

        // BERTHS has no branch in buildDescription, so its description is empty and it matches
        // only this empty-tag row.
        symbolTable.g0(FeatureType.BERTHS, "", "BRTHNO01");

        // buildDescription writes buoy tags in the order BOYSHP, CATCAM, CATLAM, COLOUR, the order
        // used in these rows. A pillar buoy with CATCAM 2 and no colour gives "BOYSHP4 CATCAM2"
        // and BOYPIL70 directly. With colours 6,2 added it gives "BOYSHP4 CATCAM2 COLOUR6,2",
        // which has no row. findSymbol then scores both "BOYSHP4 CATCAM2" and "BOYSHP4 COLOUR6,2"
        // at 3 (2 for the shape and 1 for the other tag), so either BOYPIL70 or BOYPIL69 may come
        // back.
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP1 COLOUR2,6", "BOYCON69");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP1 COLOUR2,6,2", "BOYCON71");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP1 COLOUR6,2", "BOYCON70");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP1 COLOUR6,2,6", "BOYCON72");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP1", "BOYCON01");

        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP2 COLOUR2,6", "BOYCAN68");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP2 COLOUR2,6,2", "BOYCAN70");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP2 COLOUR6,2", "BOYCAN69");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP2 COLOUR6,2,6", "BOYCAN71");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP2", "BOYCAN01");

        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP3 COLOUR2,6", "BOYSPH68");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP3 COLOUR2,6,2", "BOYSPH70");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP3 COLOUR6,2", "BOYSPH69");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP3 COLOUR6,2,6", "BOYSPH71");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP3", "BOYSPH01");

        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP4 CATCAM1", "BOYPIL68");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP4 CATCAM2", "BOYPIL70");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP4 CATCAM3", "BOYPIL69");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP4 CATCAM4", "BOYPIL71");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP4 COLOUR2,6", "BOYPIL68");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP4 COLOUR2,6,2", "BOYPIL70");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP4 COLOUR6,2", "BOYPIL69");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP4 COLOUR6,2,6", "BOYPIL71");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP4",                    "BOYPIL01");

        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP5 CATCAM1", "BOYSPR68");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP5 CATCAM2", "BOYSPR70");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP5 CATCAM3", "BOYSPR69");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP5 CATCAM4", "BOYSPR71");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP5 COLOUR2,6", "BOYSPR68");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP5 COLOUR2,6,2", "BOYSPR70");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP5 COLOUR6,2", "BOYSPR69");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP5 COLOUR6,2,6", "BOYSPR71");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP5",                    "BOYSPR01");

        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP6",            "BOYBAR01");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP7",            "BOYSUP01");
        symbolTable.g0(FeatureType.BOYCAR, "BOYSHP8",            "BOYSPR01");
        // Rows keyed by CATCAM alone match a cardinal buoy that has a category but neither a
        // BOYSHP attribute nor a colour. Once a colour is added, the description no longer equals
        // these rows and findSymbol scores them at only 1.
        symbolTable.g0(FeatureType.BOYCAR, "CATCAM1",            "BOYCAR01");
        symbolTable.g0(FeatureType.BOYCAR, "CATCAM2",            "BOYCAR02");
        symbolTable.g0(FeatureType.BOYCAR, "CATCAM3",            "BOYCAR03");
        symbolTable.g0(FeatureType.BOYCAR, "CATCAM4",            "BOYCAR04");
        symbolTable.g0(FeatureType.BOYCAR, "",                   "BOYGEN03");

        // buildDescription writes no tags for BOYINB, so BOYINB is looked up with an empty
        // description.
        symbolTable.g0(FeatureType.BOYINB, "BOYSHP6 COLOUR6",    "BOYBAR62");
        symbolTable.g0(FeatureType.BOYINB, "BOYSHP7 COLOUR6",    "BOYSUP62");
        symbolTable.g0(FeatureType.BOYINB, "",                   "BOYINB01");

        // As for BOYINB, buildDescription writes no tags for BOYISD, so BOYISD is looked up with
        // an empty description.
        symbolTable.g0(FeatureType.BOYISD, "BOYSHP1 COLOUR1,11 COLPAT1",                  "BOYCON77");
        symbolTable.g0(FeatureType.BOYISD, "BOYSHP1 COLOUR2.3.2",                  "BOYCON63");
        symbolTable.g0(FeatureType.BOYISD, "BOYSHP1",                  "BOYCON01");
        symbolTable.g0(FeatureType.BOYISD, "BOYSHP2 COLOUR2,3,2",                  "BOYCAN76");
        symbolTable.g0(FeatureType.BOYISD, "BOYSHP2", "BOYCAN01");
        symbolTable.g0(FeatureType.BOYISD, "BOYSHP3", "BOYSPH01");
        symbolTable.g0(FeatureType.BOYISD, "BOYSHP4 COLOUR2,3",           "BOYPIL72");
        symbolTable.g0(FeatureType.BOYISD, "BOYSHP4 COLOUR2,3,2",                  "BOYPIL72");
        symbolTable.g0(FeatureType.BOYISD, "BOYSHP4", "BOYPIL01");
        symbolTable.g0(FeatureType.BOYISD, "BOYSHP5 COLOUR2,3,2",                  "BOYSPR72");
        symbolTable.g0(FeatureType.BOYISD, "BOYSHP5", "BOYSPR01");
        symbolTable.g0(FeatureType.BOYISD, "BOYSHP6", "BOYBAR01");
        symbolTable.g0(FeatureType.BOYISD, "BOYSHP7", "BOYSUP01");
        symbolTable.g0(FeatureType.BOYISD, "BOYSHP8", "BOYSPR01");
        symbolTable.g0(FeatureType.BOYISD, "",                   "BOYGEN03");

        // BOYLAT shares the buoy branch of buildDescription, which writes no COLPAT tag. The
        // COLPAT rows here and further down therefore never equal a built description and can be
        // chosen only by scoring.
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP1 COLOUR2",                  "BOYCON64");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP1 COLOUR3",             "BOYCON60");
        // Worked case: a conical buoy with colours 3,4 is described as "BOYSHP1 COLOUR3,4", which
        // has no exact row. This row scores 3 (2 for BOYSHP1 and 1 for COLOUR3,4). Every other
        // BOYSHP1 row scores 2, because COLOUR3 and COLOUR3,4 are different tags. BOYSPH79 is
        // therefore returned.
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP1 COLOUR3,4 COLPAT1",                  "BOYSPH79");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP1 COLOUR3,4,3 COLPAT1",                  "BOYCON66");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP1 COLOUR3,4,3",                  "BOYCON66");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP1 COLOUR4",                  "BOYCON61");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP1 COLOUR4,1",                  "BOYCON73");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP1 COLOUR4,1,4,1,4",                  "BOYCON65");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP1 COLOUR4,3",                  "BOYCON68");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP1 COLOUR4,3,4",                  "BOYCON67");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP1 COLOUR6",                  "BOYCON62");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP1",             "BOYCON01");

        // The buoy branch writes CATLAM between BOYSHP and COLOUR. This row therefore matches
        // exactly when shape 2, category 7 and colours 3,1,3,1 are all present.
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP2 CATLAM7 COLOUR3,1,3,1",                  "BOYCAN83");

        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP2 COLOUR3",             "BOYCAN60");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP2 COLOUR3,1",                  "BOYCAN74");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP2 COLOUR3,1,3,1,3",                  "BOYCAN74");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP2 COLOUR3,4",                  "BOYCAN75");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP2 COLOUR3,4,3",             "BOYCAN72");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP2 COLOUR4",                  "BOYCAN61");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP2 COLOUR4,3,4 COLPAT1",                  "BOYCAN73");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP2 COLOUR4,3,4",                  "BOYCAN73");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP2 COLOUR6",                  "BOYCAN63");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP2", "BOYCAN01");

        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP3 CATLAM23 COLOUR6",                  "BOYSPH62");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP3 COLOUR3,4 COLPAT1",                  "BOYSPH66");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP3 COLOUR3,4",                  "BOYSPH74");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP3 COLOUR3,4,3,4,3",                  "BOYSPH74");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP3 COLOUR4,3 COLPAT1",                  "BOYSPH67");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP3", "BOYSPH01");

        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP4 CATLAM2 COLOUR3",           "BOYPIL60");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP4 CATLAM2 COLOUR4",                  "BOYPIL61");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP4 COLOUR3",           "BOYPIL60");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP4 COLOUR3,4,3 COLPAT1",                  "BOYPIL66");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP4 COLOUR3,4,3",                  "BOYPIL66");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP4 COLOUR4",                  "BOYPIL61");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP4 COLOUR4,3 COLPAT1",                  "BOYPIL74");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP4 COLOUR4,3,4 COLPAT1",                  "BOYPIL67");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP4 COLOUR4,3,4",                  "BOYPIL67");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP4", "BOYPIL01");

        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP5 COLOUR1",                  "BOYSPR05");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP5 COLOUR3,4,3",                  "BOYSPR66");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP5 COLOUR3",             "BOYSPR60");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP5 COLOUR4,3,4",                  "BOYSPR61");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP5 COLOUR4,3",                  "BOYSPR01");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP5 COLOUR4",           "BOYSPR61");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP5",                    "BOYSPR01");

        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP6",            "BOYBAR01");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP7",            "BOYSUP01");
        symbolTable.g0(FeatureType.BOYLAT, "BOYSHP8",            "BOYSPR01");

        // Rows that begin with CATLAM match buoys that have no BOYSHP attribute. With a shape
        // present, say "BOYSHP2 CATLAM3 COLOUR4,3,4", there is no exact row. "BOYSHP2 COLOUR4,3,4"
        // and "BOYSHP2 COLOUR4,3,4 COLPAT1" both score 3 and both give BOYCAN73. "CATLAM3
        // COLOUR4,3,4" scores only 2, because CATLAM carries no extra weight.
        symbolTable.g0(FeatureType.BOYLAT, "CATLAM1 COLOUR3",        "BOYLAT24");
        symbolTable.g0(FeatureType.BOYLAT, "CATLAM1 COLOUR4",        "BOYLAT23");
        symbolTable.g0(FeatureType.BOYLAT, "CATLAM1 COLOUR4",        "BOYPIL61");
        symbolTable.g0(FeatureType.BOYLAT, "CATLAM2 COLOUR3",        "BOYLAT14");
        symbolTable.g0(FeatureType.BOYLAT, "CATLAM2 COLOUR3",        "BOYPIL60");
        symbolTable.g0(FeatureType.BOYLAT, "CATLAM2 COLOUR4",        "BOYLAT13");
        symbolTable.g0(FeatureType.BOYLAT, "CATLAM3 COLOUR3,4,3",   "BOYLAT24");
        symbolTable.g0(FeatureType.BOYLAT, "CATLAM3 COLOUR4,3,4",   "BOYLAT23");
        symbolTable.g0(FeatureType.BOYLAT, "CATLAM4 COLOUR3,4,3",   "BOYLAT14");
        symbolTable.g0(FeatureType.BOYLAT, "CATLAM4 COLOUR4,3,4",   "BOYLAT13");
        symbolTable.g0(FeatureType.BOYLAT, "",                                           "BOYGEN03");

        // BOYSAW uses the same buoy branch. "BOYSHP5 COLOUR3,1" matches exactly. A spar buoy with
        // any other colour scores 2 against both this row's BOYSHP5 entry and the bare "BOYSHP5"
        // row, so it gets BOYSPR04 or BOYSPR65.
        symbolTable.g0(FeatureType.BOYSAW, "BOYSHP1 COLOUR3,1", "BOYCON78");
        symbolTable.g0(FeatureType.BOYSAW, "BOYSHP3 COLOUR3,1 COLPAT2", "BOYSPH65");
        symbolTable.g0(FeatureType.BOYSAW, "BOYSHP3 COLOUR3,1", "BOYSPH65");
        symbolTable.g0(FeatureType.BOYSAW, "BOYSHP3", "BOYSPH01");
        symbolTable.g0(FeatureType.BOYSAW, "BOYSHP4 COLOUR3",           "BOYPIL73");
        symbolTable.g0(FeatureType.BOYSAW, "BOYSHP4 COLOUR3,1 COLPAT2",                  "BOYPIL73");
        symbolTable.g0(FeatureType.BOYSAW, "BOYSHP4 COLOUR3,1",                  "BOYPIL73");

        symbolTable.g0(FeatureType.BOYSAW, "BOYSHP4", "BOYPIL01");
        symbolTable.g0(FeatureType.BOYSAW, "BOYSHP5 COLOUR3,1",                  "BOYSPR04");
        symbolTable.g0(FeatureType.BOYSAW, "BOYSHP5", "BOYSPR65");

        symbolTable.g0(FeatureType.BOYSAW, "BOYSHP6", "BOYBAR01");
        symbolTable.g0(FeatureType.BOYSAW, "BOYSHP7", "BOYSUP01");
        symbolTable.g0(FeatureType.BOYSAW, "BOYSHP8", "BOYSPR01");

        symbolTable.g0(FeatureType.BOYSAW, "",                   "BOYGEN03");

        // The buoy branch writes no CATSPM, COLPAT or INFORM tag, so rows here that carry them
        // equal no built description and can win only through scoring. For example, for a built
        // "BOYSHP2 COLOUR9", "BOYSHP2 CATSPM14" ties at 2 with every other BOYSHP2 row.
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP1 CATSPM19", "BOYSPP15");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP1 CATSPM54", "BOYSPP15");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP1 COLOUR1,11", "BOYCON77");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP1 COLOUR1,11,1 COLPAT1", "BOYCON80");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP1 COLOUR3", "BOYCON60");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP1 COLOUR4,1 COLPAT1", "BOYCON73");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP1 COLOUR4,1,4,1,4 COLPAT1", "BOYCON65");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP1 COLOUR5,3,1,5 COLPAT1,2", "BOYCON81");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP1 COLOUR6", "BOYCON62");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP1", "BOYCON01");

        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP2 CATSPM14 COLOUR1", "BOYMOR31");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP2 CATSPM14", "BOYMOR03");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP2 CATSPM19", "BOYSPP25");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP2 CATSPM54", "BOYSPP25");

        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP2 CATSPM8 COLOUR3", "BOYCAN60");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP2 COLOUR1", "BOYCAN65");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP2 COLOUR1,11 COLPAT1", "BOYCAN77");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP2 COLOUR1,11", "BOYCAN77");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP2 COLOUR1,11,1 COLPAT1", "BOYCAN78");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP2 COLOUR11", "BOYCAN79");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP2 COLOUR11,1 COLPAT1", "BOYCAN81");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP2 COLOUR2","BOYCAN64");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP2 COLOUR3",             "BOYCAN60");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP2 COLOUR3,1 COLPAT1", "BOYCAN80");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP2 COLOUR3,4 COLPAT1",                  "BOYCAN75");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP2 COLOUR4",            "BOYCAN61");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP2 COLOUR6",            "BOYCAN63");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP2 INFORMwhite/orange", "BOYCAN77");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP2", "BOYCAN62");

        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP3 COLOUR1",                  "BOYSPH05");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP3 COLOUR1,11 COLPAT1",                  "BOYSPH77");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP3 COLOUR1,11",                  "BOYSPH77");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP3 COLOUR3",             "BOYSPH60");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP3 COLOUR3,4,3 COLPAT1",                  "BOYSPH66");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP3 COLOUR6", "BOYSPH62");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP3", "BOYSPH01");

        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP4 CATSPM54", "BOYSPP11");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP4 COLOUR1,11 COLPAT1",                  "BOYPIL81");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP4 COLOUR1,11",                  "BOYPIL81");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP4 COLOUR11",           "BOYPIL59");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP4 COLOUR3",           "BOYPIL60");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP4 COLOUR3,1 COLPAT2",                  "BOYPIL73");

        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP4 COLOUR3,1 COLPAT4",                  "BOYPIL78");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP4 COLOUR4",            "BOYPIL61");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP4 COLOUR4,3",                  "BOYPIL74");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP4 COLOUR6",                  "BOYPIL62");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP4", "BOYPIL01");

        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP5 CATSPM54", "BOYSPP11");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP5 COLOUR6",            "BOYSPR62");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP5",                    "BOYSPR01");

        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP6 COLOUR3",                  "BOYBAR60");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP6 COLOUR4",                  "BOYBAR61");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP6 COLOUR6",                  "BOYBAR62");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP6", "BOYBAR01");

        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP7 COLOUR3,1 COLPAT1",                  "BOYSUP66");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP7 COLOUR3,1 COLPAT2",                  "BOYSUP65");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP7 COLOUR6",            "BOYSUP62");
        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP7", "BOYSUP01");

        symbolTable.g0(FeatureType.BOYSPP, "BOYSHP8", "BOYSPR01");
        symbolTable.g0(FeatureType.BOYSPP, "CATSPM15", "BOYSUP03");

        symbolTable.g0(FeatureType.BOYSPP, "CATSPM52", "BOYDEF03");
        symbolTable.g0(FeatureType.BOYSPP, "CATSPM9", "BOYSUP01");

        symbolTable.g0(FeatureType.BOYSPP, "COLOUR6",  "BOYSPH62");

        symbolTable.g0(FeatureType.BOYSPP, "",       "BOYGEN03");

        // BUAARE has no branch in buildDescription and only an empty-tag row, so its empty
        // description matches that row.
        symbolTable.g0(FeatureType.BUAARE, "", "BUAARE02");

        // For BUISGL, buildDescription writes COLOUR, COLPAT and FUNCTN, in that order, and never
        // a CONVIS tag. A building with only FUNCTN 22 gives "FUNCTN22" and BUIREL04. With colour
        // 1 added it gives "COLOUR1 FUNCTN22", which has no row; findSymbol scores "FUNCTN22" and
        // "CONVIS1 FUNCTN22" at 1 each, so BUIREL04 or BUIREL14 may be returned.
        symbolTable.g0(FeatureType.BUISGL, "CONVIS1 FUNCTN20",  "BUIREL13");
        symbolTable.g0(FeatureType.BUISGL, "CONVIS1 FUNCTN21",  "BUIREL13");
        symbolTable.g0(FeatureType.BUISGL, "CONVIS1 FUNCTN22",  "BUIREL14");
        symbolTable.g0(FeatureType.BUISGL, "CONVIS1 FUNCTN23",  "BUIREL14");
        symbolTable.g0(FeatureType.BUISGL, "CONVIS1 FUNCTN24",  "BUIREL14");
        symbolTable.g0(FeatureType.BUISGL, "CONVIS1 FUNCTN25",  "BUIREL14");
        symbolTable.g0(FeatureType.BUISGL, "CONVIS1 FUNCTN26",  "BUIREL15");
        symbolTable.g0(FeatureType.BUISGL, "CONVIS1 FUNCTN27",  "BUIREL15");
        symbolTable.g0(FeatureType.BUISGL, "CONVIS1 FUNCTN33",  "POSGEN03");
        symbolTable.g0(FeatureType.BUISGL, "CONVIS1 FUNCTN35",  "TNKCON12");
        symbolTable.g0(FeatureType.BUISGL, "CONVIS1",                    "BUISGL11");

        symbolTable.g0(FeatureType.BUISGL, "FUNCTN2",           "HRBFAC13");

        symbolTable.g0(FeatureType.BUISGL, "FUNCTN10",          "HRBFAC15");

        symbolTable.g0(FeatureType.BUISGL, "FUNCTN20",      "BUIREL01");
        symbolTable.g0(FeatureType.BUISGL, "FUNCTN21",      "BUIREL01");
        symbolTable.g0(FeatureType.BUISGL, "FUNCTN22",      "BUIREL04");
        symbolTable.g0(FeatureType.BUISGL, "FUNCTN23",      "BUIREL04");
        symbolTable.g0(FeatureType.BUISGL, "FUNCTN24",      "BUIREL04");
        symbolTable.g0(FeatureType.BUISGL, "FUNCTN25",      "BUIREL04");
        symbolTable.g0(FeatureType.BUISGL, "FUNCTN26",      "BUIREL05");
        symbolTable.g0(FeatureType.BUISGL, "FUNCTN27",      "BUIREL05");

        symbolTable.g0(FeatureType.BUISGL, "FUNCTN3","HRBFAC16");

        symbolTable.g0(FeatureType.BUISGL, "FUNCTN33","POSGEN03");
        symbolTable.g0(FeatureType.BUISGL, "FUNCTN35","TNKCON02");

        symbolTable.g0(FeatureType.BUISGL, "FUNCTN4","HRBFAC18");
        symbolTable.g0(FeatureType.BUISGL, "FUNCTN5","HRBFAC18");

        symbolTable.g0(FeatureType.BUISGL, "", "BUISGL01");

        // The BUNSTA branch writes one CATBUN tag, so categories 1 to 3 match directly. These
        // calls give BUNSTA no empty tag string, so the last-resort step has nothing to return for
        // any other category.
        symbolTable.g0(FeatureType.BUNSTA, "CATBUN1", "BUNSTA01");
        symbolTable.g0(FeatureType.BUNSTA, "CATBUN2", "BUNSTA02");
        symbolTable.g0(FeatureType.BUNSTA, "CATBUN3", "BUNSTA03");

        // CHKPNT through CTSARE have no branch in buildDescription, so each is looked up with an
        // empty description against its single empty-tag row.
        symbolTable.g0(FeatureType.CHKPNT, "", "CHKPNT01");

        symbolTable.g0(FeatureType.CGUSTA, "", "CGUSTA02");

        symbolTable.g0(FeatureType.CRANES, "", "CRANES01");

        symbolTable.g0(FeatureType.CTNARE, "", "CHINFO06");

        symbolTable.g0(FeatureType.CTRPNT, "", "POSGEN04");

        symbolTable.g0(FeatureType.CTSARE, "", "CHINFO07");

        // No branch writes a CURVEL tag, so CURENT is looked up with an empty description.
        symbolTable.g0(FeatureType.CURENT, "CURVEL",     "CURENT01");
        symbolTable.g0(FeatureType.CURENT, "",             "CURENT01");

        symbolTable.g0(FeatureType.DAMCON, "CATDAM3", "CHINFO06");

        // DAYMAR and TOPMAR share a branch that writes COLOUR, COLPAT and TOPSHP in that order,
        // matching these rows. A daymark with colours 1,11, pattern 2 and shape 12 is described as
        // "COLOUR1,11 COLPAT2 TOPSHP12" and gets TOPSHP62.
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1 TOPSHP12", "TOPSHP51");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1 TOPSHP19", "TOPSHP21");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1 TOPSHP20", "TOPSHP83");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1 TOPSHP21", "TOPSHP95");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,1,2,1 COLPAT6,4 TOPSHP12", "TOPSHP77");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,1,3 COLPAT6 TOPSHP33", "TOPSHP00");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,1,3 COLPAT6,5 TOPSHP33", "TOPSHP00");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,1,3,1 COLPAT6 TOPSHP12", "TOPSHP76");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,1,3,1 COLPAT6,4 TOPSHP12", "TOPSHP76");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,1,6,1 COLPAT6,4 TOPSHP12", "TOPSHP78");

        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,11 COLPAT2 TOPSHP12", "TOPSHP62");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,11 COLPAT2 TOPSHP22", "TOPSHP03");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,11 COLPAT2 TOPSHP23", "TOPSHP01");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,11 COLPAT6 TOPSHP12", "TOPSHP71");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,11 COLPAT6 TOPSHP19", "TOPSHP25");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,11,1 COLPAT2 TOPSHP19", "TOPSHP34");

        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,2 COLPAT2 TOPSHP21", "TOPSHP99");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,2 COLPAT6 TOPSHP19", "TOPSHP40");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,2,1 COLPAT2 TOPSHP21", "TOPSHPA5");
        // Some symbol values carry more text after a semicolon. buildDescription returns the value
        // as found, without splitting it, so its caller receives the whole string.
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,2,1 COLPAT2 TOPSHP6", "TOPSHPT8;TE('%s','OBJNAM',2,1,2,'15110',-1,-1,CHBLK,21");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,2,1 COLPAT6,4 TOPSHP12", "TOPSHP73;TE('%s','OBJNAM',2,1,2,'15110',-1,-1,CHBLK,21");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,3 COLPAT1 TOPSHP21", "TOPSHPA9");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,3 COLPAT2 TOPSHP12", "TOPSHP65");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,3 COLPAT2 TOPSHP20", "TOPSHP87");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,3 COLPAT2 TOPSHP21", "TOPSHP92");

        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,3 COLPAT6 TOPSHP12", "TOPSHP69");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,3 COLPAT6 TOPSHP19", "TOPSHP39");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,3,1 COLPAT2 TOPSHP21", "TOPSHP94");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,3,1 COLPAT6 TOPSHP12", "TOPSHP63");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,3,1 COLPAT6 TOPSHP33", "TOPSHPS1");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,3,1 COLPAT6,4 TOPSHP12", "TOPSHP72");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,3,1,1,3 COLPAT6,4 TOPSHP12","TOPSHP21");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,4 COLPAT2 TOPSHP21", "TOPSHP93");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR1,4,1 COLPAT6,4 TOPSHP12", "TOPSHP64");

        symbolTable.g0(FeatureType.DAYMAR, "COLOUR11 COLPAT6 TOPSHP12", "TOPSHP55");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR11 TOPSHP12", "TOPSHP55");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR11 TOPSHP19", "TOPSHP36");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR11 TOPSHP24", "TOPSHP11");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR11 TOPSHP26", "TOPSHPD1");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR11,1 COLPAT1 TOPSHP20", "TOPSHP84");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR11,1 COLPAT2 TOPSHP12", "TOPSHP61");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR11,1 COLPAT6 TOPSHP12", "TOPSHP67");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR11,1 COLPAT6 TOPSHP19", "TOPSHP31");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR11,1 COLPAT6 TOPSHP20", "TOPSHP79");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR11,1 COLPAT6,4 TOPSHP19", "TOPSHP38");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR11,11 COLPAT1 TOPSHP19", "TOPSHP41");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR11,2 COLPAT2 TOPSHP20", "TOPSHP81;TE('%s','OBJNAM',2,1,2,'15110',-1,-1,CHBLK,21");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR11,2 COLPAT2 TOPSHP24", "TOPSHP13");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR11,2 COLPAT2 TOPSHP25", "TOPSHP05");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR11,2,11 COLPAT2 TOPSHP24", "TOPSHP17");

        symbolTable.g0(FeatureType.DAYMAR, "COLOUR2 TOPSHP10", "TOPMAR28");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR2 TOPSHP19", "TOPSHP23");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR2 TOPSHP20", "TOPSHP82");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR2,1,2 COLPAT2 TOPSHP21", "TOPSHPA1");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR2,2 COLPAT6 TOPSHP19", "TOPSHP37");

        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3 TOPSHP19", "TOPSHP22");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3 TOPSHP21", "TOPSHPA6");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3 TOPSHP24", "TOPSHP12");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3 TOPSHP25", "TOPSHP06");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3 TOPSHP3", "TOPSHPD3");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,1 COLPAT1 TOPSHP12", "TOPSHP58");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,1 COLPAT1 TOPSHP19", "TOPSHP42");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,1 COLPAT1 TOPSHP20", "TOPSHP85");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,1 COLPAT1 TOPSHP21", "TOPSHPB0");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,1 COLPAT2 TOPSHP19", "TOPSHP32");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,1 COLPAT2 TOPSHP20", "TOPSHP88");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,1 COLPAT2 TOPSHP21", "TOPSHP91");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,1 COLPAT4 TOPSHP12", "TOPSHP74");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,1 COLPAT6 TOPSHP20", "TOPSHP80");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,1 COLPAT6 TOPSHP21", "TOPSHPA4");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,1 COLPAT6 TOPSHP24", "TOPSHP16");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,1,1,3 COLPAT4 TOPSHP12", "TOPSHP74");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,1,3 COLPAT2 TOPSHP20", "TOPSHP89;TE('%s','OBJNAM',2,1,2,'15110',-1,-1,CHBLK,21");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,1,3 COLPAT2 TOPSHP21", "TOPSHP90");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,1,3 COLPAT5,2 TOPSHP21", "TOPSHP90");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,1,3,6 COLPAT5,2 TOPSHP21", "TOPSHP96");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,2 COLPAT2 TOPSHP21", "TOPSHP98");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,2 COLPAT2 TOPSHP22", "TOPSHP04");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,2 COLPAT2 TOPSHP23", "TOPSHP02");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,2,3 COLPAT2 TOPSHP21", "TOPSHPA0");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,3 COLPAT6 TOPSHP24", "TOPSHP20");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,3 TOPSHP19", "TOPSHP47");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,3 TOPSHP24", "TOPSHP20");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,3,4 COLPAT6,1 TOPSHP24", "TOPSHP09;TE('%s','OBJNAM',2,1,2,'15110',-1,-1,CHBLK,21");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,3,6 COLPAT6 TOPSHP24", "TOPSHP15;TE('%s','OBJNAM',2,1,2,'15110',-1,-1,CHBLK,21");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,3,6 COLPAT6,1 TOPSHP24", "TOPSHP08");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,4 COLPAT2 TOPSHP21", "TOPSHPA2");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,4,3 COLPAT2 TOPSHP21", "TOPSHPA3");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,4,3 COLPAT6 TOPSHP19", "TOPSHP29");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR3,6 COLPAT6 TOPSHP24", "TOPSHP19");

        symbolTable.g0(FeatureType.DAYMAR, "COLOUR4 TOPSHP1", "TOPSHP12");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR4 TOPSHP19", "TOPSHP24");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR4 TOPSHP24", "TOPSHP14");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR4,1,2 TOPSHP19", "TOPSHP28");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR4,2 COLPAT2 TOPSHP21", "TOPSHPA8");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR4,3,4 COLPAT2 TOPSHP21", "TOPSHPA7");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR4,3,4 COLPAT6 TOPSHP19", "TOPSHP33");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR4,3,4 COLPAT6,1 TOPSHP19", "TOPSHP43");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR4,4 COLPAT6 TOPSHP19", "TOPSHP48");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR4,4 COLPAT6 TOPSHP24", "TOPSHPU1");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR4,4 COLPAT6 TOPSHP3", "TOPSHPD2");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR4,4 TOPSHP19", "TOPSHP48");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR4,4,3 COLPAT6,1 TOPSHP19", "TOPSHP43");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR4,4,6 COLPAT6 TOPSHP19", "TOPSHP30");

        symbolTable.g0(FeatureType.DAYMAR, "COLOUR6 TOPSHP19", "TOPSHP35");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR6 TOPSHP24", "TOPSHP10");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR6,2,6 COLPAT2 TOPSHP21", "TOPSHP97");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR6,6 COLPAT6 TOPSHP12", "TOPSHP70");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR6,6 COLPAT6 TOPSHP19", "TOPSHP44");
        symbolTable.g0(FeatureType.DAYMAR, "COLOUR6,6 COLPAT6 TOPSHP24", "TOPSHP18");

        // Rows keyed by TOPSHP alone match a daymark that has a shape but neither a colour nor a
        // pattern; for example, shape 22 alone gives "TOPSHP22" and TOPSHQ22.
        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP15", "TOPSHQ15");
        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP16", "TOPSHQ16");
        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP17", "TOPSHQ17");
        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP18", "TOPSHQ18");

        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP19", "DAYSQR01");
        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP19", "TOPSHQ19");

        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP20", "DAYSQR01");
        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP20", "TOPSHQ20");

        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP21", "DAYSQR01");
        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP21", "TOPSHQ21");

        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP22", "TOPSHQ22");
        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP23", "TOPSHQ23");

        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP24", "DAYTRI01");
        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP24", "TOPSHQ24");

        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP25", "DAYTRI05");
        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP25", "TOPSHQ25");

        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP26", "TOPSHQ26");
        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP27", "TOPSHQ27");
        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP28", "TOPSHQ28");
        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP29", "TOPSHQ29");
        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP30", "TOPSHQ30");
        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP31", "TOPSHQ31");
        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP32", "TOPSHQ32");
        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP6", "TOPSHQ06");
        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP7", "TOPSHQ07");
        symbolTable.g0(FeatureType.DAYMAR, "TOPSHP8", "TOPSHQ08");

        symbolTable.g0(FeatureType.DAYMAR, "", "DAYSQR01");

        // The DISMAR branch writes CATDIS, so categories 1 and 3 match directly. For "CATDIS2", no
        // row contains that tag, so findSymbol and the all-tags search both find nothing, and the
        // empty-tag row DISMAR03 is the last resort.
        symbolTable.g0(FeatureType.DISMAR, "CATDIS1", "DISMAR06");
        symbolTable.g0(FeatureType.DISMAR, "CATDIS3", "DISMAR05");
        symbolTable.g0(FeatureType.DISMAR, "", "DISMAR03");


        symbolTable.g0(FeatureType.DMPGRD, "", "CHINFO07");

        // The FOGSIG branch writes a CATFOG tag, but the only FOGSIG row has an empty tag string.
        // A fog signal with a category therefore misses the exact lookup, scores nothing in
        // findSymbol and ends at the empty-tag row, FOGSIG01.
        symbolTable.g0(FeatureType.FOGSIG, "", "FOGSIG01");

        // FORSTC has no branch in buildDescription, so no CONVIS tag is ever written for it and it
        // is looked up with an empty description.
        symbolTable.g0(FeatureType.FORSTC, "CONVIS1", "FORSTC11");
            symbolTable.g0(FeatureType.FORSTC, "", "FORSTC01");

        // No branch writes CATFIF or CATGAT, so FSHFAC and GATCON below are each looked up with an
        // empty description.
        symbolTable.g0(FeatureType.FSHFAC, "CATFIF1", "FSHFAC03");
        symbolTable.g0(FeatureType.FSHFAC, "CATFIF2", "FSHFAC02");
        symbolTable.g0(FeatureType.FSHFAC, "CATFIF3", "FSHFAC02");
        symbolTable.g0(FeatureType.FSHFAC, "CATFIF4", "FSHFAC02");
        symbolTable.g0(FeatureType.FSHFAC, "", "FSHHAV01");

        symbolTable.g0(FeatureType.GATCON, "CATGAT2", "GATCON04");
        symbolTable.g0(FeatureType.GATCON, "CATGAT3", "GATCON04");
        symbolTable.g0(FeatureType.GATCON, "CATGAT4", "GATCON03");
        symbolTable.g0(FeatureType.GATCON, "", "GATCON04");

        // The HRBFAC branch writes one CATHAF tag: category 5 gives "CATHAF5" and SMCFAC02. A
        // category with no row shares no tag with any row and falls through to the empty-tag row,
        // HRBFAC10.
        symbolTable.g0(FeatureType.HRBFAC, "CATHAF1", "ROLROL01");
        symbolTable.g0(FeatureType.HRBFAC, "CATHAF12", "HRBFAC13");
        symbolTable.g0(FeatureType.HRBFAC, "CATHAF13", "HRBFAC14");
        symbolTable.g0(FeatureType.HRBFAC, "CATHAF14", "HRBFAC15");
        symbolTable.g0(FeatureType.HRBFAC, "CATHAF15", "HRBFAC16");
        symbolTable.g0(FeatureType.HRBFAC, "CATHAF16", "HRBFAC17");
        symbolTable.g0(FeatureType.HRBFAC, "CATHAF17", "HRBFAC18");
        symbolTable.g0(FeatureType.HRBFAC, "CATHAF4", "HRBFAC09");
        symbolTable.g0(FeatureType.HRBFAC, "CATHAF5", "SMCFAC02");
        symbolTable.g0(FeatureType.HRBFAC, "CATHAF6", "HRBFAC11");
        symbolTable.g0(FeatureType.HRBFAC, "CATHAF9", "HRBFAC12");
        symbolTable.g0(FeatureType.HRBFAC, "", "HRBFAC10");

        symbolTable.g0(FeatureType.HULKES, "", "HULKES01");

        symbolTable.g0(FeatureType.ICNARE, "", "CHINFO07");

        // The LIGHTS branch writes either a lone CIRCLE tag, when SECTR1 is present, or CATLIT
        // followed by a COLOUR or CIRCLE tag chosen by VALNMR. A light with CATLIT 5, VALNMR 8 and
        // colour 3 gives "CATLIT5 COLOUR3" and LIGHTS11. With VALNMR 15 instead it gives "CATLIT5
        // CIRCLE3", which has no row, and several rows score 1 (those containing CATLIT5, and
        // "CIRCLE3"). These calls give LIGHTS no empty tag string.
        symbolTable.g0(FeatureType.LIGHTS, "CATLIT1 COLOUR1",           "LIGHTS13");
        symbolTable.g0(FeatureType.LIGHTS, "CATLIT1,18 COLOUR3",   "LIGHTS11");
        symbolTable.g0(FeatureType.LIGHTS, "CATLIT1,18 COLOUR4",   "LIGHTS12");
        symbolTable.g0(FeatureType.LIGHTS, "CATLIT1,18 COLOUR6",   "LIGHTS13");
        symbolTable.g0(FeatureType.LIGHTS, "CATLIT10 COLOUR6",            "LIGHTS13");
        symbolTable.g0(FeatureType.LIGHTS, "CATLIT17 CIRCLE1",             "CIRCLE1");
        symbolTable.g0(FeatureType.LIGHTS, "CATLIT17 CIRCLE4",             "CIRCLE4");
        symbolTable.g0(FeatureType.LIGHTS, "CATLIT17 COLOUR1",     "LIGHTS13");
        symbolTable.g0(FeatureType.LIGHTS, "CATLIT20 COLOUR3",        "LIGHTS14");
        symbolTable.g0(FeatureType.LIGHTS, "CATLIT20 COLOUR4",        "LIGHTS14");
        symbolTable.g0(FeatureType.LIGHTS, "CATLIT4,11 COLOUR6",            "LIGHTS13");
        symbolTable.g0(FeatureType.LIGHTS, "CATLIT4,12 COLOUR1",          "LIGHTS13");
        symbolTable.g0(FeatureType.LIGHTS, "CATLIT4,12,14 COLOUR1",          "LIGHTS13");

        symbolTable.g0(FeatureType.LIGHTS, "CATLIT4,12 COLOUR3",        "LIGHTS11");
        symbolTable.g0(FeatureType.LIGHTS, "CATLIT4,12 COLOUR4",        "LIGHTS12");
        symbolTable.g0(FeatureType.LIGHTS, "CATLIT4,12 COLOUR6",        "LIGHTS13");
        symbolTable.g0(FeatureType.LIGHTS, "CATLIT4,13 COLOUR1",          "LIGHTS13");
        symbolTable.g0(FeatureType.LIGHTS, "CATLIT4,13,15 COLOUR1",          "LIGHTS13");
        symbolTable.g0(FeatureType.LIGHTS, "CATLIT4,13 COLOUR4",        "LIGHTS12");
        symbolTable.g0(FeatureType.LIGHTS, "CATLIT4,13 COLOUR6",        "LIGHTS13");
        symbolTable.g0(FeatureType.LIGHTS, "CATLIT5 COLOUR1,4",           "LIGHTDEF");
        symbolTable.g0(FeatureType.LIGHTS, "CATLIT5 COLOUR3",       "LIGHTS11");
        symbolTable.g0(FeatureType.LIGHTS, "CATLIT6 COLOUR3",         "LIGHTS11");

        // CIRCLE rows match sector lights, whose description is only the CIRCLE tag. They also
        // match lights without CATLIT whose VALNMR is 10 or more.
        symbolTable.g0(FeatureType.LIGHTS, "CIRCLE1", "CIRCLE1");
        symbolTable.g0(FeatureType.LIGHTS, "CIRCLE3", "CIRCLE3");
        symbolTable.g0(FeatureType.LIGHTS, "CIRCLE3,1", "CIRCLE3");
        symbolTable.g0(FeatureType.LIGHTS, "CIRCLE4", "CIRCLE4");

        // COLOUR rows match lights without CATLIT whose VALNMR is below 10 or absent.
        symbolTable.g0(FeatureType.LIGHTS, "COLOUR1", "LIGHTS13");
        symbolTable.g0(FeatureType.LIGHTS, "COLOUR11", "LIGHTS11");
        symbolTable.g0(FeatureType.LIGHTS, "COLOUR3", "LIGHTS11");
        symbolTable.g0(FeatureType.LIGHTS, "COLOUR4", "LIGHTS12");
        symbolTable.g0(FeatureType.LIGHTS, "COLOUR6", "LIGHTS13");

        // No branch covers LITFLT or LITVES, so both are looked up with an empty description.
        symbolTable.g0(FeatureType.LITFLT, "COLOUR3,1", "LITFLT10");
        symbolTable.g0(FeatureType.LITFLT, "COLOUR4","LITFLT61");
        symbolTable.g0(FeatureType.LITFLT, "", "LITFLT01");

        symbolTable.g0(FeatureType.LITVES, "COLOUR3", "LITVES60");
        symbolTable.g0(FeatureType.LITVES, "COLOUR4","LITVES61");
        symbolTable.g0(FeatureType.LITVES, "", "LITVES01");

        symbolTable.g0(FeatureType.LNDARE, "", "LNDARE01");

        symbolTable.g0(FeatureType.LNDELV, "", "POSGEN04");

        // The LNDMRK branch writes only CATLMK and then FUNCTN, so rows with CONVIS or COLOUR tags
        // never equal a built description. A landmark with category 15 and function 21 gives
        // "CATLMK15 FUNCTN21", which has no row. "CATLMK15 CONVIS1 FUNCTN21" scores 3, the other
        // CATLMK15 rows score 2, and the FUNCTN21 rows of other categories score 1, so BUIREL13 is
        // returned.
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK1 CONVIS1",               "CAIRNS11");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK1",                              "CAIRNS01");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK10 CONVIS1",             "MONUMT12");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK10 FUNCTN33",            "MONUMT12");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK10",                             "MONUMT02");

        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK12 CONVIS1",             "MONUMT12");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK12",                             "MONUMT02");

        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK13 CONVIS1",             "MONUMT12");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK13",                             "MONUMT02");

        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK15 CONVIS1 FUNCTN20",  "BUIREL13");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK15 CONVIS1 FUNCTN21",  "BUIREL13");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK15 CONVIS1",             "DOMES011");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK15 CONVIS1",             "DOMES011");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK15 FUNCTN20",      "BUIREL01");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK15",                            "DOMES001");

        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK16 CONVIS1",             "RASCAN11");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK16",                             "RASCAN01");

        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR1 FUNCTN33",    "TOWERS05");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR1",             "TOWERS05");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR1,2 COLPAT1 FUNCTN33",  "TOWERS79");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR1,2 COLPAT1",   "TOWERS88");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR1,2 COLPAT2",   "TOWERS96");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR1,2 COLPAT3",   "TOWERS97");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR1,2,1 COLPAT1 FUNCTN33", "TOWERS51");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR1,3 COLPAT1",   "TOWERS52");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR1,3 COLPAT2",   "TOWERS50");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR1,3,1 COLPAT1 FUNCTN33", "TOWERS72");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR1,4 COLPAT1 FUNCTN33",  "TOWERS48");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR1,6,1 COLPAT1", "TOWERS67");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR1,7,1 COLPAT1", "TOWERS66");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR2,1 COLPAT1 FUNCTN33", "TOWERS83");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR2,1 COLPAT1",   "TOWERS83");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR2,1 COLPAT2",   "TOWERS49");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR2,1 COLPAT3 FUNCTN33", "TOWERS94");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR2,1,2 COLPAT1 FUNCTN33", "TOWERS92");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR2,1,7 COLPAT1 FUNCTN33", "TOWERS93");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR2,3,2 COLPAT1 FUNCTN33", "TOWERS73");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR3 FUNCTN33",    "TOWERS60");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR3,1 COLPAT1",   "TOWERS53");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR3,1 COLPAT4 FUNCTN33",  "TOWERS98");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR3,1,3,1 COLPAT1","TOWERS85");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR4 FUNCTN33",    "TOWERS61");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR6 FUNCTN33",    "TOWERS62");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR7 FUNCTN17",    "TOWERS65");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR7 FUNCTN33",    "TOWERS65");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 COLOUR8 FUNCTN33",    "TOWERS59");


        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 CONVIS1 FUNCTN20",       "BUIREL13");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 CONVIS1 FUNCTN20",       "BUIREL13");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 CONVIS1 FUNCTN21",       "BUIREL13");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 CONVIS1 FUNCTN21",       "BUIREL13");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 CONVIS1 FUNCTN33",    "TOWERS03");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 CONVIS1 FUNCTN33",    "TOWERS03");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 CONVIS1",             "TOWERS03");

        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 FUNCTN20",      "BUIREL01");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 FUNCTN31",      "TOWERS15");
        // A list-valued FUNCTN is a single tag. "FUNCTN31,33" therefore matches this row exactly,
        // and in scoring it shares nothing with "FUNCTN31" or "FUNCTN33".
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 FUNCTN31,33",   "TOWERS15");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 FUNCTN33",      "TOWERS01");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17",                             "TOWERS01");

        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK18 CONVIS1",             "WNDMIL12");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK18",                             "WNDMIL02");

        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK19 CONVIS1",             "WIMCON11");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK19",                             "WIMCON01");

        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK20 CONVIS1 FUNCTN20",    "BUIREL13");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK20 CONVIS1 FUNCTN21",    "BUIREL13");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK20 CONVIS1 FUNCTN26",    "BUIREL15");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK20 CONVIS1 FUNCTN27",    "BUIREL15");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK20 CONVIS1",             "POSGEN03");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK20 FUNCTN20",      "BUIREL01");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK20 FUNCTN21",      "BUIREL13");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK20",                  "POSGEN01");

        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK3 CONVIS1",              "CHIMNY11");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK3",                              "CHIMNY01");

        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK4 CONVIS1",              "DSHAER11");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK4",                              "DSHAER01");

        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK5 CONVIS1",              "FLGSTF01");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK5",                              "FLGSTF01");

        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK6 CONVIS1",              "FLASTK11");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK6",                              "FLASTK01");

        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK7 CONVIS1",              "MSTCON14");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK7",                              "MSTCON04");

        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK8 CONVIS1",              "POSGEN03");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK8",                              "POSGEN03");

        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK9 CONVIS1",              "MONUMT12");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK9",                              "MONUMT02");

        symbolTable.g0(FeatureType.LNDMRK,       "CONVIS1",                      "POSGEN03");

        // Where a row is called within this block does not rank it in findSymbol, which orders its
        // candidates by score.
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 FUNCTN32",            "DSHAER11");
        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK17 FUNCTN34",            "DSHAER11");

        symbolTable.g0(FeatureType.LNDMRK,       "CATLMK7 FUNCTN31",             "MSTCON14");

        symbolTable.g0(FeatureType.LNDMRK,       "",                             "POSGEN01");

        symbolTable.g0(FeatureType.LNDRGN, "", "POSGEN04");

        symbolTable.g0(FeatureType.LOCMAG, "", "LOCMAG01");

        symbolTable.g0(FeatureType.MAGVAR, "", "MAGVAR01");

        symbolTable.g0(FeatureType.MARCUL, "", "MARCUL02");

        symbolTable.g0(FeatureType.MIPARE, "", "CHINFO06");

        // The MORFAC branch writes only CATMOR, so "CATMOR7" matches BOYMOR11 directly. A category
        // with no row, such as 4, shares no tag with any row and ends at the empty-tag row
        // MORFAC03.
        symbolTable.g0(FeatureType.MORFAC,"BOYSHP3 CATMOR7 COLOUR6","BOYMOR11");
        symbolTable.g0(FeatureType.MORFAC,"BOYSHP3 CATMOR7",            "BOYMOR01");
        symbolTable.g0(FeatureType.MORFAC,"BOYSHP3 COLOUR6",            "BOYSPH62");
        symbolTable.g0(FeatureType.MORFAC,"BOYSHP3","BOYSPH01");
        symbolTable.g0(FeatureType.MORFAC,"BOYSHP6 CATMOR7","BOYMOR03");
        symbolTable.g0(FeatureType.MORFAC,"CATMOR1",                    "MORFAC03");
        symbolTable.g0(FeatureType.MORFAC,"CATMOR2",                    "MORFAC04");
        symbolTable.g0(FeatureType.MORFAC,"CATMOR3",                    "PILPNT02");
        symbolTable.g0(FeatureType.MORFAC,"CATMOR5",                    "PILPNT02");
        symbolTable.g0(FeatureType.MORFAC,"CATMOR7",                    "BOYMOR11");
        symbolTable.g0(FeatureType.MORFAC,"",                           "MORFAC03");

        // The NOTMRK branch writes CATNMK and then FNCTNM. A notice with category 20 and function
        // 1 gives "CATNMK20 FNCTNM1", which has no row. Every row containing FNCTNM1, including
        // the bare "FNCTNM1" row, scores 1, so NOTMRK01 or any of the NMKPRH symbols in those rows
        // may be returned.
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK1 FNCTNM1", "NMKPRH02");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK1", "NMKPRH02");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK10 FNCTNM1", "NMKPRH10");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK100 FNCTNM5", "NMKINF48");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK101 FNCTNM5", "NMKINF49");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK102 FNCTNM5", "NMKINF50");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK11 FNCTNM1", "NMKPRH11");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK12 FNCTNM1", "NMKPRH12");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK12", "NMKPRH12");

        symbolTable.g0(FeatureType.NOTMRK, "CATNMK13 FNCTNM1", "NMKPRH13");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK13", "NMKPRH13");

        symbolTable.g0(FeatureType.NOTMRK, "CATNMK14", "NMKPRH14");

        symbolTable.g0(FeatureType.NOTMRK, "CATNMK223 FNCTNM2", "NMKREG01");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK23 FNCTNM2", "NMKREG02");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK235 FNCTNM2", "NMKREG01");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK24 FNCTNM2", "NMKREG03");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK31 FNCTNM2", "NMKREG10");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK32 FNCTNM2", "NMKREG01");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK33 FNCTNM2", "NMKREG11");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK34 FNCTNM2", "NMKREG12");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK35 FNCTNM2", "NMKREG13");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK36 FNCTNM2", "NMKREG14");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK37 FNCTNM2", "NMKREG15");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK38 FNCTNM3", "NMKREG16");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK39 FNCTNM3", "NMKREG17");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK41 FNCTNM3", "NMKREG01");

        symbolTable.g0(FeatureType.NOTMRK, "CATNMK42 FNCTNM2", "NMKREG19");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK42 FNCTNM3", "NMKREG19");

        symbolTable.g0(FeatureType.NOTMRK, "CATNMK43 FNCTNM3", "NMKREG20");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK44 FNCTNM4", "NMKRCD01");
        // Without FNCTNM the description is "CATNMK44", and the value "NMKRCD01,ORIENT" is
        // returned as written; this class does not split the part after the comma.
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK44", "NMKRCD01,ORIENT");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK45 FNCTNM4", "NMKRCD02");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK45", "NMKRCD02,ORIENT");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK46 FNCTNM4", "NMKRCD03");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK46", "NMKRCD03,ORIENT");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK47 FNCTNM4", "NMKRCD04");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK47", "NMKRCD04,ORIENT");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK48 FNCTNM4", "NMKRCD05");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK49 FNCTNM4", "NMKRCD06");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK5 FNCTNM1", "NMKPRH06");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK50 FNCTNM5", "NMKINF01");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK50", "NMKINF01,ORIENT");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK51 FNCTNM5", "NMKINF02");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK52 FNCTNM5", "NMKINF03");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK53 FNCTNM5", "NMKINF04");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK54 FNCTNM5", "NMKINF05");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK55 FNCTNM5", "NMKINF06");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK56 FNCTNM5", "NMKINF06");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK58 FNCTNM5", "NMKINF53");

        symbolTable.g0(FeatureType.NOTMRK, "CATNMK6 FNCTNM1", "NMKPRH07");

        symbolTable.g0(FeatureType.NOTMRK, "CATNMK71 FNCTNM5", "NMKINF19");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK72 FNCTNM5", "NMKINF20");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK73 FNCTNM5", "NMKINF21");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK74 FNCTNM5", "NMKINF22");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK75 FNCTNM5", "NMKINF23");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK76 FNCTNM5", "NMKINF24");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK77 FNCTNM5", "NMKINF25");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK78 FNCTNM5", "NMKINF26");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK79 FNCTNM5", "NMKINF27");

        symbolTable.g0(FeatureType.NOTMRK, "CATNMK8 FNCTNM1", "NMKPRH08");

        symbolTable.g0(FeatureType.NOTMRK, "CATNMK80 FNCTNM5", "NMKINF28");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK81 FNCTNM5", "NMKINF29");

        symbolTable.g0(FeatureType.NOTMRK, "CATNMK90 FNCTNM5", "NMKINF38");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK92", "NMKINF40,ORIENT");

        symbolTable.g0(FeatureType.NOTMRK, "CATNMK95 FNCTNM5", "NMKINF43");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK96 FNCTNM5", "NMKINF44");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK97 FNCTNM5", "NMKINF45");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK98 FNCTNM5", "NMKINF46");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK99 FNCTNM5", "NMKINF47");

        symbolTable.g0(FeatureType.NOTMRK, "FNCTNM1", "NOTMRK01");

        symbolTable.g0(FeatureType.NOTMRK, "FNCTNM4", "NOTMRK02");

        symbolTable.g0(FeatureType.NOTMRK, "FNCTNM5", "NOTMRK03");
        symbolTable.g0(FeatureType.NOTMRK, "CATNMK14 FNCTNM1", "NMKPRH14");

        symbolTable.g0(FeatureType.NOTMRK, "", "NOTMRK02");

        // OBSTRN and UWTROC share a branch that writes CATOBS and then a two-digit WATLEV. An
        // obstruction with CATOBS 6 and water level 3 gives "CATOBS6 WATLEV03", which has no row.
        // "CATOBS6" and "WATLEV03" each score 1, so FOULGND1 or UWTROC03 may come back. These
        // calls give OBSTRN no empty tag string.
        symbolTable.g0(FeatureType.OBSTRN, "CATOBS5 WATLEV3",     "FSHHAV01");
        symbolTable.g0(FeatureType.OBSTRN, "CATOBS5",                      "FSHHAV01");
        symbolTable.g0(FeatureType.OBSTRN, "CATOBS6",                      "FOULGND1");
        symbolTable.g0(FeatureType.OBSTRN, "CATOBS7",                      "FOULGND1");
        symbolTable.g0(FeatureType.OBSTRN, "CATOBS8",                      "FLTHAZ02");
        symbolTable.g0(FeatureType.OBSTRN, "CATOBS9",                      "ACHARE02");
        symbolTable.g0(FeatureType.OBSTRN, "CATOBS10",                     "FLTHAZ02");
        symbolTable.g0(FeatureType.OBSTRN, "WATLEV03",                     "UWTROC03");
        symbolTable.g0(FeatureType.OBSTRN, "WATLEV07",                     "FLTHAZ02");

        symbolTable.g0(FeatureType.OFSPLF, "", "OFSPLF01");

        symbolTable.g0(FeatureType.PILBOP, "", "PILBOP02");

        // The PILPNT branch writes one COLOUR tag. Colour 3 gives PILPNT03, and a colour with no
        // row falls through to the empty-tag row.
        symbolTable.g0(FeatureType.PILPNT, "COLOUR3", "PILPNT03");
        symbolTable.g0(FeatureType.PILPNT, "COLOUR6", "PILPNT02");
        symbolTable.g0(FeatureType.PILPNT, "",          "PILPNT02");

        symbolTable.g0(FeatureType.PIPARE, "", "CHINFO07");

        symbolTable.g0(FeatureType.PRCARE, "",  "PRCARE12");

        // No branch writes CATPRA, so PRDARE is looked up with an empty description.
        symbolTable.g0(FeatureType.PRDARE, "CATPRA1",              "PRDINS02");
        symbolTable.g0(FeatureType.PRDARE, "CATPRA10",             "PRDINS02");
        symbolTable.g0(FeatureType.PRDARE, "CATPRA2",              "PRDINS02");
        symbolTable.g0(FeatureType.PRDARE, "CATPRA3",              "PRDINS02");
        symbolTable.g0(FeatureType.PRDARE, "CATPRA4",              "PRDINS02");
        symbolTable.g0(FeatureType.PRDARE, "CATPRA5 CONVIS1",      "FLASTK11");
        symbolTable.g0(FeatureType.PRDARE, "CATPRA5",              "FLASTK01");
        symbolTable.g0(FeatureType.PRDARE, "CATPRA6",              "TMBYRD01");
        symbolTable.g0(FeatureType.PRDARE, "CATPRA7",              "PRDINS02");
        symbolTable.g0(FeatureType.PRDARE, "CATPRA8 CONVIS1",      "TNKCON12");
        symbolTable.g0(FeatureType.PRDARE, "CATPRA8",              "TNKCON02");
        symbolTable.g0(FeatureType.PRDARE, "CATPRA9 CONVIS1",      "WIMCON11");
        symbolTable.g0(FeatureType.PRDARE, "CATPRA9",              "WIMCON01");

        symbolTable.g0(FeatureType.PYLONS, "", "POSGEN03");

        symbolTable.g0(FeatureType.RADRFL, "",  "RADRFL03");

        symbolTable.g0(FeatureType.RADSTA, "CATRAS2",  "RDOSTA02");
        symbolTable.g0(FeatureType.RADSTA, "",  "POSGEN01");

        symbolTable.g0(FeatureType.REFDMP, "",  "REFDMP01");

        symbolTable.g0(FeatureType.RCTLPT, "", "RCTLPT52");

        // No branch writes TRAFIC, so RDOCAL is looked up with an empty description and matches
        // its empty-tag row.
        symbolTable.g0(FeatureType.RDOCAL, "TRAFIC1", "RDOCAL02");
        symbolTable.g0(FeatureType.RDOCAL, "TRAFIC2", "RDOCAL02");
        symbolTable.g0(FeatureType.RDOCAL, "TRAFIC3", "RDOCAL02");
        symbolTable.g0(FeatureType.RDOCAL, "TRAFIC4", "RDOCAL03");
        symbolTable.g0(FeatureType.RDOCAL, "", "RDOCAL02");

        symbolTable.g0(FeatureType.RDOSTA, "CATROS10", "RDOSTA02");
        symbolTable.g0(FeatureType.RDOSTA, "", "RDOSTA02");

        symbolTable.g0(FeatureType.RETRFL, "",  "RETRFL02");
        symbolTable.g0(FeatureType.RSCSTA, "",  "RSCSTA02");
        // The RTPBCN branch writes a CATRTB tag, yet the only RTPBCN row has an empty tag string.
        // A beacon with a category therefore misses the exact and scored lookups and resolves to
        // RTPBCN02 through the empty-tag fallback.
        symbolTable.g0(FeatureType.RTPBCN, "",  "RTPBCN02");

        // The SILTNK branch writes one CATSIL tag: category 3 gives TOWERS01. With no CATSIL
        // attribute the description is empty, which matches the TNKCON02 row.
        symbolTable.g0(FeatureType.SILTNK, "CATSIL1", "SILBUI01");
        symbolTable.g0(FeatureType.SILTNK, "CATSIL2", "TNKCON02");
        symbolTable.g0(FeatureType.SILTNK, "CATSIL3", "TOWERS01");
        symbolTable.g0(FeatureType.SILTNK, "CATSIL4", "TOWERS02");
        symbolTable.g0(FeatureType.SILTNK, "", "TNKCON02");

        symbolTable.g0(FeatureType.SISTAT, "",  "SISTAT02");
        symbolTable.g0(FeatureType.SISTAW, "",  "SISTAT02");

        symbolTable.g0(FeatureType.SLCONS, "", "MORFAC03");

        symbolTable.g0(FeatureType.SLOGRD, "", "HILTOP01");
        symbolTable.g0(FeatureType.SLOTOP, "CONVIS1",  "HILTOP11");
        symbolTable.g0(FeatureType.SLOTOP, "",  "HILTOP01");

        symbolTable.g0(FeatureType.SMCFAC, "CATSCF35",    "SMCFAC02");
        symbolTable.g0(FeatureType.SMCFAC, "",    "SMCFAC02");

        symbolTable.g0(FeatureType.SNDWAV, "",  "SNDWAV02");
        symbolTable.g0(FeatureType.SPLARE, "",  "CHINFO06");
        symbolTable.g0(FeatureType.SPRING, "",  "SPRING02");

        symbolTable.g0(FeatureType.TERMNL, "",  "TERMNL01");


        // TOPMAR uses the same branch as DAYMAR (COLOUR, COLPAT, TOPSHP). A topmark with colour 3
        // and nothing else gives "COLOUR3" and TOPMAR91. With shape 12 added it gives "COLOUR3
        // TOPSHP12", which is the TOPSHP54 row further down. buildDescription writes no INFORM
        // tag.
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR1 TOPSHP12", "TOPSHP51");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR1,11 COLPAT6 TOPSHP12", "TOPMAR98");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR1,11 TOPSHP12", "TOPMAR99");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR1,2 TOPSHP6", "TOPSHPT5");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR1,3 COLPAT3 TOPSHP24", "TOPSHPU2");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR1,3 COLPAT3 TOPSHP7", "TOPSHPI3");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR11 TOPSHP23", "TOPSHP07");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR11,2 TOPSHP6", "TOPSHPT6");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR2 TOPSHP4", "TOPMAR32");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR2 TOPSHP10", "TOPMAR08");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR2 TOPSHP11", "TOPMAR07");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR2 TOPSHP12", "TOPSHP52");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR2 TOPSHP13", "TOPMAR05");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR2 TOPSHP14", "TOPMAR06");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR2,1 TOPSHP6", "TOPSHPT4");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR2,11 TOPSHP6", "TOPSHPT7");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR3", "TOPMAR91");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR3,1 COLPAT2 TOPSHP6", "TOPSHPT2");

        symbolTable.g0(FeatureType.TOPMAR, "COLOUR4 INFORMsquare|SG", "TOPSHP48");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR4", "TOPMAR92");

        symbolTable.g0(FeatureType.TOPMAR, "COLOUR6 TOPSHP12", "TOPSHP53");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR6 TOPSHP17", "TOPSHPJ1");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR6 TOPSHP24", "TOPSHP10");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR6 TOPSHP8", "TOPSHPP2");

        symbolTable.g0(FeatureType.TOPMAR, "TOPSHP10", "TOPMAR08");
        symbolTable.g0(FeatureType.TOPMAR, "TOPSHP11", "TOPMAR07");
        symbolTable.g0(FeatureType.TOPMAR, "TOPSHP13", "TOPMAR05");
        symbolTable.g0(FeatureType.TOPMAR, "TOPSHP14", "TOPMAR06");


        symbolTable.g0(FeatureType.TOPMAR, "TOPSHP17", "TOPSHQ17");
        symbolTable.g0(FeatureType.TOPMAR, "TOPSHP19", "TOPSHQ19");
        symbolTable.g0(FeatureType.TOPMAR, "TOPSHP20", "TOPSHQ20");
        symbolTable.g0(FeatureType.TOPMAR, "TOPSHP21", "TOPSHQ21");
        symbolTable.g0(FeatureType.TOPMAR, "TOPSHP22", "TOPSHQ22");
        symbolTable.g0(FeatureType.TOPMAR, "TOPSHP23", "TOPSHQ23");
        symbolTable.g0(FeatureType.TOPMAR, "TOPSHP24", "TOPSHQ24");
        symbolTable.g0(FeatureType.TOPMAR, "TOPSHP25", "TOPSHQ25");
        symbolTable.g0(FeatureType.TOPMAR, "TOPSHP26", "TOPSHQ26");
        symbolTable.g0(FeatureType.TOPMAR, "TOPSHP27", "TOPSHQ27");
        symbolTable.g0(FeatureType.TOPMAR, "TOPSHP28", "TOPSHQ28");
        symbolTable.g0(FeatureType.TOPMAR, "TOPSHP29", "TOPSHQ29");
        symbolTable.g0(FeatureType.TOPMAR, "TOPSHP30", "TOPSHQ30");
        symbolTable.g0(FeatureType.TOPMAR, "TOPSHP31", "TOPSHQ31");
        symbolTable.g0(FeatureType.TOPMAR, "TOPSHP32", "TOPSHQ32");
        symbolTable.g0(FeatureType.TOPMAR, "TOPSHP6", "TOPSHQ06");
        symbolTable.g0(FeatureType.TOPMAR, "TOPSHP7", "TOPSHQ07");
        symbolTable.g0(FeatureType.TOPMAR, "TOPSHP8", "TOPSHQ08");
        symbolTable.g0(FeatureType.TOPMAR, "TOPSHP98", "ZZZZZZ01");

        symbolTable.g0(FeatureType.TOPMAR, "COLOUR1 TOPSHP17", "TOPSHPJ3");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR2 TOPSHP19", "TOPSHP23");

        symbolTable.g0(FeatureType.TOPMAR, "COLOUR2 TOPSHP22", "TOPSHPR1");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR2 TOPSHP6", "TOPSHPT3");

        symbolTable.g0(FeatureType.TOPMAR, "COLOUR2 TOPSHP7", "TOPSHPI2");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR3 TOPSHP12", "TOPSHP54");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR3 TOPSHP3", "TOPMAR10");

        symbolTable.g0(FeatureType.TOPMAR, "COLOUR3 TOPSHP5", "TOPSHP24");

        symbolTable.g0(FeatureType.TOPMAR, "COLOUR3 TOPSHP6", "TOPSHPT1");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR4 TOPSHP1", "TOPSHP12");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR6 TOPSHP1", "TOPSHP10");
        symbolTable.g0(FeatureType.TOPMAR, "COLOUR6 TOPSHP7", "TOPSHPI1");
        symbolTable.g0(FeatureType.TOPMAR, "", "TOPMAR30");

        // No branch writes CAT_TS, so TS_FEB and the tide types below are each looked up with an
        // empty description.
        symbolTable.g0(FeatureType.TS_FEB, "CAT_TS1", "FLDSTR01");
        symbolTable.g0(FeatureType.TS_FEB, "CAT_TS2", "EBBSTR01");
        symbolTable.g0(FeatureType.TS_FEB, "CAT_TS3", "CURENT01");
        symbolTable.g0(FeatureType.TS_FEB, "", "CURDEF01");

        symbolTable.g0(FeatureType.TS_PAD, "", "TIDSTR01");
        symbolTable.g0(FeatureType.TS_PNH, "", "TIDSTR01");
        symbolTable.g0(FeatureType.TS_PRH, "", "TIDSTR01");
        symbolTable.g0(FeatureType.TS_TIS, "", "TIDSTR01");

        symbolTable.g0(FeatureType.T_HMON, "", "TIDEHT01");
        symbolTable.g0(FeatureType.T_NHMN, "", "TIDEHT01");
        symbolTable.g0(FeatureType.T_TIMS, "", "TIDEHT01");

        // A water level that formats as 3 is written as WATLEV03 and matches this row. A rock that
        // also has CATOBS gets a two-tag description with no row, which is decided by scoring.
        // These calls give UWTROC no empty-tag row.
        symbolTable.g0(FeatureType.UWTROC,"WATLEV03",                     "UWTROC03");
        symbolTable.g0(FeatureType.UWTROC,"WATLEV04",               "UWTROC04");
        symbolTable.g0(FeatureType.UWTROC,"WATLEV05",                     "UWTROC04");

        // No branch writes CATVEG, so VEGATN is looked up with an empty description.
        symbolTable.g0(FeatureType.VEGATN, "CATVEG13", "TREPNT04");
        symbolTable.g0(FeatureType.VEGATN, "CATVEG14", "TREPNT04");
        symbolTable.g0(FeatureType.VEGATN, "CATVEG15", "TREPNT04");
        symbolTable.g0(FeatureType.VEGATN, "CATVEG16", "TREPNT04");
        symbolTable.g0(FeatureType.VEGATN, "CATVEG17", "TREPNT04");
        symbolTable.g0(FeatureType.VEGATN, "CATVEG18", "TREPNT04");
        symbolTable.g0(FeatureType.VEGATN, "CATVEG19", "TREPNT04");
        symbolTable.g0(FeatureType.VEGATN, "CATVEG20", "TREPNT04");
        symbolTable.g0(FeatureType.VEGATN, "CATVEG21", "TREPNT05");
        symbolTable.g0(FeatureType.VEGATN, "CATVEG22", "TREPNT04");
        symbolTable.g0(FeatureType.VEGATN, "CATVEG3", "TREPNT04");
        symbolTable.g0(FeatureType.VEGATN, "CATVEG4", "TREPNT04");
        symbolTable.g0(FeatureType.VEGATN, "CATVEG5", "TREPNT04");
        symbolTable.g0(FeatureType.VEGATN, "CATVEG6", "TREPNT04");
        symbolTable.g0(FeatureType.VEGATN, "CATVEG7", "TREPNT05");

        symbolTable.g0(FeatureType.WATTUR, "", "WATTUR02");

        symbolTable.g0(FeatureType.WEDKLP, "CATWED1", "WEDKLP03");
        symbolTable.g0(FeatureType.WEDKLP, "", "WEDKLP03");


        // The WRECKS branch writes CATWRK, so category 4 gives WRECKS04. A category with no row
        // falls to the empty-tag row WRECKS02, as does a wreck with no CATWRK attribute.
        symbolTable.g0(FeatureType.WRECKS, "CATWRK1", "WRECKS01");
        symbolTable.g0(FeatureType.WRECKS, "CATWRK2", "WRECKS02");
        symbolTable.g0(FeatureType.WRECKS, "CATWRK3", "FOULGND1");
        symbolTable.g0(FeatureType.WRECKS, "CATWRK4", "WRECKS04");
        symbolTable.g0(FeatureType.WRECKS, "CATWRK5", "WRECKS05");
        symbolTable.g0(FeatureType.WRECKS, "", "WRECKS02");

    }

    /**
     * Compares the rows for type with the tags in description. Returns the chosen row's symbol
     * name, or null when the type has no rows, no row shares a tag, or the ranking throws.
     * useFuzzyMatch picks the search: true returns the highest-scoring row, and false returns the
     * first row in map order that shares any tag. description must not be null, because it is
     * split at once.
     */
    static public String findSymbol(final FeatureType type, final String description) {
        // Splits on single spaces, so an empty description gives one empty tag. buildDescription
        // trims its text before calling, so no empty tags come from leading or trailing spaces.
        final String[] names = description.split(" ");

        // An unknown type yields null here and ends the search. The cast assumes each per-type
        // value is an ArrayMap of tag string to symbol name.
        final ArrayMap<String, String> symbols = (ArrayMap<String, String>) ((ArrayMap) symbolTable.delegate).get(type);
        if (symbols == null) {
            return null;
        }

        // Reused to hold each row's tag set, in both searches.
        Set<String> names1;
        // Tag string of the winning row. It stays null when nothing scores or when the ranking
        // throws before assigning it.
        String result = null;
        if (useFuzzyMatch) {
            // Candidate rows with their scores. Because this is a HashMap, rows tying on the top
            // score are not picked in any order tied to the static block.
            final Map<String, Integer> matches = new HashMap<>();

            for (int i = 0; i < names.length; i++) {
                final String n_p = names[i];

                if (n_p.startsWith("COLOUR")) {
                }
            }

            // score each key by its shared tags; buoy shape and landmark category weigh more
            for (String n0 : symbols.keySet()) {
                // The row's tags become a set, so each description tag is tested once per row
                // whatever repeats the row holds. A tag repeated in the description is counted
                // once for each time it appears.
                names1 = new HashSet<>(Arrays.asList(n0.split(" ")));

                int matchcount = 0;
                // Worked case: tags BOYSHP1 and COLOUR3,4 against the row "BOYSHP1 COLOUR3,4
                // COLPAT1" score 2 for BOYSHP1 and 1 for COLOUR3,4, a total of 3. The row's
                // COLPAT1 costs nothing, so a row's extra tags carry no penalty, and tags match
                // only as whole strings.
                for (int i = 0; i < names.length; i++) {
                    final String n_p = names[i];

                    if (names1.contains(n_p)) {
                        matchcount++;

                        // These bonus checks look for a substring of the description tag, so any
                        // matched tag containing BOYSHP, such as BOYSHP4, earns the extra point.
                        if (n_p.contains("BOYSHP")) {
                            matchcount++;
                        }
                        if (n_p.contains("CATLMK")) {
                            matchcount++;
                        }
                    }
                }
                // Rows sharing no tag are left out of matches. If every row scores zero, matches
                // stays empty and result stays null.
                if (matchcount > 0) {
                    matches.put(n0, matchcount);
                }
            }

            //sort by hit rate
            try {
                // Streams need API level 24 (Build.VERSION_CODES.N). Older devices take the
                // list-and-comparator path below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Sorts the candidates by score, highest first, and collects them into a
                    // LinkedHashMap so that iteration follows the sorted order. The keys are
                    // already unique, so the merge function (e1, e2) -> e1 never runs.
                    final Map<String, Integer>
                    hitSort = matches.entrySet().stream()
                            .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                                    (e1, e2) -> e1, LinkedHashMap::new));

                    if (hitSort.size() > 0) {
                        Iterator<Map.Entry<String, Integer>> itr = hitSort.entrySet().iterator();
                        // The first entry holds the top score. Among rows tied on that score, the
                        // choice is not tied to the order of rows in the static block.
                        result = itr.next().getKey();
                    }
                } else {
                    List<Map.Entry<String, Integer>> hitSort = new ArrayList<>(matches.entrySet());
                    // The order here is whatever NodeComparator(9) defines, and the first entry
                    // after sorting becomes the result.
                    Collections.sort(hitSort, new NodeComparator(9));

                    if (hitSort.size() > 0) {
                        Iterator<Map.Entry<String, Integer>> itr = hitSort.iterator();
                        result = itr.next().getKey();
                    }
                }
            }catch (Exception e){e.printStackTrace();}


            if (result == null) {
                return null;
            }

            // Reads the symbol for the winning tag string from the same per-type map.
            return symbols.get(result);
        } else {
            // The non-scoring search. matchcount is set once, outside the row loop, and the method
            // returns as soon as it is positive. The result is therefore the value of the first
            // row, in the ArrayMap's iteration order, that shares any tag with the description.
            int matchcount = 0;
            for (Map.Entry<String, String> e : symbols.entrySet()) {
                names1 = new HashSet<>(Arrays.asList(e.getKey().split(" ")));

                // The outer loop repeats the same check names1.size() times, which multiplies the
                // count without changing whether it is above zero.
                for (int i = 0; i < names1.size(); i++) {
                    for (int j = 0; j < names.length; j++) {
                        if (names1.contains(names[j])) {
                            matchcount++;
                            if (useFuzzyMatch) {
                            }
                        }
                    }
                }

                if (matchcount > 0) {
                    return e.getValue();
                }
            }
        }

        // Reached by the non-scoring search when no row shares a tag with the description.
        return null;
    }

    /**
     * Builds the tag string for feature, resolves it to a symbol name through up to four lookups,
     * and returns that name, or null when none matches. Which tags are written depends only on
     * feature.type, and types without a branch get an empty description. For every type that has a
     * branch, feature.attributes must be non-null and must hold Attribute values under these
     * codes, or the casts fail. The method writes the static buffer, attribute and useFuzzyMatch,
     * so calls must come one at a time.
     */
    public static String buildDescription(final Feature feature) {
        // Clears the text left by the previous call; without this, an earlier feature's tags would
        // lead this one's.
        buffer.setLength(0);
        // Each tag is appended with its own leading space, and the text is trimmed before each
        // lookup, so this extra space never reaches a key.
        buffer.append(" ");

        // Each call starts on the exact path; the flag switches to scoring only after the exact
        // lookup fails.
        useFuzzyMatch = false;

        // Buoy branch: any attribute that is missing is simply left out. A buoy with shape 2 and
        // colour 3 and no category gives "BOYSHP2 COLOUR3".
        if (feature.type == FeatureType.BOYCAR ||
                feature.type == FeatureType.BOYLAT ||
                feature.type == FeatureType.BOYSAW ||
                feature.type == FeatureType.BOYSPP) {  //  BOYSHP, CATCAM, CATLAM, COLOUR

            attribute = (Attribute) feature.attributes.get(AttributeCode.BOYSHP);

            if (attribute != null) {
                buffer.append(" BOYSHP");
                // The code and the formatted value are written with no separator, so a row must
                // spell them joined, as in BOYSHP2.
                buffer.append(AttributeFormatter.format(attribute, AttributeCode.BOYSHP));
            }

            attribute = (Attribute) feature.attributes.get(AttributeCode.CATCAM);

            if (attribute != null) {
                buffer.append(" CATCAM");
                buffer.append(AttributeFormatter.format(attribute, AttributeCode.CATCAM));
            }

            attribute = (Attribute) feature.attributes.get(AttributeCode.CATLAM);

            if (attribute != null) {
                buffer.append(" CATLAM");
                buffer.append(AttributeFormatter.format(attribute, AttributeCode.CATLAM));
            }

            attribute = (Attribute) feature.attributes.get(AttributeCode.COLOUR);

            if (attribute != null) {
                buffer.append(" COLOUR");
                buffer.append(AttributeFormatter.format(attribute, AttributeCode.COLOUR));
            }


        } else if (feature.type == FeatureType.UWTROC ||
                feature.type == FeatureType.OBSTRN) { //  CATOBS & WATLEV
            // Rocks and obstructions share this branch: CATOBS first, then WATLEV padded as
            // described below. A feature with both gives a two-tag string such as "CATOBS6
            // WATLEV03".
            attribute = (Attribute) feature.attributes.get(AttributeCode.CATOBS);
            if (attribute != null) {
                buffer.append(" CATOBS");
                String value = AttributeFormatter.format(attribute, AttributeCode.CATOBS);
                // The category is appended unpadded, so 7 gives "CATOBS7", the form of the OBSTRN
                // keys.
                buffer.append(value);
            }

            attribute = (Attribute) feature.attributes.get(AttributeCode.WATLEV);
            if (attribute != null) {
                buffer.append(" WATLEV");
                // A water level of "3" is written as "WATLEV03", the form used by the UWTROC and
                // OBSTRN keys.
                String value = AttributeFormatter.format(attribute, AttributeCode.WATLEV);
                // A value two or more characters long is appended as it is.
                buffer.append(value.length() == 1 ? "0" + value : value);
            }

        } else if (feature.type == FeatureType.RTPBCN) {

            // The only RTPBCN row has an empty tag string, so a CATRTB tag written here is
            // resolved through the fallbacks.
            attribute = (Attribute) feature.attributes.get(AttributeCode.CATRTB);

            if (attribute != null) {
                buffer.append(" CATRTB");
                buffer.append(AttributeFormatter.format(attribute, AttributeCode.CATRTB));
            }
        }else if (feature.type == FeatureType.WRECKS) {

        // Category 2 gives "CATWRK2" and the WRECKS02 row.
        attribute = (Attribute) feature.attributes.get(AttributeCode.CATWRK);

        if (attribute != null) {
            buffer.append(" CATWRK");
            buffer.append(AttributeFormatter.format(attribute, AttributeCode.CATWRK));
        }
    }else if (feature.type == FeatureType.ACHARE) {
        // The only ACHARE row has an empty tag string, so an anchorage with a category reaches
        // ACHARE02 through the empty-tag fallback.
        attribute = (Attribute) feature.attributes.get(AttributeCode.CATACH);

        if (attribute != null) {
            buffer.append(" CATACH");
            buffer.append(AttributeFormatter.format(attribute, AttributeCode.CATACH));
        }
    }else if (feature.type == FeatureType.MORFAC) {
        // Writes only CATMOR, so the MORFAC rows that hold BOYSHP tags equal no description built
        // here.
        attribute = (Attribute) feature.attributes.get(AttributeCode.CATMOR);

        if (attribute != null) {
            buffer.append(" CATMOR");
            buffer.append(AttributeFormatter.format(attribute, AttributeCode.CATMOR));
        }

    }else if (feature.type == FeatureType.FOGSIG) {
        attribute = (Attribute) feature.attributes.get(AttributeCode.CATFOG);

        if (attribute != null) {
            buffer.append(" CATFOG");
            buffer.append(AttributeFormatter.format(attribute, AttributeCode.CATFOG));
        }

    }else if (feature.type == FeatureType.SILTNK) {
        attribute = (Attribute) feature.attributes.get(AttributeCode.CATSIL);

        if (attribute != null) {
            buffer.append(" CATSIL");
            buffer.append(AttributeFormatter.format(attribute, AttributeCode.CATSIL));
        }

    }else if (feature.type == FeatureType.LNDMRK) {
        // Category comes before function, the order of the LNDMRK rows: category 17 with function
        // 33 gives "CATLMK17 FUNCTN33" and TOWERS01.
        attribute = (Attribute) feature.attributes.get(AttributeCode.CATLMK);

        if (attribute != null) {
            buffer.append(" CATLMK");
            buffer.append(AttributeFormatter.format(attribute, AttributeCode.CATLMK));
        }

        attribute = (Attribute) feature.attributes.get(AttributeCode.FUNCTN);

        if (attribute != null) {
            buffer.append(" FUNCTN");
            buffer.append(AttributeFormatter.format(attribute, AttributeCode.FUNCTN));
        }
    }else if (feature.type == FeatureType.PILPNT) {
        attribute = (Attribute) feature.attributes.get(AttributeCode.COLOUR);

        if (attribute != null) {
            buffer.append(" COLOUR");
            buffer.append(AttributeFormatter.format(attribute, AttributeCode.COLOUR));
        }

    }else if (feature.type == FeatureType.LIGHTS) {

        // Only the presence of SECTR1 is checked. A sector light is described by colour alone, as
        // a CIRCLE tag, with CATLIT and VALNMR ignored; with no colour its description stays
        // empty.
        if (feature.attributes.containsKey(AttributeCode.SECTR1)) {
            attribute = (Attribute) feature.attributes.get(AttributeCode.COLOUR);
            if(attribute != null) {
                buffer.append(" CIRCLE");
                buffer.append(AttributeFormatter.format(attribute, AttributeCode.COLOUR));
            }
        }
        else {

            // Non-sector lights get CATLIT first, then one colour tag whose code depends on
            // VALNMR.
            attribute = (Attribute) feature.attributes.get(AttributeCode.CATLIT);

            if (attribute != null) {
                buffer.append(" CATLIT");
                buffer.append(AttributeFormatter.format(attribute, AttributeCode.CATLIT));
            }

            attribute = (Attribute) feature.attributes.get(AttributeCode.VALNMR);

            if (attribute != null) {

                // VALNMR is read through its formatted text. Text that is not a number makes
                // Float.parseFloat throw NumberFormatException, which this method does not catch.
                float valnmr = Float.parseFloat(AttributeFormatter.format(attribute, AttributeCode.VALNMR));
                // attribute is reused for COLOUR, whose value follows the tag chosen below.
                attribute = (Attribute) feature.attributes.get(AttributeCode.COLOUR);
                // short nominal range draws a light flare, longer range a circle
                if(valnmr < 10){
                    // VALNMR 9.5 writes COLOUR, while 10 writes CIRCLE, so the boundary value goes
                    // to CIRCLE.
                    buffer.append(" COLOUR");
                }
                else
                    buffer.append(" CIRCLE");

                buffer.append(AttributeFormatter.format(attribute, AttributeCode.COLOUR));
            }
            else{
                // With no VALNMR, the colour always goes under COLOUR: CATLIT 1,18 with colour 4
                // gives "CATLIT1,18 COLOUR4" and LIGHTS12.
                attribute = (Attribute) feature.attributes.get(AttributeCode.COLOUR);
                buffer.append(" COLOUR");
                buffer.append(AttributeFormatter.format(attribute, AttributeCode.COLOUR));
            }
        }

    } else if (feature.type == FeatureType.DAYMAR || feature.type == FeatureType.TOPMAR) {

        // Colour, then pattern, then shape: the order used by the DAYMAR and TOPMAR rows.
        attribute = (Attribute) feature.attributes.get(AttributeCode.COLOUR);

        if (attribute != null) {
            buffer.append(" COLOUR");
            buffer.append(AttributeFormatter.format(attribute, AttributeCode.COLOUR));
        }

        attribute = (Attribute) feature.attributes.get(AttributeCode.COLPAT);

        if (attribute != null) {
            buffer.append(" COLPAT");
            buffer.append(AttributeFormatter.format(attribute, AttributeCode.COLPAT));
        }

        attribute = (Attribute) feature.attributes.get(AttributeCode.TOPSHP);

        if (attribute != null) {
            buffer.append(" TOPSHP");
            buffer.append(AttributeFormatter.format(attribute, AttributeCode.TOPSHP));
        }
    }else if (feature.type == FeatureType.BUISGL) {

        // Colour and pattern are written before FUNCTN. No BUISGL row has a COLOUR or COLPAT tag,
        // so a building with a colour is resolved by scoring on its FUNCTN tag.
        attribute = (Attribute) feature.attributes.get(AttributeCode.COLOUR);

        if (attribute != null) {
            buffer.append(" COLOUR");
            buffer.append(AttributeFormatter.format(attribute, AttributeCode.COLOUR));
        }

        attribute = (Attribute) feature.attributes.get(AttributeCode.COLPAT);

        if (attribute != null) {
            buffer.append(" COLPAT");
            buffer.append(AttributeFormatter.format(attribute, AttributeCode.COLPAT));
        }

        attribute = (Attribute) feature.attributes.get(AttributeCode.FUNCTN);

        if (attribute != null) {
            buffer.append(" FUNCTN");
            buffer.append(AttributeFormatter.format(attribute, AttributeCode.FUNCTN));
        }
    }
        else if(feature.type == FeatureType.BCNSPP || feature.type == FeatureType.BCNLAT){
            // Beacons get BCNSHP and then COLOUR. "BCNSHP3 COLOUR4", for example, is a row for
            // both BCNLAT and BCNSPP.
            attribute = (Attribute) feature.attributes.get(AttributeCode.BCNSHP);
            if (attribute != null) {
                buffer.append(" BCNSHP");
                buffer.append(AttributeFormatter.format(attribute, AttributeCode.BCNSHP));
            }

            attribute = (Attribute) feature.attributes.get(AttributeCode.COLOUR);
            if (attribute != null) {
                buffer.append(" COLOUR");
                buffer.append(AttributeFormatter.format(attribute, AttributeCode.COLOUR));
            }
        }
    else if (feature.type == FeatureType.NOTMRK) {
        // Category comes before function, the order of the NOTMRK rows: "CATNMK33 FNCTNM2" gives
        // NMKREG11.
        attribute = (Attribute) feature.attributes.get(AttributeCode.CATNMK);

        if (attribute != null) {
            buffer.append(" CATNMK");
            buffer.append(AttributeFormatter.format(attribute, AttributeCode.CATNMK));
        }

        attribute = (Attribute) feature.attributes.get(AttributeCode.FNCTNM);

        if (attribute != null) {
            buffer.append(" FNCTNM");
            buffer.append(AttributeFormatter.format(attribute, AttributeCode.FNCTNM));
        }
    }
    else if (feature.type == FeatureType.HRBFAC) {
        attribute = (Attribute) feature.attributes.get(AttributeCode.CATHAF);
        if (attribute != null) {
            buffer.append(" CATHAF");
            buffer.append(AttributeFormatter.format(attribute, AttributeCode.CATHAF));
        }
        }
    else if (feature.type == FeatureType.BUNSTA) {
        attribute = (Attribute) feature.attributes.get(AttributeCode.CATBUN);
        if (attribute != null) {
            buffer.append(" CATBUN");
            buffer.append(AttributeFormatter.format(attribute, AttributeCode.CATBUN));
        }
        }
    else if (feature.type == FeatureType.DISMAR) {
        attribute = (Attribute) feature.attributes.get(AttributeCode.CATDIS);
        if (attribute != null) {
            buffer.append(" CATDIS");
            buffer.append(AttributeFormatter.format(attribute, AttributeCode.CATDIS));
        }
    }
    else {
            // Types without a branch end here. The added space trims away, so their lookups all
            // use an empty description.
            buffer.append(" ");
        }

        String value;

        if (buffer.length() > 0) {

             // exact key first, then best partial match, then a key holding every tag, then the type default
             value = symbolTable.getSymbol(feature.type, buffer.toString().trim());

            if (value == null) {

                // From here on findSymbol ranks rows by score. The flag stays true after this
                // method returns.
                useFuzzyMatch = true;

                // Uses the same trimmed text as the exact lookup, so both stages compare the same
                // tags.
                value = findSymbol(feature.type, buffer.toString().trim());

                if (value == null) {

                    // Re-splits the description for the all-tags search, which runs only when
                    // findSymbol returned null.
                    String[] tags = buffer.toString().trim().split(" ");

                    final FeatureType type = feature.type;

                    value = null;
                    // The same per-type map findSymbol read. A type with no rows skips straight to
                    // the last-resort step.
                    final ArrayMap<String, String> symbolGroupType = (ArrayMap<String, String>) ((ArrayMap) symbolTable.delegate).get(type);

                    if (symbolGroupType != null) {
                        for (final Map.Entry<String, String> entry : symbolGroupType.entrySet()) {
                            String[] names = entry.getKey().split(" ");

                            // Counts every pair of equal row and description tags. A row qualifies
                            // when the count equals the number of description tags, so "CATLMK15
                            // CONVIS1 FUNCTN21" qualifies for the tags CATLMK15 and FUNCTN21 (2 of
                            // 2) despite its extra CONVIS1 tag.
                            int matchcount = 0;
                            for (int j = 0; j < names.length; j++) {
                                for (int k = 0; k < tags.length; k++) {
                                    String name = names[j];
                                    String tag = tags[k];

                                    if (name.equals(tag)) {
                                        matchcount++;
                                    }
                                }
                            }
                            if (matchcount == tags.length) {
                                value = entry.getValue();
                                // The first qualifying row in the map's iteration order wins, and
                                // later rows are not checked.
                                break;
                            }
                        }
                    }

                    // Last resort: the type's row with the empty tag string.
                    if (value == null) {

                        final ArrayMap<String, String> symbolGroup = (ArrayMap<String, String>) ((ArrayMap) symbolTable.delegate).get(type);
                        if (symbolGroup != null) {
                            // ArrayMap.get returns null when the type has no such row, and that
                            // null leads to the log line below.
                            value = symbolGroup.get("");
                        }


                    if (value == null){
                            // Logs the type and the untrimmed buffer between bars, so leading
                            // spaces show. The method then returns null.
                            app.log.Log2.i("s57", " 3rd not found " + type + " |" + buffer.toString() + "| ");
                        }
                    }
                }
            }
        } else {
            value = "*";
        }

        // The value may be null when every stage fails, so callers must handle a null result.
        return value;
    }
}
