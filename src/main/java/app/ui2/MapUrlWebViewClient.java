/*
 * Intercepts links clicked in a WebView. A URL whose path ends in .map, .zip, .sqlitedb or
 * .mbtiles is handed to the activity's openMapUrl instead of being loaded, and every other URL
 * loads normally.
 */
package app.ui2;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.webkit.WebViewClientCompat;

import de.dortetia.aftrack.display.MapsForgeActivity;

/* WebView client that passes links to map files on to the activity */

public final class MapUrlWebViewClient
    extends WebViewClientCompat
{

    public final MapsForgeActivity activity;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
    {
    	Uri url=request.getUrl();	
        // Opaque URLs have no path and are left to the WebView.
        if(url.getPath()==null) return false;
        if(url.getPath().endsWith(".map"))
        {
            // If openMapUrl throws, the exception is swallowed and control reaches the final
            // return false, so the WebView loads the URL itself. Suffix matching is
            // case-sensitive, so ".MAP" is not intercepted.
            try{
             String urlString=url.toString();
    		 activity.openMapUrl(urlString);
        	   return true;
            }catch(Exception e){};
        } else
        if(url.getPath().endsWith(".zip"))
        {
            try{
            String urlString=url.toString();
    		activity.openMapUrl(urlString);
            return true;
             }catch(Exception ex){};
        } else
        if(url.getPath().endsWith(".sqlitedb"))
        {
            try{
        	String urlString=url.toString();
    		activity.openMapUrl(urlString);
            return true;
            }catch(Exception ex){};
        } else
        if(url.getPath().endsWith(".mbtiles"))
        {
            try{
        	String urlString=url.toString();
    		 activity.openMapUrl(urlString);
        	return true;
            }catch(Exception e){};
        }
        return false;
    }

    public MapUrlWebViewClient(MapsForgeActivity activity)
    {
        this.activity = activity;
    }
}
