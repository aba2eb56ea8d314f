package app.track;

import android.net.Uri;

/**
 * Content provider URIs for the track point tables.
 */
abstract public class TrackPointContract {

    // An identifier for the track point table in the content provider.
    final public static Uri trackPointsUri = Uri.parse("content://org.example.trackapp.lite/trackpoints");

    // An identifier for the track point extension table in the content provider.
    final public static Uri trackPointExtUri = Uri.parse("content://org.example.trackapp.lite/trackpointextention");

}
