/*
 * Receives the outcome of one sent SMS and unregisters itself after the first broadcast. For the
 * four SmsManager error codes it handles, it logs the cause and stores a report for the listener
 * record in the shared SmsReceiver database. That database is created on first use with this
 * receiver's stored context. Success and all other codes record nothing.
 */
package app.track;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.AppDatabase;
import android.telephony.SmsManager;

import app.log.Log2;

public final class SmsResultReceiver extends BroadcastReceiver {
    public final Context context;
    public final Record listener;

    public SmsResultReceiver(Context ctx, Record listener) {
        super();
        this.context = ctx;
        this.listener = listener;
    }

    @Override
    public final void onReceive(Context receiverContext, Intent intent) {
        if (SmsReceiver.database == null) {
            SmsReceiver.database = new AppDatabase(this.context);
        }
        switch (getResultCode()) {
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                Log2.i("AFTrack-Lite", "sms generic failure");
                SmsReceiver.database.insertReport(this.listener);
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                Log2.i("AFTrack-Lite", "sms radio off");
                SmsReceiver.database.insertReport(this.listener);
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                Log2.i("AFTrack-Lite", "sms PDU NULL");
                SmsReceiver.database.insertReport(this.listener);
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                Log2.i("AFTrack-Lite", "sms no service");
                SmsReceiver.database.insertReport(this.listener);
                break;
        }
        // Uses the stored context, which must be the one that registered this receiver;
        // unregisterReceiver throws for a receiver that the context did not register.
        this.context.unregisterReceiver(this);
    }
}
