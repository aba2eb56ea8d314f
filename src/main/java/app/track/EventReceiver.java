/*
 * Handles two kinds of broadcast, chosen by the mode passed at construction. Mode 0 reacts to a
 * plugin SMS action, either answering a position request from the configured number or importing a
 * waypoint from the message text. Any other mode treats the broadcast as a connectivity change: it
 * updates PlatformCompat.networkAvailable and, when a connection is up, makes sure
 * TileMath.session exists and starts a DisplayUpdateTask on a new thread.
 */
package app.track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;

import android.support.v4.media.session.AppDatabase;

import app.tile.PlatformCompat;

import app.ui.DisplayUpdateTask;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.prefs.SMSPrefs;

import util.TileMath;

public final class EventReceiver extends BroadcastReceiver {

    /**
     * 0 selects SMS handling; any other value selects connectivity handling.
     */
    public final int mode;

    public EventReceiver(int mode) {
        super();
        this.mode = mode;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        switch (this.mode) {
            default:
                // connectivity check
                if (intent.getExtras() != null)
                {
                    NetworkInfo info;
                    // The flag is cleared first, so a null or disconnected active network leaves
                    // it false.
                    PlatformCompat.networkAvailable=false;

                    ConnectivityManager connec = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    info = connec.getActiveNetworkInfo();

                    // initial check
                    if (info != null && info.isConnected()) {
                        PlatformCompat.networkAvailable = true;
                    }

                    // evaluate
                    if (PlatformCompat.networkAvailable) {
                        // The session is created once and reused by later broadcasts.
                        if (TileMath.session == null)
                            TileMath.session = new AppDatabase(context);
                        if (TileMath.session!=null) {
                            Thread t = new Thread(new DisplayUpdateTask(1));
                            t.start();
                        }
                    }
                }
                break;
            case 0:
                // Only this action is handled; other actions in mode 0 do nothing.
                if(intent.getAction().equals("org.example.aftrack.plugin.sms.RECEIVE"))
                {
                    String s, text, number;

                    number = intent.getExtras().getString("number");
                    text   = intent.getExtras().getString("name");
                    s      = intent.getExtras().getString("message");
                    // A reply goes out only when the message contains the request marker and
                    // PhoneNumberUtils.compare treats the sender as equal to the configured
                    // send-to number.
                    if(s.contains("aftrack.getposition()") && PhoneNumberUtils.compare(SMSPrefs.getSendToNumber(context), number))
                    {
                        SmsReceiver.sendSms(context, number, AFTrack.buildSmsText(context, AFTrack.getMapSettings()));
                        // For an ordered broadcast, aborting keeps lower-priority receivers from
                        // getting this message.
                        this.abortBroadcast();
                    }
                    else if(WaypointManager.importWaypointFromSms(context, text, s))
                    {
                        // The position text is sent only after a successful import and only when
                        // both preferences are on; each defaults to false.
                        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sms_resend", false)
                                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sms_with_log", false)) {
                            AFTrack.sendPositionText(context, s, true);
                        }
                    }
                }
                break;
        }
    }
}
