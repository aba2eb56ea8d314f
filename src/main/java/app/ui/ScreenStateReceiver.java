package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

public final class ScreenStateReceiver extends BroadcastReceiver {

    /**
     * Starts true. Only SCREEN_OFF and SCREEN_ON change it; other actions leave it unchanged.
     */
    public static boolean screenOn = true;

    @Override
    public final void onReceive(Context context, Intent intent) {
        Objects.toString(intent);

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            screenOn = false;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            screenOn = true;
        }
    }
}
