/*
 * Reacts to a new choice in a coordinate-format spinner by reshaping the two input fields and
 * converting their text into the new format. It first sets labels, visibility, input types and
 * allowed characters, then parses the fields using the format still stored in
 * TileMath.coordFormat, rewrites them with TileMath.formatCoordinates, and only then records the
 * new format and saves it to shared preferences. A runtime failure anywhere in that path shows the
 * not-valid message, resets the format to degrees and refills the fields from the waypoint given
 * at construction.
 */
package app.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.QwertyKeyListener;
import android.text.method.TextKeyListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.lite.R;

import app.settings.EditorApplyHelper;
import app.track.Waypoint;
import app.log.GeoFormat;
import app.log.Log2;
import util.TileMath;

import java.text.DecimalFormatSymbols;

/**
 * The spinner position is used directly as the format code: 0 to 2 are degree forms parsed field
 * by field, 3 is UTM, and 4 and 5 are single-field grid references.
 */
public final class CoordFormatListener implements AdapterView.OnItemSelectedListener {

    public final Activity activity;
    public final TextView secondLabel;
    public final EditText secondInput;
    public final TextView firstLabel;
    public final EditText firstInput;
    /**
     * Holds the validate_loc text, which shows the not-valid message on failure and is cleared on
     * success.
     */
    public final View validateView;
    public final Spinner formatSpinner;
    /**
     * Its latitude and longitude refill the fields when a conversion fails.
     */
    public final Waypoint position;

    public CoordFormatListener(Activity activity, TextView secondLabel, EditText secondInput, TextView firstLabel,
                        EditText firstInput, View validateView, Spinner formatSpinner, Waypoint position) {
        this.activity = activity;
        this.secondLabel = secondLabel;
        this.secondInput = secondInput;
        this.firstLabel = firstLabel;
        this.firstInput = firstInput;
        this.validateView = validateView;
        this.formatSpinner = formatSpinner;
        this.position = position;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int selectedFormat, long id) {
        try {
            String defaultInputMethod = Settings.Secure.getString(this.activity.getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD);
            // With a Google keyboard the fields accept the locale's decimal separator; other
            // keyboards are limited to a dot. The flag is also passed to formatCoordinates so the
            // written text uses matching characters.
            TileMath.googleKeyboard = defaultInputMethod != null && defaultInputMethod.startsWith("com.google.android.inputmethod");
            String digits;
            switch (selectedFormat) {
                case 3:
                    // UTM
                    this.secondLabel.setVisibility(View.VISIBLE);
                    this.secondInput.setVisibility(View.VISIBLE);
                    this.firstLabel.setText("X");
                    this.secondLabel.setText("Y");
                    // The separator follows the default locale, for example a comma in many
                    // European locales.
                    char decSep = DecimalFormatSymbols.getInstance().getDecimalSeparator();

                    // The first UTM field holds the zone and the easting, which include letters,
                    // so it takes uppercase text instead of digits only.
                    firstInput.setKeyListener(new QwertyKeyListener(TextKeyListener.Capitalize.CHARACTERS, false));
                    if (!TileMath.googleKeyboard) {
                        this.secondInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        this.secondInput.setKeyListener(DigitsKeyListener.getInstance("0123456789."));
                    } else {
                        this.secondInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        digits = "0123456789" + decSep;
                        this.secondInput.setKeyListener(DigitsKeyListener.getInstance(digits));
                    }
                    break;

                case 4:
                    // Grid
                    this.firstLabel.setText("Grid");
                    this.secondLabel.setVisibility(View.INVISIBLE);
                    // The second field is removed from the layout because a grid reference fits in
                    // one field; its label is only hidden and still takes up its space.
                    this.secondInput.setVisibility(View.GONE);
                    this.firstInput.setKeyListener(new QwertyKeyListener(TextKeyListener.Capitalize.CHARACTERS, false));
                    // Unlike format 5, format 4 also sets a plain text input type.
                    firstInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
                case 5:
                    // Grid
                    this.firstLabel.setText("Grid");
                    this.secondLabel.setVisibility(View.INVISIBLE);
                    this.secondInput.setVisibility(View.GONE);
                    this.firstInput.setKeyListener(new QwertyKeyListener(TextKeyListener.Capitalize.CHARACTERS, false));
                    break;
                default:
                    this.secondLabel.setVisibility(View.VISIBLE);
                    this.firstLabel.setText("Lat:");
                    this.secondLabel.setText("Lon:");
                    this.secondInput.setVisibility(View.VISIBLE);
                    decSep = DecimalFormatSymbols.getInstance().getDecimalSeparator();

                    // Format 0 is signed decimal degrees, so both fields accept a minus sign,
                    // digits and a separator.
                    if (selectedFormat == 0) {
                        this.firstInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        this.secondInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        // First edit is latitude
                        if (!TileMath.googleKeyboard) {
                            this.firstInput.setKeyListener(DigitsKeyListener.getInstance("-0123456789."));
                            // digits carries the latitude field's allowed set over to the
                            // longitude field.
                            digits = "-0123456789.";
                        } else {
                            this.firstInput.setKeyListener(DigitsKeyListener.getInstance("-0123456789" + decSep));
                            digits = "-0123456789" + decSep;
                        }
                        this.secondInput.setKeyListener(DigitsKeyListener.getInstance(digits));
                    } else {
                        // Formats 1 and 2 add a space to the allowed characters so a value can be
                        // typed in space-separated parts. Without a Google keyboard the fields use
                        // a phone input type.
                        if (!TileMath.googleKeyboard) {
                            this.firstInput.setInputType(InputType.TYPE_CLASS_PHONE);
                            this.secondInput.setInputType(InputType.TYPE_CLASS_PHONE);
                            this.firstInput.setKeyListener(DigitsKeyListener.getInstance("-0123456789. "));
                            this.secondInput.setKeyListener(DigitsKeyListener.getInstance("-0123456789. "));
                        } else {
                            this.firstInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            this.secondInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            this.firstInput.setKeyListener(DigitsKeyListener.getInstance("-0123456789 " + decSep));
                            digits = "-0123456789 " + decSep;
                            this.secondInput.setKeyListener(DigitsKeyListener.getInstance(digits));
                        }
                    }

            }
            float lat1 = 51.05f, lon1 = -5.05f; // Fallback for formats without a parser

            // Parsing uses TileMath.coordFormat, the format the text is still in, not selectedFormat.
            // TileMath.coordFormat changes only after the fields have been rewritten.
            if (TileMath.coordFormat < 3) {
                // Just degrees
                lat1 = (float) TileMath.parseCoordinate(0, this.firstInput.getText().toString().trim());
                // parseCoordinate is given 0 for the latitude field and 1 for the longitude field.
                lon1 = (float) TileMath.parseCoordinate(1, this.secondInput.getText().toString().trim());
            } else {
                if (TileMath.coordFormat == 3) {
                    // UTM
                    String easting = this.firstInput.getText().toString().trim();
                    String northing = this.secondInput.getText().toString().trim();
                    // Commas become dots so Double.valueOf accepts them, e.g. 5712345,5 becomes
                    // 5712345.5.
                    easting = easting.replace(',', '.');
                    northing = northing.replace(',', '.');
                    // The first field is split on a space: e[0] is the zone and e[1] the easting.
                    // Text without a space gives no e[1], and the resulting exception is handled
                    // by the catch below.
                    String[] e = easting.split(" ");
                    // utmToPoint returns longitude in x and latitude in y.
                    PointF point = GeoFormat.utmToPoint(Double.valueOf(northing), Double.valueOf(e[1]), e[0], null);
                    lat1 = point.y;
                    lon1 = point.x;
                } else if (TileMath.coordFormat == 4) {
                    // Grid
                    String grid = this.firstInput.getText().toString().trim();
                    PointF point = GeoFormat.parseGridReference(grid);
                    lat1 = point.y;
                    lon1 = point.x;
                } else if (TileMath.coordFormat == 5) {
                    // Grid
                    String grid = this.firstInput.getText().toString().trim();
                    if (grid.equals("--"))
                        ((TextView) this.validateView.findViewById(R.id.validate_loc)).setText(R.string.not_valid);
                    // The OSGB parser returns latitude at index 0 and longitude at index 1.
                    double[] mLatLon = GeoFormat.parseOsgbGridReference(grid);
                    lat1 = (float) mLatLon[0];
                    lon1 = (float) mLatLon[1];
                }
            }

            // For example, switching from 0 to 3 parses both fields as decimal degrees and writes
            // them back as UTM text, using the new format's field layout.
            String[] coordinates = TileMath.formatCoordinates(lat1, lon1, selectedFormat, TileMath.googleKeyboard);
            firstInput.setText(coordinates[0]);
            this.secondInput.setText(coordinates[1]);
            ((TextView) this.validateView.findViewById(R.id.validate_loc)).setText("");
            // Recording the format only after the fields hold text in it lets the next selection
            // parse them correctly.
            TileMath.coordFormat = selectedFormat;

            Context context = AFTrack.getAppContext();
            final int coordFormat = TileMath.coordFormat;
            final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
            prefs.putInt("poseditformat", coordFormat);

            EditorApplyHelper.applyOrCommit(prefs);
        } catch (RuntimeException e) {
            ((TextView) this.validateView.findViewById(R.id.validate_loc)).setText(R.string.not_valid);
            // Any RuntimeException ends here, such as a NumberFormatException from Double.valueOf
            // on UTM text that is not a number.
            Log2.logError("AFTrack-Lite", "Convertion problem", e);
            // reset to degrees
            TileMath.coordFormat = 0;
            // Selecting position 0 can call this listener again. TileMath.coordFormat is already 0 by
            // then, so that pass reads the fields as degrees.
            this.formatSpinner.setSelection(TileMath.coordFormat);
            // The degree layout is restored directly here: labels, visibility and both fields.
            this.secondLabel.setVisibility(View.VISIBLE);
            this.secondInput.setVisibility(View.VISIBLE);
            this.firstLabel.setText("Lat:");
            this.secondLabel.setText("Lon:");
            // The fields are refilled from the waypoint rather than reparsed, because their text
            // could not be read.
            String[] coordinates = TileMath.formatCoordinates(this.position.latitude, this.position.longitude,
                    TileMath.coordFormat, TileMath.googleKeyboard);
            this.firstInput.setText(coordinates[0]);
            this.secondInput.setText(coordinates[1]);
        }
    }

    /**
     * Clearing the selection leaves the format and the fields unchanged.
     */
    public final void onNothingSelected(AdapterView adapter) {
    }
}
