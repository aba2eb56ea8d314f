/*
 * Click listener with two behaviours chosen by which constructor built it. Kind 0 opens a dialog
 * to edit a waypoint's position. It first sets the shared statics TileMath.handler, googleKeyboard
 * and coordFormat, then fills the coordinate and altitude fields in the saved format. A
 * CoordFormatListener reacts to format changes, and a DialogClickHandler gets the OK button. Kind
 * 1 marks the clicked search row in its RowAdapter, creates a temporary waypoint named "Search" at
 * the address and puts the owner's map fragment in view mode 5.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.provider.Settings;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import app.log.Log2;
import util.TileMath;
import app.map5.RowAdapter;
import app.map5.SearchPanel;
import app.track.Waypoint;
import app.track.WaypointManager;
import app.ui.DialogClickHandler;
import app.ui.MapLanguageClickListener;
import app.ui.TrackHandler;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class PositionDialogClickListener implements View.OnClickListener {

    /**
     * 0 from the activity constructor and 1 from the adapter constructor. onClick treats any value
     * other than 0 as kind 1.
     */
    public final int kind;
    /**
     * The Activity for kind 0, the Address for kind 1.
     */
    public final Object target;
    public final int position;
    /**
     * The Waypoint for kind 0, the RowAdapter for kind 1.
     */
    public final Object payload;

    public PositionDialogClickListener(FragmentActivity activity, int pos, Waypoint wp) {
        this.kind = 0;
        this.target = activity;
        this.position = pos;
        this.payload = wp;
    }

    /**
     * This constructor stores the adapter in payload and the address in target, the reverse of
     * what the activity constructor puts into each field.
     */
    public PositionDialogClickListener(RowAdapter adapter, int pos, Address addr) {
        this.kind = 1;
        this.payload = adapter;
        this.position = pos;
        this.target = addr;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                Activity activity = (Activity) target;
                Waypoint wp = (Waypoint) payload;
                TileMath.handler = new TrackHandler(6);
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCancelable(true);
                builder.setTitle(wp.name);
                View dialogView = inflater.inflate(R.layout.dialog_position_entry, (ViewGroup) null);
                // setMinimumWidth takes pixels, so the dialog content is at least 350 px wide
                // regardless of screen density.
                dialogView.setMinimumWidth(350);
                // googleKeyboard is true only when the default input method's package name starts
                // with "com.google.android.inputmethod". A null setting gives false.
                String inputMethod = android.provider.Settings.Secure.getString(activity.getContentResolver(), "default_input_method");
                TileMath.googleKeyboard = inputMethod != null && inputMethod.startsWith("com.google.android.inputmethod");
                builder.setView(dialogView);
                builder.setView(dialogView);
                builder.create();
                // The saved format comes from the "poseditformat" preference, 0 when absent. It is
                // stored in the shared TileMath.coordFormat that the spinner and listeners read.
                TileMath.coordFormat = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext())
                        .getInt("poseditformat", 0);
                EditText latEdit = (EditText) dialogView.findViewById(R.id.lat_edit);
                EditText lonEdit = (EditText) dialogView.findViewById(R.id.lon_edit);
                EditText altEdit = (EditText) dialogView.findViewById(R.id.alt_edit);
                TextView latLabel = (TextView) dialogView.findViewById(R.id.lat_view);
                TextView lonLabel = (TextView) dialogView.findViewById(R.id.lon_view);
                TextView altLabel = (TextView) dialogView.findViewById(R.id.alt_view);
                // formatCoordinates returns an array whose element 0 fills the first field and
                // element 1 the second.
                String[] pos = TileMath.formatCoordinates(wp.latitude, wp.longitude, TileMath.coordFormat, TileMath.googleKeyboard);
                latEdit.setText(pos[0]);
                lonEdit.setText(pos[1]);
                ((TextView) dialogView.findViewById(R.id.validate_loc)).setText("");
                // A first field of "--" shows the not_valid string and reformats the coordinates
                // with format 0. Format 0 then also becomes the shared coordFormat, so the spinner
                // below opens on it.
                if (latEdit.getText().toString().trim().equals("--")) {
                    ((TextView) dialogView.findViewById(R.id.validate_loc)).setText(R.string.not_valid);
                    TileMath.coordFormat = 0;
                    String[] pos2 = TileMath.formatCoordinates(wp.latitude, wp.longitude, 0, TileMath.googleKeyboard);
                    latEdit.setText(pos2[0]);
                    lonEdit.setText(pos2[1]);
                }
                int i = TileMath.coordFormat;
                // Format 3 shows X and Y. Formats 4 and 5 take one grid string, so the second
                // label is made invisible and its field gone. Every other format shows Lat
                // and Lon.
                if (i == 3) {
                    lonLabel.setVisibility(View.VISIBLE);
                    lonEdit.setVisibility(View.VISIBLE);
                    latLabel.setText("X");
                    lonLabel.setText("Y");
                } else if (i == 4 || i == 5) {
                    latLabel.setText("Grid");
                    lonLabel.setVisibility(View.INVISIBLE);
                    lonEdit.setVisibility(View.GONE);
                } else {
                    lonLabel.setVisibility(View.VISIBLE);
                    lonEdit.setVisibility(View.VISIBLE);
                    latLabel.setText("Lat:");
                    lonLabel.setText("Lon:");
                }
                // With the Google keyboard, the altitude field accepts only digits, a minus sign
                // and the locale's decimal separator, and the altitude is formatted in the default
                // locale so its separator matches. Otherwise Locale.US is used. For example, 12.34
                // becomes "12,3" in a German locale and "12.3" in the US locale.
                if (TileMath.googleKeyboard) {
                    altEdit.setKeyListener(DigitsKeyListener.getInstance("-0123456789" + DecimalFormatSymbols.getInstance().getDecimalSeparator()));
                    altEdit.setText(String.format("%3.1f", wp.altitude));
                } else {
                    altEdit.setText(String.format(Locale.US, "%3.1f", wp.altitude));
                }
                Spinner spinner = (Spinner) dialogView.findViewById(R.id.wpt_pos_format);
                // The listener receives both fields, both labels, the dialog view, the spinner and
                // the waypoint.
                spinner.setOnItemSelectedListener(new CoordFormatListener(activity, lonLabel, lonEdit, latLabel, latEdit, dialogView, spinner, wp));
                spinner.setSelection(TileMath.coordFormat);
                builder.setPositiveButton(R.string.ok, new DialogClickHandler(latEdit, lonEdit, wp, altEdit, dialogView, 4));
                builder.setNegativeButton(R.string.cancel, new MapLanguageClickListener(7));
                builder.create().show();
                break;
            }
            default: {
                RowAdapter rowAdapter = (RowAdapter) payload;
                // The selection is stored before notifyDataSetChanged, so the redrawn rows already
                // see the clicked position.
                rowAdapter.selected = position;
                Address address = (Address) target;
                WaypointManager.createTemporaryWaypoint("Search", address.getLatitude(), address.getLongitude(), null);
                ((SearchPanel) rowAdapter.owner).mapFragment.applyViewMode(5);
                rowAdapter.notifyDataSetChanged();
                AFTrack.refreshMapView();
                break;
            }
        }
    }
}
