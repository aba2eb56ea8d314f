/*
 * Routes clicks from map list rows to the owning fragment, which is reached through the adapter's
 * owner field. The info action finds the map by id rather than by row and builds a short HTML page
 * of name, storage path and date. That page is shown in a WebView inside a dialog, and the
 * dialog's close icon gets a ClickListener bound to it. The other actions only hand the row
 * position or the map id to the owner.
 */
package app.ui2;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import app.log.Log2;
import app.track.MapInfo;
import app.track.MapManager;
import app.ui.ClickListener;
import de.dortetia.aftrack.lite.R;

import java.util.Date;

/**
 * One listener serves several buttons of a map list row. The action code picks the handler: 0
 * show, 1 edit, 2 info, 3 calibrate, and any code above 3 deletes the map at this position.
 */
public final class ListItemClickListener implements View.OnClickListener {
   public final int action;
   public final WaypointListAdapter holder;
   public final int position;

   public ListItemClickListener(WaypointListAdapter holder, int position, int action) {
      this.action = action;
      this.holder = holder;
      this.position = position;
   }

   public final void onClick(View v) {
      switch(this.action) {
      case 0:
         this.holder.owner.showSelectedMap(this.position);
         return;
      case 1:
         long id_1 = ((MapInfo)this.holder.owner.adapter.getItem(this.position)).id;
         this.holder.owner.showEditDialog(id_1);
         return;
      case 2:
         long id = ((MapInfo)this.holder.owner.adapter.getItem(this.position)).id;
         // The row's MapInfo id is mapped back to MapManager's index, and every lookup below uses
         // that index.
         int index = MapManager.indexOfMap(id);
         // Name and path are HTML-encoded because the page is loaded as HTML; a name A&B becomes
         // A&amp;B. String.valueOf turns a null into the text null.
         String localTitle = TextUtils.htmlEncode(String.valueOf(MapManager.getMapName(index)));
         String title_1 = "Name: " + localTitle + "\n<br/>";
         String path = "Storage: ";

         // If the map list is missing or has no entry at this index, the placeholder None.none is
         // shown.
         if(MapManager.maps != null && MapManager.maps.get(index) != null) {
            path += TextUtils.htmlEncode(String.valueOf(((MapInfo)MapManager.maps.get(index)).path));
         } else {
            path += "None.none";
         }

         // The <br/> tag, not the newline, puts each field on its own line in the WebView.
         path += "\n<br/>";
         title_1 += path;
         path = "Date: ";
         long updated = MapManager.getMapAt(index).updated;
         // The updated millis are shown through Date.toString, in the device's default time zone.
         path += (new Date(updated)) + "\n<br/>";
         title_1 += path;

         this.holder.owner.getActivity().getApplicationContext();
         final Dialog helpDlg = new Dialog(this.holder.owner.getActivity());
         View layout;

         try {
            // requestWindowFeature must run before setContentView, which is why it comes first.
            // Any failure while preparing the layout is logged and no dialog is shown.
            helpDlg.requestWindowFeature(1);
            LayoutInflater inflater = (LayoutInflater)this.holder.owner.getActivity().getApplicationContext().getSystemService("layout_inflater");
            layout = inflater.inflate(R.layout.dialog_html, (ViewGroup)null);
            layout.setMinimumWidth(300);
         } catch(Exception var10) {
            Log2.error("OfflineMapListFragment", "Exception.", var10);
            return;
         }

         helpDlg.setContentView(layout);
         ((TextView)layout.findViewById(R.id.osmname)).setText("Map Info");
         WebView webview = (WebView)layout.findViewById(androidx.media.R.id.text);
         webview.setWebViewClient(new UrlOverrideClient(this.holder.owner, helpDlg, 1));
         webview.loadDataWithBaseURL(null, title_1, "text/html", "utf-8", null);
         ImageView ivClose = (ImageView)layout.findViewById(R.id.close);
         ivClose.setOnClickListener(new ClickListener(3, this.holder.owner, helpDlg));
         // Touching outside does not close the dialog, which leaves the close icon as the
         // on-screen way out.
         helpDlg.setCanceledOnTouchOutside(false);
         helpDlg.show();
         return;
      case 3:
         // The calibrate button returns the map for calibration.
         this.holder.owner.returnSelectedMap(this.position);
         return;
      default:
         // The delete button asks before the map is removed.
         this.holder.owner.confirmDelete(this.position);
      }

   }
}
