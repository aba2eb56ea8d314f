/*
 * Dispatches clicks on display preference entries by the action code given at construction. Codes
 * 0, 2 and 4 open further preference activities, and 1 and 3 open dialogs seeded with the stored
 * track or route color. Code 5 exports preferences and 6 opens an XML file picker; 7, 8 and any
 * other code build dialogs for the distance ring, boat sailing values and boat dimensions. Every
 * branch returns true, and the dialog branches pass this listener on to their helper listeners.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.display.DirDialog;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.AISPrefs;
import de.dortetia.aftrack.prefs.DisplayPrefs;
import de.dortetia.aftrack.prefs.GPSPrefs;
import de.dortetia.aftrack.prefs.SpeedPrefs;
import de.dortetia.aftrack.prefs.TrackPicturePrefs;

import app.map5.SettingsSeekBarListener;
import app.ui.DialogClickHandler;
import app.ui.DialogActionListener;
import app.route.RouteStyle;
import app.files.FileUtils;

public final class DisplayPrefsClickListener implements Preference.OnPreferenceClickListener {
    public final int action;
    public final DisplayPrefs prefs;

    public DisplayPrefsClickListener( DisplayPrefs prefs , int action ) {
        this.action = action;
        this.prefs = prefs;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch ( action ) {
            case 0:
                prefs.startActivity(
                        new Intent( AFTrack.getAppContext() ,
                        SpeedPrefs.class ) );
                return true;
            case 1:
                {
                    int trackColor = FileUtils.getTrackColor(
                            prefs.getApplicationContext() );
                    // The dialog is built with the current track color and a title resource. Its
                    // callback object gets code 10 and this listener, while the route color branch
                    // uses code 11.
                    new btools.router.s_2( 2 )
                            .buildDialog( prefs , trackColor , R.string.trackcolor_list_title ,
                            new android.support.v4.media.session.AppDatabase( 10 , this ) ).show();
                    return true;
                }
            case 2:
                prefs.startActivity(
                        new Intent( AFTrack.getAppContext() ,
                        TrackPicturePrefs.class ) );
                return true;
            case 3:
                {
                    // The route color is read from the routecolor2 key and falls back to
                    // Color.GREEN when nothing has been stored.
                    int routeColor = PreferenceManager
                             .getDefaultSharedPreferences(
                                     prefs.getApplicationContext() )
                             .getInt( "routecolor2" , Color.GREEN );
                    new btools.router.s_2( 2 )
                            .buildDialog( prefs , routeColor , R.string.routecolor_list_title ,
                            new android.support.v4.media.session.AppDatabase( 11 , this ) ).show();
                    return true;
                }
            case 4:
                prefs.startActivity(
                        new Intent( AFTrack.getAppContext() ,
                        AISPrefs.class ) );
                return true;
            case 5:
                // The export goes through GPSPrefs, and the confirmation toast is shown right
                // after that call returns.
                GPSPrefs.exportPrefs( AFTrack.getAppContext() );
                Toast.makeText(
                        AFTrack.getAppContext() , "Export Prefs" , Toast.LENGTH_LONG )
                     .show();
                return true;
            case 6:
                {
                    Intent intent = new Intent( prefs , DirDialog.class );
                    // Splitting "xml" on a space yields a one-element array, which is the array
                    // form given to FORMAT_FILTER. Only files, not directories, can be chosen.
                    intent.putExtra( "FORMAT_FILTER" , "xml".split( " " ) );
                    intent.putExtra( "START_PATH" , FileUtils.getDataPath( AFTrack.getAppContext() ) );
                    intent.putExtra( "CAN_SELECT_DIR" , false );
                    intent.putExtra( "CAN_SELECT_FILE" , true );
                    // The request is started from the parent activity, so the result with code 112
                    // arrives there rather than in DisplayPrefs.
                    prefs.getParent().startActivityForResult( intent , 112 );
                    return true;
                }
            case 7:
                {
                    // distance ring settings dialog
                    View view = LayoutInflater.from( AFTrack.getAppContext() ).inflate( R.layout.dialog_distance_ring , null );
                    AlertDialog.Builder builder = new AlertDialog.Builder( prefs );
                    builder.setTitle( prefs.getResources().getText( R.string.distancering_title ) );
                    builder.setView( view );
                    builder.create();
                    CompoundButton useCheck = (CheckBox) view.findViewById( R.id.checkUse );
                    // The checkbox starts from showdistancering, which defaults to false.
                    useCheck.setChecked( PreferenceManager.getDefaultSharedPreferences( prefs )
                            .getBoolean( "showdistancering" , false ) );
                    TextView sizeLabel = (TextView) view.findViewById( R.id.textLift );
                    SeekBar sizeBar = (SeekBar) view.findViewById( R.id.seekBarSize );
                    sizeBar.setOnSeekBarChangeListener( new SettingsSeekBarListener( this , sizeLabel , 1 ) );
                    // The stored size maps to progress size minus 1, so the default size 3 shows
                    // as progress 2.
                    sizeBar.setProgress( PreferenceManager.getDefaultSharedPreferences( prefs ).getInt( "distanceringsize" , 3 ) - 1 );
                    // One RouteStyle instance built from distanceringunit is passed to both the
                    // distance seek listener and the unit radio listener.
                    RouteStyle unit = new RouteStyle( PreferenceManager.getDefaultSharedPreferences( prefs ).getInt( "distanceringunit" , 0 ) );
                    TextView distanceLabel = (TextView) view.findViewById( R.id.textSink );
                    SeekBar distanceBar = (SeekBar) view.findViewById( R.id.seekBarDist );
                    distanceBar.setOnSeekBarChangeListener( new DistanceSeekListener( this , distanceLabel , unit , 0 ) );
                    // This is the inverse of DistanceSeekListener's mapping d = progress*50+50.
                    // The default 500 becomes (500-50)/50 = 9, and a stored 75 truncates to
                    // progress 0.
                    distanceBar.setProgress( ( PreferenceManager.getDefaultSharedPreferences( prefs )
                            .getInt( "distanceringdistance" , 500 ) - 50 ) / 50 );
                    RadioGroup unitGroup = (RadioGroup) view.findViewById( R.id.radioGroupDistance );
                    ( (RadioButton) unitGroup.getChildAt( unit.unit ) ).setChecked( true );
                    unitGroup.setOnCheckedChangeListener( new UnitRadioListener( this , distanceBar , distanceLabel , unit , 0 ) );
                    // The OK handler receives the checkbox, both seek bars and the radio group
                    // with code 5. This dialog has no cancel button.
                    builder.setPositiveButton( R.string.ok , new DialogClickHandler( this , useCheck , sizeBar , distanceBar , unitGroup , 5 ) );
                    builder.show();
                    return true;
                }
            case 8:
                {
                    // boat sailing settings dialog
                    View view = LayoutInflater.from( prefs ).inflate( R.layout.dialog_boatpref , null );
                    AlertDialog.Builder builder = new AlertDialog.Builder( prefs );
                    builder.setTitle( R.string.boatsetting );
                    builder.setView( view );
                    builder.create();
                    EditText angleEdit = (EditText) view.findViewById( R.id.dir_edit );
                    EditText speedEdit = (EditText) view.findViewById( R.id.speed_edit );
                    CheckBox usePolarBox = (CheckBox) view.findViewById( R.id.usePolar );
                    CheckBox genPolarBox = (CheckBox) view.findViewById( R.id.genPolar );
                    EditText polarEdit = (EditText) view.findViewById( R.id.polar_edit );
                    // Fields are filled by string concatenation, so the default angle shows as
                    // 50.0.
                    angleEdit.setText( "" + PreferenceManager.getDefaultSharedPreferences( prefs ).getFloat( "boatbestangle" , 50.0F ) );
                    speedEdit.setText( "" + FileUtils.getBoatSpeed( prefs ) );
                    polarEdit.setText( FileUtils.getPolarData( prefs ) );
                    usePolarBox.setChecked( PreferenceManager.getDefaultSharedPreferences( prefs ).getBoolean( "usepolardata" , false ) );
                    genPolarBox.setChecked( PreferenceManager.getDefaultSharedPreferences( prefs ).getBoolean( "genpolardata" , false ) );
                    // Saving is left to PrefsSaveClickListener, which receives all five input
                    // views. Cancel goes to DialogActionListener with code 9.
                    builder.setPositiveButton( R.string.ok , new PrefsSaveClickListener( this , angleEdit , speedEdit , usePolarBox , genPolarBox , polarEdit , 0 ) );
                    builder.setNegativeButton( R.string.cancel , new DialogActionListener( 9 , this ) );
                    builder.show();
                    return true;
                }
            default:
                {
                    // boat dimensions dialog
                    View view = LayoutInflater.from( prefs ).inflate( R.layout.dialog_boatmessure , null );
                    AlertDialog.Builder builder = new AlertDialog.Builder( prefs );
                    builder.setTitle( R.string.boatsetting );
                    builder.setView( view );
                    builder.create();
                    EditText lengthEdit = (EditText) view.findViewById( R.id.length_edit );
                    EditText widthEdit = (EditText) view.findViewById( R.id.width_edit );
                    EditText heightEdit = (EditText) view.findViewById( R.id.height_edit );
                    EditText draftEdit = (EditText) view.findViewById( R.id.draft_edit );
                    lengthEdit.setText( "" + FileUtils.getBoatLength( prefs ) );
                    widthEdit.setText( "" + FileUtils.getBoatWidth( prefs ) );
                    heightEdit.setText( "" + FileUtils.getBoatHeight( prefs ) );
                    draftEdit.setText( "" + FileUtils.getBoatDraft( prefs ) );
                    // DialogClickHandler receives the four dimension fields for saving. Cancel
                    // uses DialogActionListener with code 10.
                    builder.setPositiveButton( R.string.ok , new DialogClickHandler( this , lengthEdit , widthEdit , heightEdit , draftEdit ) );
                    builder.setNegativeButton( R.string.cancel , new DialogActionListener( 10 , this ) );
                    builder.show();
                    return true;
                }
        }
    }
}
