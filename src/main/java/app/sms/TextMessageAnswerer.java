package app.sms;

import android.content.Context;

import de.dortetia.aftrack.AFTrack;
import de.dortetia.aftrack.prefs.SMSPrefs;

/**
 * Sends a text message to the number set in the SMS preferences. DisplayUpdateTask uses it to
 * send the messages queued in the reports table once the network is back.
 */
public final class TextMessageAnswerer {

    /**
     * Hands the text on to AFTrack.sendPositionText; with direct false the user confirms it first.
     *
     * @return 0 when the text was handed on, -1 when there is no context or no number is set
     */
    public static int send(String text, boolean direct) {
        Context context = AFTrack.getAppContext();
        if (context == null || SMSPrefs.getSendToNumber(context).length() == 0) {
            return -1;
        }
        AFTrack.sendPositionText(context, text, direct);
        return 0;
    }
}
