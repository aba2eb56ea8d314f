/*
 * Handles clicks on HTTP profile preference entries, chosen by the action code. Code 0 asks for a
 * new profile name, and 1 deletes every stored profile and restarts the settings tab screen. Code
 * 2 copies bundled XML templates into the data directory and opens a file picker for them, and any
 * other code opens a separate preferences activity. Each branch returns true, so the click counts
 * as handled.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.DirDialog;
import de.dortetia.aftrack.display.SettingsTabActivity;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.GpsGatePrefs;
import de.dortetia.aftrack.prefs.HTTPPrefs;

import app.ui.DialogActionListener;
import app.ui.MapDialogClickListener;
import app.paths.AppPaths;
import app.files.FileUtils;

public final class SettingsActionListener implements Preference.OnPreferenceClickListener {
    public final int action;
    public final HTTPPrefs prefs;

    public SettingsActionListener( HTTPPrefs prefs , int action ) {
        this.action = action;
        this.prefs = prefs;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch ( action ) {
            case 0:
                {
                    // dialog for entering a new profile name
                    View view = LayoutInflater.from( prefs ).inflate( R.layout.dialog_name_entry , null );
                    AlertDialog.Builder builder = new AlertDialog.Builder( prefs );
                    builder.setTitle( "Edit" );
                    builder.setView( view );
                    builder.create();
                    // The field starts empty and is handed to MapDialogClickListener with code 5.
                    // Cancel uses DialogActionListener with code 16.
                    TextView nameEdit = (EditText) view.findViewById( R.id.name1_edit );
                    nameEdit.setText( "" );
                    builder.setPositiveButton( R.string.ok , new MapDialogClickListener( 5 , prefs , nameEdit ) );
                    builder.setNegativeButton( R.string.cancel , new DialogActionListener( 16 , prefs ) );
                    builder.show();
                    return true;
                }
            case 1:
                {
                    // remove all HTTP profiles and reopen the settings screen
                    Context context = HTTPPrefs.instance;
                    SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences( context );
                    SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                    int profileCount = defaultSharedPreferences.getInt( "profile_size" , 0 );
                    for ( int index = 0 ; index < profileCount ; index++ ) {
                        context.getSharedPreferences( "prefs_http_" + index , Context.MODE_PRIVATE ).edit().clear().apply();
                        editor.remove( "profile_" + index );
                    }
                    // After the loop the in-memory list is emptied, the count is set to zero and
                    // the selection is reset to profile 0. This keeps the stored count consistent
                    // with the cleared files.
                    HTTPPrefs.profiles.clear();
                    editor.putInt( "profile_size" , 0 );
                    editor.putString( "httpprofile" , "0" );
                    editor.apply();
                    EditorApplyHelper.applyOrCommit( editor );
                    // The current screen is finished, and SettingsTabActivity is started again
                    // with the extra set = 11.
                    prefs.finish();
                    Bundle bundle = new Bundle();
                    bundle.putInt( "set" , 11 );
                    Intent intent = new Intent( prefs.getBaseContext() , SettingsTabActivity.class );
                    intent.putExtras( bundle );
                    prefs.startActivity( intent );
                    return true;
                }
            case 2:
                {
                    // All four bundled templates are copied under AppPaths.dataDir before the
                    // file picker opens.
                    HTTPPrefs.copyAsset( AppPaths.dataDir , "gpsgate.xml" );
                    HTTPPrefs.copyAsset( AppPaths.dataDir , "mylifetracker.xml" );
                    HTTPPrefs.copyAsset( AppPaths.dataDir , "opengts.xml" );
                    HTTPPrefs.copyAsset( AppPaths.dataDir , "traccar.xml" );
                    Intent intent = new Intent( prefs , DirDialog.class );
                    // Only single XML files can be picked, starting in the data path.
                    intent.putExtra( "FORMAT_FILTER" , "xml".split( " " ) );
                    intent.putExtra( "START_PATH" , FileUtils.getDataPath( AFTrack.getAppContext() ) );
                    intent.putExtra( "CAN_SELECT_DIR" , false );
                    intent.putExtra( "CAN_SELECT_FILE" , true );
                    // The request is started from the parent activity, so the result with request
                    // code 100 is delivered there.
                    prefs.getParent().startActivityForResult( intent , 100 );
                    return true;
                }
            default:
                prefs.startActivity( new Intent( AFTrack.getAppContext() , GpsGatePrefs.class) );
                return true;
        }
    }
}
