/*
 * On a click, reads which radio button of the map type dialog is checked and stores its index, 0
 * to 4, as the shared wind type. It saves that value through FileUtils, copies it to WeatherState
 * and closes the dialog.
 */
package app.ui2;

import android.app.Dialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.dortetia.aftrack.display.MapFragmentBase;

import app.files.FileUtils;
import weather.WeatherState;

public final class MapTypeListener implements View.OnClickListener {
	public final Dialog dialog;
	public final RadioGroup typeGroup;
	public final RadioButton formatRadio0;
	public final MapFragmentBase mapFragment;
	public final RadioButton formatRadio1;
	public final RadioButton formatRadio2;
	public final RadioButton formatRadio4;
	public final RadioButton formatRadio3;

	public MapTypeListener(MapFragmentBase mapActivity, RadioGroup typeGroup,
			RadioButton opencyclemap, RadioButton cloudmade, RadioButton openstreetmap,
			RadioButton mapquest, RadioButton mytopoTiles, Dialog mapTypeDialog) {
		this.mapFragment = mapActivity;
		this.typeGroup = typeGroup;
		// The button parameters map in order to indexes 0 to 4; the fourth and fifth parameters go
		// to formatRadio3 and formatRadio4.
		this.formatRadio0 = opencyclemap;
		this.formatRadio1 = cloudmade;
		this.formatRadio2 = openstreetmap;
		this.formatRadio3 = mapquest;
		this.formatRadio4 = mytopoTiles;
		this.dialog = mapTypeDialog;
	}
	@Override
	public void onClick(View view) {
		int selectedId = this.typeGroup.getCheckedRadioButtonId();
		// If no button matches, for example -1 when none is checked, windType keeps its previous
		// value, which is still saved and copied.
		if (selectedId == formatRadio0.getId()) MapFragmentBase.windType = 0;
		if (selectedId == formatRadio1.getId()) MapFragmentBase.windType = 1;
		if (selectedId == formatRadio2.getId()) MapFragmentBase.windType = 2;
		if (selectedId == formatRadio3.getId()) MapFragmentBase.windType = 3;
		if (selectedId == formatRadio4.getId()) MapFragmentBase.windType = 4;	
		FileUtils.saveMapType(mapFragment.attachedActivity, MapFragmentBase.windType);
		WeatherState.windType = MapFragmentBase.windType;
		dialog.dismiss();
	}
}
