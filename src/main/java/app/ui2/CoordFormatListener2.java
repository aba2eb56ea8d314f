/*
 * Reacts to a coordinate-format spinner choice by reshaping two edit fields and converting their
 * current text into the new notation. It first sets labels, visibility, key listeners and input
 * types for the chosen index. It then parses the fields with the format still held in
 * TileMath.coordFormat and formats the point for the new index. Only then does it store that index
 * globally and under the "poseditformat" preference. A runtime failure anywhere in this falls back
 * to format 0 and refills the fields from the holder's stored position.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.graphics.PointF;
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
import app.log.GeoFormat;
import app.log.GeoPoint4;
import app.log.Log2;
import app.settings.EditorApplyHelper;
import app.track.MapPoint;
import util.TileMath;

public final class CoordFormatListener2 implements AdapterView.OnItemSelectedListener
{


	public final TextView lonLabel;
	public final EditText lonEdit;
	public final TextView latLabel;
	public final EditText latEdit;
	public final View rootView;
	public final Spinner formatSpinner;
	/**
	 * Its position fills the fields after a conversion failure.
	 */
	public final MapPoint positionHolder;

	public CoordFormatListener2(TextView lab_lon, EditText et_lon,
			TextView lab_lat, EditText et_lat, View view,
			Spinner s_format, MapPoint mapy) {
		this.lonLabel = lab_lon;
		this.lonEdit = et_lon;
		this.latLabel = lab_lat;
		this.latEdit = et_lat;
		this.rootView = view;
		this.formatSpinner = s_format;
		this.positionHolder = mapy;
	}

	@Override
	public void onItemSelected(AdapterView p, View v, int index, long id) {
		try {
			// Index 3 is UTM, 4 and 5 are single-field grid formats, and every other index is a
			// lat/lon pair; index 0 gets signed decimal number input, the others the phone input
			// type.
			switch (index) {
			case 3 : //UTM
				lonLabel.setVisibility(View.VISIBLE);
				lonEdit.setVisibility(View.VISIBLE);
				latLabel.setText("X");
				lonLabel.setText("Y");
				latEdit.setKeyListener( new QwertyKeyListener(TextKeyListener.Capitalize.CHARACTERS,false));		
				lonEdit.setKeyListener( DigitsKeyListener.getInstance("+0123456789. "));
				lonEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				break;
			case 4 : //grid reference
				latLabel.setText("Grid");
				// Only the first field is used here; GONE drops the second field from the layout
				// while its label stays INVISIBLE and keeps its space.
				lonLabel.setVisibility(View.INVISIBLE);
				lonEdit.setVisibility(View.GONE);
				latEdit.setKeyListener( new QwertyKeyListener(TextKeyListener.Capitalize.CHARACTERS,false));
				latEdit.setInputType(InputType.TYPE_CLASS_TEXT);
				break;
			case 5 : //grid
				latLabel.setText("Grid");
				lonLabel.setVisibility(View.INVISIBLE);
				lonEdit.setVisibility(View.GONE);
				latEdit.setKeyListener( new QwertyKeyListener(TextKeyListener.Capitalize.CHARACTERS,false));
				break;
			default :
				lonLabel.setVisibility(View.VISIBLE);
				latLabel.setText("Lat:");
				lonLabel.setText("Lon:");
				lonEdit.setVisibility(View.VISIBLE);
				latEdit.setKeyListener(DigitsKeyListener.getInstance("+-0123456789. "));
				lonEdit.setKeyListener(DigitsKeyListener.getInstance("+-0123456789. "));
				if (index == 0) {
					latEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					lonEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				} else {
					latEdit.setInputType(InputType.TYPE_CLASS_PHONE);
					lonEdit.setInputType(InputType.TYPE_CLASS_PHONE);
				}
			} 
			float pLat, pLon; //parse current
			// TileMath.coordFormat still holds the previous format here and is updated only after
			// formatting, so the old text is read with the rules it was typed in.
			if (TileMath.coordFormat < 3) {
				pLat = (float) TileMath.parseCoordinate(0, latEdit.getText().toString().trim());
				pLon = (float) TileMath.parseCoordinate(1, lonEdit.getText().toString().trim());
			} else if (TileMath.coordFormat == 3) { //UTM
				String c1 = latEdit.getText().toString().trim();
				String c2 = lonEdit.getText().toString().trim();
				c1 = c1.replace(',', '.');
				c2 = c2.replace(',', '.');
				// The X field must hold two space-separated tokens, text then number, and the Y
				// field one number, with commas taken as decimal points; a missing token or a bad
				// number throws and lands in the catch.
				String[] ul = c1.split(" ");
				PointF pUtm = GeoFormat.utmToPoint(Double.valueOf(c2), Double.valueOf(ul[1]), ul[0], null);
				pLat = pUtm.y;
				pLon = pUtm.x;
			} else if (TileMath.coordFormat == 4) { //grid
				PointF ukgrid = GeoFormat.parseGridReference(latEdit.getText().toString().trim());
				pLat = ukgrid.y;
				pLon = ukgrid.x;
			} else if (TileMath.coordFormat == 5) { //grid

				// A "--" entry shows the invalid message but parsing still proceeds, and a
				// successful conversion clears that message again below.
				if (latEdit.getText().toString().trim().equals("--"))
					((TextView) rootView.findViewById(R.id.validate_loc)).setText(R.string.not_valid);	        				
				double[] latlon = GeoFormat.parseOsgbGridReference(latEdit.getText().toString().trim());
				pLat = (float)latlon[0];
				pLon = (float)latlon[1];
			}
			else {
				// A stored format above 5 converts from this fixed point instead of from the field
				// text.
				pLat = 51.05f;
				pLon = -5.05f;
			}
			/* now format into desired notation */
			String[] erg = TileMath.formatCoordinates(index, pLat, pLon);
			latEdit.setText(erg[0]);
			lonEdit.setText(erg[1]);
			((TextView) rootView.findViewById(R.id.validate_loc)).setText("");
			TileMath.coordFormat = index;
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AFTrack.getAppContext()).edit();
			editor.putInt("poseditformat", TileMath.coordFormat);
			EditorApplyHelper.applyOrCommit(editor);
    	} catch (RuntimeException e) { //parsing error
    		((TextView) rootView.findViewById(R.id.validate_loc)).setText(R.string.not_valid);
    		Log2.error("AFTrack-Lite", "Convertion problem", e);
    		// Recovery resets the global format and the spinner to index 0, restores the lat/lon
    		// labels and visibility, and shows the stored position in that format.
    		TileMath.coordFormat = 0;
    		this.formatSpinner.setSelection(0);        		
            lonLabel.setVisibility(View.VISIBLE);
    		lonEdit.setVisibility(View.VISIBLE);
    		latLabel.setText("Lat:");
    		lonLabel.setText("Lon:");

    		GeoPoint4 gp4 = this.positionHolder.position;
    		double latit = gp4.latitude;
    		double longit = gp4.longitude;
    		String[] erg = TileMath.formatCoordinates(TileMath.coordFormat, latit, longit);
    		latEdit.setText(erg[0]);
    		lonEdit.setText(erg[1]);         		 	    		
    	}
		
	}

	/**
	 * An empty selection leaves the fields and the format as they are.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

}
