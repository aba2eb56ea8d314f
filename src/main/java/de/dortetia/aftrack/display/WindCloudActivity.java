/*
 * Shows a screen for connecting to an external wind-data service and showing its readings.
 * onCreate inflates the layout and sets four checkboxes from default shared preferences, each
 * defaulting to false, with listeners that react to changes. It fills a spinner from
 * WindDataManager.listeners. It then checks whether either of two external API packages is
 * installed, which decides whether the state text becomes a store link or a tap target that opens
 * them. Finally it registers windReceiver for the wind update broadcast, and onDestroy unregisters
 * it. The public text views and progress bar get placeholder values here and stay reachable
 * through the activity handed to windReceiver.
 */
package de.dortetia.aftrack.display;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.elevation.MapAttributeParser;
import app.handlers.ServiceEventReceiver;
import app.log.Log2;
import app.nav.NavSnapshot;
import app.receivers.ReceiverRegistry;
import app.track.WindDataManager;
import app.ui2.ActionClickListener5;
import app.ui2.SettingsCheckListener;
import app.ui2.SpinnerSelectionListener2;
import app.ui2.WindCloudCheckListener;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.AFTrack_App;
import de.dortetia.aftrack.lite.R;
import de.dortetia.aftrack.prefs.MapPrefs;

/***************************************
 *      Connect/Display wind data
 ***************************************/
public class WindCloudActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

    // receives the wind updates
    public final ServiceEventReceiver windReceiver = new ServiceEventReceiver(5, this);

    // the texts
    public TextView speedText;
    public TextView dirText;
    public TextView typeText;
    public TextView stateText;

    // state
    public NavSnapshot cloudData;
    /**
     * Scaled to a maximum of 360 in onCreate, so a value in degrees maps directly onto the
     * circle's progress.
     */
    public ProgressBar progressBar;

    /*
     * convert language
     */
    @Override
    public final void attachBaseContext(Context base) {

        AFTrack_App.getAppLanguage();
        // The app's chosen language is compared with the device's default locale language. Only
        // when they differ is the base context replaced by one whose resources use the chosen
        // language, so every later resource lookup in this activity follows it.
        String lang = AFTrack_App.getAppLanguage();

        String seldlang = java.util.Locale.getDefault().getLanguage();
        boolean hasChanged = !lang.equals(seldlang);
        if (hasChanged) base = MapAttributeParser.getLocaleResources(lang, base);
        // Must receive the possibly replaced context, otherwise the language switch above has no
        // effect on layouts and strings.
        super.attachBaseContext(base);
    }

    /**********************************
     *     lifecycle methods
     **********************************/
    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Activity parent = this.getParent();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences ( this.getBaseContext() );
        prefs.registerOnSharedPreferenceChangeListener(this);

        final String brand = "SailTimer\u2122";

        setContentView(R.layout.fragment_winddata);
        // The title is the brand constant followed by " Cloud".
        setTitle(brand + " Cloud");

        CheckBox checkCloud = (CheckBox) findViewById(R.id.cbUseCloud);
        String scanDir = MapPrefs.scanDir;
        boolean useCloud = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("windcloudoverlayvisible", false);
        checkCloud.setChecked(useCloud);
        // The same listener class serves three checkboxes, told apart by the index passed in: 0
        // for the cloud overlay, 1 for colors and 2 for saving data.
        WindCloudCheckListener cloudListener = new WindCloudCheckListener(this, 0);
        checkCloud.setOnCheckedChangeListener(cloudListener);

        // color it
        CheckBox checkColors = (CheckBox) findViewById(R.id.checkColors);
        boolean useStyle = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("clouduseColor", false);
        checkColors.setChecked(useStyle);
        checkColors.setOnCheckedChangeListener(new WindCloudCheckListener(this, 1));

        // use as AIS
        CheckBox checkAIS = (CheckBox) findViewById(R.id.checkAIS);
        boolean useAsAis = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("clouduseasais", false);
        // The colors option is greyed out while the AIS option is on. SettingsCheckListener is
        // given the colors checkbox so that toggling AIS can reach it.
        checkColors.setEnabled(!useAsAis); // disable
        checkAIS.setChecked(useAsAis);
        checkAIS.setOnCheckedChangeListener(new SettingsCheckListener(this, checkColors));

        // save it
        CheckBox checkSave = (CheckBox) findViewById(R.id.checkSave);
        boolean saveData = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("cloudsavedata", false);
        checkSave.setChecked(saveData);
        checkSave.setOnCheckedChangeListener(new WindCloudCheckListener(this, 2));

        java.util.List eventOptions = WindDataManager.listeners;
        Spinner selectEvent = (Spinner) findViewById(R.id.spinnerEvent);
        // The raw list is used as the spinner items as it stands, and ArrayAdapter shows each item
        // through its toString. Index 0 is selected first.
        ArrayAdapter<String> aa = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, eventOptions);
        selectEvent.setAdapter(aa);
        selectEvent.setSelection(0);
        SpinnerSelectionListener2 listener2 = new SpinnerSelectionListener2();
        selectEvent.setOnItemSelectedListener(listener2);

        // special options
        LinearLayout moreOptions = (LinearLayout) findViewById(R.id.moresettings);
        // The extra settings panel starts hidden. Its click listener gets both the image and the
        // panel, with mode 4; the same class is reused below with mode 5.
        moreOptions.setVisibility(View.GONE);
        ImageView imageClick = (ImageView) findViewById(R.id.imageMore);
        ActionClickListener5 listener5 = new ActionClickListener5(this, imageClick, moreOptions, 4);
        imageClick.setOnClickListener(listener5);

        Context extContext = null;
        Context otherContext = null;

        try {
            // Tries each external API package in turn. A package that is not installed leaves its
            // context null, and the failure is only logged, so the screen still opens without
            // either package.
            extContext = this.createPackageContext("com.windinstrument.api", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            Log2.i("AFTrack-Lite", "Context error: " + e);
        }
        try {
            otherContext = this.createPackageContext("com.sailtimer.api", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            Log2.i("AFTrack-Lite", "Context error: " + e);
        }

        {
            stateText = (TextView) findViewById(R.id.textState);
            // With neither package present, the state text becomes an HTML link to the package's
            // store page. LinkMovementMethod is what makes that link respond to taps. Otherwise
            // the text opens the API through ActionClickListener5, which receives both contexts,
            // and either of them may be null.
            if(extContext == null && otherContext == null){
                stateText.setMovementMethod(LinkMovementMethod.getInstance()); // makes link clickable
                String linkString = "Install <u><a href='https://play.google.com/store/apps/details?id=com.windinstrument.api'>SailTimer API\u2122</a></u>";
                Spanned link = Html.fromHtml(linkString);
                stateText.setText(link);
            } else {
                stateText.setText("Open SailTimer API\u2122");
                ActionClickListener5 listener6 = new ActionClickListener5(this, extContext, otherContext, 5);
                stateText.setOnClickListener(listener6);
            }
        }

        speedText = (TextView) findViewById(R.id.textSpeed);
        // Placeholder readings shown until the first wind update arrives.
        speedText.setText("0 kts");

        dirText = (TextView) findViewById(R.id.textDir);
        dirText.setText("0\u00B0");

        typeText = (TextView) findViewById(R.id.textType);
        typeText.setText("TW");

        progressBar = (ProgressBar) findViewById(R.id.circular_progress_bar);
        // The progress bar starts at 4 of 360 and is drawn rotated by -92 degrees.
        progressBar.setMax(360);
        progressBar.setProgress(4);
        progressBar.setRotation(-92.0f);

        // now register
        IntentFilter intentFilter = new IntentFilter();
        // Only the wind update broadcast action is received.
        intentFilter.addAction("de.dortetia.aftrack.wind.update");

        // On Android 13 (TIRAMISU) and later, registration goes through ReceiverRegistry. Older
        // versions use the activity's own registerReceiver.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU){
            ReceiverRegistry.registerReceiver(this, windReceiver, intentFilter);
        } else registerReceiver(windReceiver, intentFilter);
    }

    @Override
    public final void onDestroy() {

        super.onDestroy();
        String gpxFilePath = AFTrack.currentTrackName;

        // Pairs with the registration at the end of onCreate; the receiver field is final and
        // always set.
        if(windReceiver != null) unregisterReceiver(windReceiver);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key is handled on release. RESULT_OK is set before leaving through
        // onBackPressed, so the calling activity sees OK, and returning true consumes the event.
        // Other keys fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.setResult(RESULT_OK);
            this.onBackPressed();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public final void onResume() {

        super.onResume();
        String gpxFilePath = AFTrack.currentTrackName;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key)  {
    }
}
