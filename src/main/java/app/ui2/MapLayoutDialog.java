/*
 * Builds the map layout dialog: a single-choice list of the render theme styles, plus entries that
 * open sub-settings for layout elements, map languages and depth units. The style menu comes from
 * `MapManager.layoutStyles`, and the chosen style is read from the default preferences under the
 * menu's id. The calling activity is kept in a static field, and a lifecycle callback clears that
 * field when this activity is destroyed and then unregisters itself. The OK button hands the
 * preferences, the menu and the caller's callback to `SendPositionDialogListener`. The class is
 * only used through its static factory.
 */
package app.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import app.track.MapManager;
import app.ui.ClickListener;
import app.ui.SendPositionDialogListener;
import de.dortetia.aftrack.lite.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public abstract class MapLayoutDialog extends Dialog {

	public static boolean       layoutChanged = false;
	public static Activity      contextActivity;
    public static Activity      activity;
	public static String        greeting = "hallo";
    public static boolean       mapStylesLoaded = false;

    /**
     * Builds the dialog for choosing the map style and the map layout options.
     */
    public static AlertDialog createLayoutDialog( final Activity activity, final SelectionCallback listener) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
        AlertDialog.Builder builder = new AlertDialog.Builder( activity);
        SharedPreferences prefsMain = PreferenceManager.getDefaultSharedPreferences( activity);
        SharedPreferences prefsLayout = activity.getSharedPreferences( "map_layout", Context.MODE_PRIVATE);
        View inflatedView = inflater.inflate(R.layout.dialog_list_map_styles, null);
        MapLayoutDialog.activity = activity;
        final Application app = activity.getApplication();
        app.registerActivityLifecycleCallbacks( new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated( Activity a, Bundle b) { }
            @Override public void onActivityStarted( Activity a) { }
            @Override public void onActivityResumed( Activity a) { }
            @Override public void onActivityPaused( Activity a) { }
            @Override public void onActivityStopped( Activity a) { }
            @Override public void onActivitySaveInstanceState( Activity a, Bundle b) { }
            // Reacts only to the activity that built this dialog, and clears the static field only
            // if a later call has not replaced it.
            @Override public void onActivityDestroyed( Activity a) {
                if( a != activity) return;
                if( MapLayoutDialog.activity == a) MapLayoutDialog.activity = null;
                app.unregisterActivityLifecycleCallbacks( this);
            }
        });
        builder.setTitle( R.string.menu_layout);

        String language = Locale.getDefault().getLanguage();
        XmlRenderThemeStyleMenu group = MapManager.layoutStyles;
        final ListView lv_styles = inflatedView.findViewById(R.id.list_styles);
        final TextView tv_map_entries = inflatedView.findViewById(R.id.tv_map_entries);
        if( group != null) {
            final Map<String, XmlRenderThemeStyleLayer> set = group.getLayers();
            lv_styles.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Falls back to the menu's default style id when nothing is stored.
            final String selected = prefsMain.getString( group.getId(), group.getDefaultValue());;
            greeting = "hallo";
            ArrayList<String> range_names = new ArrayList<String>();
            int nr = 0;
            int position = -1;
            // `nr` counts only visible layers, so `position` matches the adapter row; for example,
            // with a hidden first layer and the selected id on the third layer, `position` is 1.
            for (XmlRenderThemeStyleLayer item : set.values()) {
                if( !item.isVisible()) continue;
                // Uses the label in the device language first, then the label in the item's own
                // default language.
                String name = item.getTitle( language);
                range_names.add(name);
                if( selected.equals( item.getId())) {
                    position = nr;
                }
                nr++;
            }
            lv_styles.setAdapter(new ArrayAdapter<String>( activity, android.R.layout.simple_list_item_single_choice, range_names));
            lv_styles.setItemChecked(position, true);

            tv_map_entries.setText(R.string.layout_elements);
            tv_map_entries.setTypeface( null, Typeface.BOLD);
            tv_map_entries.setOnClickListener( new ClickListener( activity, selected));

            // The item handler gets the full layer map and the current selection, so a tap can be
            // mapped back to a layer id.
            lv_styles.setOnItemClickListener(new ItemClickHandler( set, selected, lv_styles));
        } else {
            // Without a style menu, the style list and the layout elements entry are both hidden.
            lv_styles.setVisibility( View.GONE);
            tv_map_entries.setVisibility( View.GONE);
        }
        final TextView tv_map_languages = inflatedView.findViewById(R.id.tv_map_languages);
        // The languages entry is hidden when `MapManager.extensions` is null, but it still gets
        // its text and click handler.
        if( MapManager.extensions == null) tv_map_languages.setVisibility( View.GONE);
        tv_map_languages.setText(R.string.layout_languages);
        tv_map_languages.setTypeface( null, Typeface.BOLD);
        tv_map_languages.setOnClickListener( new SettingsMenuListener( activity, 1));

        final TextView tv_map_depths = inflatedView.findViewById(R.id.tv_map_depths);
        tv_map_depths.setText(R.string.layout_depths);
        tv_map_depths.setTypeface( null, Typeface.BOLD);
        // The depth units entry is shown when there is no style menu, or when the menu has an
        // "elv-notmark" layer.
        boolean hasBothUnits = (group == null || group.getLayer("elv-notmark")!= null);
        if( !hasBothUnits) tv_map_depths.setVisibility( View.GONE);
        tv_map_depths.setOnClickListener( new DialogButtonListener(3));
        builder.setView( inflatedView);
        builder.setPositiveButton( R.string.ok,
                new SendPositionDialogListener( prefsMain, group, listener));
        return builder.create();
    }

    /**
     * Passes a null context to `Dialog`.
     */
    protected MapLayoutDialog() {
        super(null);
    }
}
