package btools.router;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Path;
import android.widget.GridView;

import java.util.Arrays;

import app.map5.RouteTrack;
import app.ui2.ColorGridAdapter;
import app.ui2.DialogChoiceListener;
import app.ui2.ResultCallback;

/**
 * A line colour choice, or the screen path of a route track. As a colour choice it builds the
 * colour-picker dialog: a grid of swatches (colors) in which the cell at selectedIndex is marked;
 * OK passes the chosen colour to the listener, Cancel calls its onDismissed.
 */
public class RouteChoice {
    private static final Integer[] PALETTE = {
            0xFF0000FF, 0xFF00FF00, 0xFFFF0000, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF,
            0xFF000000, 0xFF808080, 0xFFFFFFFF, 0xFFFF8000, 0xFF800080, 0xFF008000,
            0xFF000080, 0xFF800000, 0xFF008080, 0xFF804000, 0xFFFF80C0, 0xFF80FF80
    };

    /** role of this object: 2 is the colour picker */
    public final int kind;
    public int selectedIndex;
    /** Integer[] of ARGB colours */
    public Object colors;
    /** the Path of a route track */
    public Object path;
    /** the owner: the RouteTrack of a path */
    public Object owner;

    public RouteChoice(int kind) {
        this.kind = kind;
    }

    public RouteChoice(RouteTrack track, Path path) {
        this(0);
        this.owner = track;
        this.path = path;
    }

    /**
     * Builds the dialog with color preselected; a colour not in the palette is put first. titleRes
     * is a string resource.
     */
    public AlertDialog buildDialog(Activity activity, int color, int titleRes, ResultCallback listener) {
        Integer[] palette = PALETTE;
        selectedIndex = Arrays.asList(palette).indexOf(color);
        if (selectedIndex < 0) {
            palette = new Integer[PALETTE.length + 1];
            palette[0] = color;
            System.arraycopy(PALETTE, 0, palette, 1, PALETTE.length);
            selectedIndex = 0;
        }
        colors = palette;
        GridView grid = new GridView(activity);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(80);
        grid.setAdapter(new ColorGridAdapter(this, activity));
        return new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setView(grid)
                .setPositiveButton(android.R.string.ok, new DialogChoiceListener(this, listener, 1))
                .setNegativeButton(android.R.string.cancel, new DialogChoiceListener(this, listener, 0))
                .create();
    }
}
