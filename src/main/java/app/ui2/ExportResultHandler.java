/*
 * Finishes an export once a background step reports back. Each branch dismisses the progress
 * dialog and, only when success is true, either shares the file at path through a chooser (mode 0)
 * or calls OsmUploadUtils.showLoginDialog (mode 1). Action 2 also accepts mode 2, a login dialog
 * for Wikiloc upload. The action code decides which owner type is expected and which fragment or
 * activity launches the chooser. The Message is never read, so any message sent here runs the same
 * branch. No super constructor is named, so the no-argument Handler constructor binds this handler
 * to the Looper of the thread that creates it.
 */
package app.ui2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import app.log.Log2;
import app.map5.AreaOverlay;
import app.map5.RouteOverlay2;
import app.tile.OsmUploadUtils;
import app.tile.PasswordToggleListener;
import app.tile.UploadDialogListener;
import app.tiles2.TileCache;
import app.ui.MapLanguageClickListener;
import de.dortetia.aftrack.lite.R;
import util.TileMath;

import java.io.File;

public final class ExportResultHandler extends Handler {
   /**
    * Selects the branch: 0 area list, 1 route list, 2 track list, 3 waypoint group, 4 area
    * overlay, and any other value route overlay. The owner must have the matching type, or the
    * casts throw ClassCastException.
    */
   public final int action;
   public final ConfigListener owner;
   public final ProgressDialog dialog;
   /**
    * When false, every branch only dismisses the dialog; nothing is shared or uploaded.
    */
   public final boolean success;
   /**
    * 0 shares and 1 calls OsmUploadUtils.showLoginDialog. 2 shows the Wikiloc login, but only
    * under action 2. Any other value only dismisses the dialog.
    */
   public final int mode;
   /**
    * Holds either a plain file path or a content: URI string; each branch builds its Uri from it
    * differently.
    */
   public final String path;

   public ExportResultHandler(ConfigListener owner, ProgressDialog dialog, boolean success, int mode, String path, int action) {
      this.action = action;
      this.owner = owner;
      this.dialog = dialog;
      this.success = success;
      this.mode = mode;
      this.path = path;
   }

   public final void handleMessage(Message msg) {
      switch(this.action) {
      // Actions 0 to 3 cast the dialog to OrientationLockProgressDialog, so the caller must pass
      // that subclass. Actions 4 and above dismiss it as a plain ProgressDialog.
      case 0:
         ((OrientationLockProgressDialog)this.dialog).dismiss();
         if(this.success) {
            // A mode other than 0 or 1 leaves the dialog dismissed and does nothing else.
            switch(this.mode) {
            case 0:
               Intent intent = new Intent("android.intent.action.SEND");
               intent.setType("text/plain");
               // The subject and text are fixed strings; only the stream extra carries the
               // exported file.
               intent.putExtra("android.intent.extra.SUBJECT", "AFTrack");
               intent.putExtra("android.intent.extra.TEXT", "Data comes here");
               intent.putExtra("android.intent.extra.TEXT", "Data comes here");
               if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                  Uri uri = Uri.parse(this.path);
                  intent.putExtra("android.intent.extra.STREAM", uri);
                  intent.setData(uri);
                  intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
               } else {
                  intent.putExtra("android.intent.extra.STREAM", Uri.parse("file://" + this.path));
               }

               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               // The chooser starts from the AreaListFragment held in the TileCache owner's data
               // field, with send_mail as its title.
               AreaListFragment fragment = (AreaListFragment)((TileCache)this.owner).data;
               fragment.startActivity(Intent.createChooser(intent, fragment.getResources().getText(R.string.send_mail)));
               break;
            case 1:
               // Mode 1 passes the fragment's activity and path to the login dialog without
               // building any intent.
               OsmUploadUtils.showLoginDialog(((AreaListFragment)((TileCache)this.owner).data).getActivity(), this.path);
            }
         }
         break;
      // Route list: the owner is a DialogCallback whose target is a RouteListFragment.
      case 1:
         ((OrientationLockProgressDialog)this.dialog).dismiss();
         if(this.success) {
            switch(this.mode) {
            case 0:
               Intent intent = new Intent("android.intent.action.SEND");
               intent.setType("text/plain");
               intent.putExtra("android.intent.extra.SUBJECT", "AFTrack");
               intent.putExtra("android.intent.extra.TEXT", "Data comes here");
               if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                  Uri uri;
                  // A path that is already a content URI is used as is. A plain file path is
                  // wrapped by FileProvider under the authority "de.dortetia.aftrack.lite", which
                  // must match the provider declared in the manifest.
                  if(this.path.startsWith("content:")) {
                     uri = Uri.parse(this.path);
                  } else {
                     uri = FileProvider.getUriForFile(((RouteListFragment)((DialogCallback)this.owner).target).getActivity(), "de.dortetia.aftrack.lite", new File(this.path));
                  }

                  intent.putExtra("android.intent.extra.STREAM", uri);
                  intent.setData(uri);
                  intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
               } else {
                  intent.putExtra("android.intent.extra.STREAM", Uri.parse("file://" + this.path));
               }

               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               RouteListFragment fragment = (RouteListFragment)((DialogCallback)this.owner).target;
               fragment.startActivity(Intent.createChooser(intent, fragment.getResources().getText(R.string.send_mail)));
               break;
            case 1:
               OsmUploadUtils.showLoginDialog(((RouteListFragment)((DialogCallback)this.owner).target).getActivity(), this.path);
            }
         }
         break;
      // Track list: the owner is an ExportAction whose owner field is a TrackListFragment. Here
      // NEW_TASK is set before the stream is attached, and no data Uri or write grant is added.
      case 2:
         ((OrientationLockProgressDialog)this.dialog).dismiss();
         if(this.success) {
            switch(this.mode) {
            case 0:
               Intent intent = new Intent("android.intent.action.SEND");
               intent.setType("text/plain");
               intent.putExtra("android.intent.extra.SUBJECT", "AFTrack");
               intent.putExtra("android.intent.extra.TEXT", "Data comes here");
               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

               // If building the Uri throws, for example when FileProvider rejects a path outside
               // its configured roots, the trace is printed. The intent is still sent, only
               // without a stream extra.
               try {
                  if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                     Uri target = path.startsWith("content:")?Uri.parse(path):FileProvider.getUriForFile(((TrackListFragment)((ExportAction)this.owner).owner).getActivity(), "de.dortetia.aftrack.lite", new File(path));
                     intent.putExtra("android.intent.extra.STREAM", target);
                     intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  } else {
                     intent.putExtra("android.intent.extra.STREAM", Uri.parse("file://" + path));
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }

               // If the chooser cannot be started, the error is logged and the bare intent is
               // started instead. A failure in that second call propagates out of handleMessage.
               try {
                  ((TrackListFragment)((ExportAction)this.owner).owner).startActivity(Intent.createChooser(intent, ((TrackListFragment)((ExportAction)this.owner).owner).getResources().getText(R.string.send_mail)));
               } catch (Exception e2) {
                  Log2.error("AFTrack-Lite", "track export", e2);
                  ((TrackListFragment)((ExportAction)this.owner).owner).startActivity(intent);
               }
               break;
            case 1:
               OsmUploadUtils.showLoginDialog(((TrackListFragment)((ExportAction)this.owner).owner).getActivity(), path);
               break;
            case 2:
               // login dialog for the Wikiloc upload, filled from the stored credentials
               Context activity = ((TrackListFragment)((ExportAction)this.owner).owner).getActivity();
               // The dialog_login layout supplies the name_edit, pwd_edit and showpwd views looked
               // up below.
               View loginView = LayoutInflater.from(activity).inflate(R.layout.dialog_login, null);
               AlertDialog.Builder loginBuilder = new AlertDialog.Builder(activity);
               loginBuilder.setTitle(R.string.osmupload);
               loginBuilder.setView(loginView);
               loginBuilder.create();
               EditText nameEdit = (EditText)loginView.findViewById(R.id.name_edit);
               EditText pwdEdit = (EditText)loginView.findViewById(R.id.pwd_edit);
               ((CheckBox)loginView.findViewById(R.id.showpwd)).setOnClickListener(new PasswordToggleListener(pwdEdit, 1));
               // The preferences are opened in private mode. A stored name or password is passed
               // through TileMath.decode before it is shown, and empty values are shown
               // without decoding. The OK listener receives the same preferences object.
               SharedPreferences prefs = activity.getSharedPreferences("wikiloc_upload", Context.MODE_PRIVATE);
               // Both keys default to the empty string, so on a first run the fields are empty.
               String userName = prefs.getString("user_name", "");
               nameEdit.setText(userName.length() > 0 ? TileMath.decode(userName) : userName);
               String userPwd = prefs.getString("user_pwd", "");
               pwdEdit.setText(userPwd.length() > 0 ? TileMath.decode(userPwd) : userPwd);
               // UploadDialogListener receives the edit fields themselves, not their current text,
               // so what the user types before pressing OK reaches it, together with path.
               loginBuilder.setPositiveButton(R.string.ok, new UploadDialogListener(nameEdit, pwdEdit, path, prefs, 1));
               loginBuilder.setNegativeButton(R.string.cancel, new MapLanguageClickListener(9));
               loginBuilder.show();
            }
         }
         break;
      // Waypoint group: same flow as action 0, with the chooser started from the
      // WaypointGroupFragment that is the DialogCallback's target. From N on, path is again parsed
      // directly as a URI.
      case 3:
         ((OrientationLockProgressDialog)this.dialog).dismiss();
         if(this.success) {
            switch(this.mode) {
            case 0:
               Intent intent = new Intent("android.intent.action.SEND");
               intent.setType("text/plain");
               intent.putExtra("android.intent.extra.SUBJECT", "AFTrack");
               intent.putExtra("android.intent.extra.TEXT", "Data comes here");
               if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                  Uri uri = Uri.parse(this.path);
                  intent.putExtra("android.intent.extra.STREAM", uri);
                  intent.setData(uri);
                  intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
               } else {
                  intent.putExtra("android.intent.extra.STREAM", Uri.parse("file://" + this.path));
               }

               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               WaypointGroupFragment fragment = (WaypointGroupFragment)((DialogCallback)this.owner).target;
               fragment.startActivity(Intent.createChooser(intent, fragment.getResources().getText(R.string.send_mail)));
               break;
            case 1:
               OsmUploadUtils.showLoginDialog(((WaypointGroupFragment)((DialogCallback)this.owner).target).getActivity(), this.path);
            }
         }
         break;
      // Area overlay: the owner is an AppDatabase whose delegate is an AreaOverlay, and its
      // mapFragment's activity launches the chooser.
      case 4:
         this.dialog.dismiss();
         if(this.success) {
            switch(this.mode) {
            case 0:
               Intent intent = new Intent("android.intent.action.SEND");
               intent.setType("text/plain");
               intent.putExtra("android.intent.extra.SUBJECT", "AFTrack");
               intent.putExtra("android.intent.extra.TEXT", "Data comes here");
               if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                  // From N on, path is always wrapped by FileProvider with no content: check, so
                  // it must be a plain file path.
                  Uri uri = FileProvider.getUriForFile(((AreaOverlay)((android.support.v4.media.session.AppDatabase)this.owner).delegate).mapFragment.getActivity(), "de.dortetia.aftrack.lite", new File(this.path));
                  intent.putExtra("android.intent.extra.STREAM", uri);
                  intent.setData(uri);
                  intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
               } else {
                  intent.putExtra("android.intent.extra.STREAM", Uri.parse("file://" + this.path));
               }

               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               // The chooser title comes from the AreaOverlay's resources, while the map
               // fragment's activity starts it.
               android.support.v4.media.session.AppDatabase host = (android.support.v4.media.session.AppDatabase)this.owner;
               ((AreaOverlay)host.delegate).mapFragment.getActivity().startActivity(Intent.createChooser(intent, ((AreaOverlay)host.delegate).getResources().getText(R.string.send_mail)));
               break;
            case 1:
               OsmUploadUtils.showLoginDialog(((AreaOverlay)((android.support.v4.media.session.AppDatabase)this.owner).delegate).mapFragment.getActivity(), this.path);
            }
         }
         break;
      // Any other action: the same steps as action 4, with a RouteOverlay2 delegate in place of
      // the AreaOverlay.
      default:
         this.dialog.dismiss();
         if(this.success) {
            switch(this.mode) {
            case 0:
               Intent intent = new Intent("android.intent.action.SEND");
               intent.setType("text/plain");
               intent.putExtra("android.intent.extra.SUBJECT", "AFTrack");
               intent.putExtra("android.intent.extra.TEXT", "Data comes here");
               if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                  Uri uri = FileProvider.getUriForFile(((RouteOverlay2)((android.support.v4.media.session.AppDatabase)this.owner).delegate).mapFragment.getActivity(), "de.dortetia.aftrack.lite", new File(this.path));
                  intent.putExtra("android.intent.extra.STREAM", uri);
                  intent.setData(uri);
                  intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                  intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
               } else {
                  intent.putExtra("android.intent.extra.STREAM", Uri.parse("file://" + this.path));
               }

               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               android.support.v4.media.session.AppDatabase host = (android.support.v4.media.session.AppDatabase)this.owner;
               ((RouteOverlay2)host.delegate).mapFragment.getActivity().startActivity(Intent.createChooser(intent, ((RouteOverlay2)host.delegate).getResources().getText(R.string.send_mail)));
               break;
            case 1:
               OsmUploadUtils.showLoginDialog(((RouteOverlay2)((android.support.v4.media.session.AppDatabase)this.owner).delegate).mapFragment.getActivity(), this.path);
            }
         }
      }

   }
}
