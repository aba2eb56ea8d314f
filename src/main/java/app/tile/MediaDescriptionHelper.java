/*
 * Static one-line forwarders around MediaDescription.Builder setters, a MediaController command
 * and a NetworkCapabilities query. Each method only passes its arguments on to the framework
 * object it receives.
 */
package app.tile;

import android.graphics.Bitmap;
import android.media.MediaDescription;
import android.media.session.MediaController;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

public abstract class MediaDescriptionHelper {
    public static void setTitle(MediaDescription.Builder builder, CharSequence charSequence) {
        builder.setTitle(charSequence);
    }

    public static void setSubtitle(MediaDescription.Builder builder, CharSequence charSequence) {
        builder.setSubtitle(charSequence);
    }

    public static void setIconBitmap(MediaDescription.Builder builder, Bitmap bitmap) {
        builder.setIconBitmap(bitmap);
    }

    public static void setIconUri(MediaDescription.Builder builder, Uri uri) {
        builder.setIconUri(uri);
    }

    public static void setExtras(MediaDescription.Builder builder, Bundle bundle) {
        builder.setExtras(bundle);
    }

    public static void setDescription(MediaDescription.Builder builder, CharSequence charSequence) {
        builder.setDescription(charSequence);
    }

    public static void setMediaId(MediaDescription.Builder builder, String str) {
        builder.setMediaId(str);
    }

    public static void sendExtraBinderCommand(MediaController controller, ResultReceiver receiver) {
        // The command carries null extras; any answer comes back through the supplied
        // ResultReceiver, not through a return value.
        controller.sendCommand("android.support.v4.media.session.command.GET_EXTRA_BINDER", null, receiver);
    }

    public static boolean hasInternetCapability(NetworkCapabilities networkCapabilities) {
        // Reports only whether capability 12 is present; NetworkStateCallback stores this result
        // directly as the shared network-availability flag.
        return networkCapabilities.hasCapability(12);
    }
}
