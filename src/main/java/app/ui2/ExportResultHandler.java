package app.ui2;

import android.app.AlertDialog;
import android.app.Dialog;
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

/**
 * Runs once an export has finished. The action says which list or overlay started the export, and
 * so how owner and its target are cast. The mode says what happens to the written file: 0 shares
 * it, 1 opens the OsmUploadUtils login, and for tracks 2 opens a login backed by the
 * "wikiloc_upload" preferences. When success is false, the only step is dismissing the progress
 * dialog.
 */
public final class ExportResultHandler extends Handler {
   public final int action;
   public final ConfigListener owner;
   public final ProgressDialog dialog;
   public final boolean success;
   public final int mode;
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
      case 0:
         ConfigListener intent1 = this.owner;
         Dialog path_1 = this.dialog;
         boolean title_1 = this.success;
         int mode_1 = this.mode;
         String path1 = this.path;
         ((OrientationLockProgressDialog)path_1).dismiss();
         if(title_1) {
            switch(mode_1) {
            case 0:
               Intent intent_1 = new Intent("android.intent.action.SEND");
               intent_1.setType("name/plain");
               intent_1.putExtra("android.intent.extra.SUBJECT", "AFTrack");
               intent_1.putExtra("android.intent.extra.TEXT", "Data comes here");
               intent_1.putExtra("android.intent.extra.TEXT", "Data comes here");
               if(Build.VERSION.SDK_INT >= 24) {
                  Uri title_2 = Uri.parse(path1);
                  intent_1.putExtra("android.intent.extra.STREAM", title_2);
                  intent_1.setData(title_2);
                  // Flags 1 and 2 are FLAG_GRANT_READ_URI_PERMISSION and
                  // FLAG_GRANT_WRITE_URI_PERMISSION, which let the receiving app open the stream.
                  intent_1.addFlags(1);
                  intent_1.addFlags(2);
               } else {
                  intent_1.putExtra("android.intent.extra.STREAM", Uri.parse("file://" + path1));
               }

               // 268435456 is FLAG_ACTIVITY_NEW_TASK (0x10000000).
               intent_1.addFlags(268435456);
               // For action 0 the owner is a TileCache whose data field holds the
               // AreaListFragment.
               AreaListFragment builder_2 = (AreaListFragment)((TileCache)intent1).data;
               builder_2.startActivity(Intent.createChooser(intent_1, builder_2.getResources().getText(R.string.send_mail)));
               break;
            case 1:
               OsmUploadUtils.showLoginDialog(((AreaListFragment)((TileCache)intent1).data).getActivity(), path1);
            }
         }
         break;
      case 1:
         ConfigListener title = this.owner;
         Dialog file1 = this.dialog;
         boolean b = this.success;
         int initIntent1 = this.mode;
         String myText1 = this.path;
         ((OrientationLockProgressDialog)file1).dismiss();
         if(b) {
            switch(initIntent1) {
            case 0:
               Intent builder1 = new Intent("android.intent.action.SEND");
               builder1.setType("name/plain");
               builder1.putExtra("android.intent.extra.SUBJECT", "AFTrack");
               builder1.putExtra("android.intent.extra.TEXT", "Data comes here");
               if(Build.VERSION.SDK_INT >= 24) {
                  Uri target1;
                  // A path that is already a content URI is used as is. A plain file path is
                  // wrapped by FileProvider under the authority "de.dortetia.aftrack.lite", which
                  // must match the provider declared in the manifest.
                  if(myText1.startsWith("content:")) {
                     target1 = Uri.parse(myText1);
                  } else {
                     target1 = FileProvider.getUriForFile(((RouteListFragment)((DialogCallback)title).target).getActivity(), "de.dortetia.aftrack.lite", new File(myText1));
                  }

                  builder1.putExtra("android.intent.extra.STREAM", target1);
                  builder1.setData(target1);
                  builder1.addFlags(1);
                  builder1.addFlags(2);
               } else {
                  builder1.putExtra("android.intent.extra.STREAM", Uri.parse("file://" + myText1));
               }

               builder1.addFlags(268435456);
               // For action 1 the owner is a DialogCallback whose target is the RouteListFragment.
               RouteListFragment fragment1 = (RouteListFragment)((DialogCallback)title).target;
               fragment1.startActivity(Intent.createChooser(builder1, fragment1.getResources().getText(R.string.send_mail)));
               break;
            case 1:
               OsmUploadUtils.showLoginDialog(((RouteListFragment)((DialogCallback)title).target).getActivity(), myText1);
            }
         }
         break;
      case 2:
         ConfigListener initIntent = this.owner;
         Dialog file = this.dialog;
         boolean myText = this.success;
         int builder = this.mode;
         ((OrientationLockProgressDialog)file).dismiss();
         if(myText) {
            switch(builder) {
            case 0:
               Intent title_3 = new Intent("android.intent.action.SEND");
               title_3.setType("name/plain");
               title_3.putExtra("android.intent.extra.SUBJECT", "AFTrack");
               title_3.putExtra("android.intent.extra.TEXT", "Data comes here");
               title_3.addFlags(268435456);

               try {
                  if(Build.VERSION.SDK_INT >= 24) {
                     // Only read permission is granted here, and no data URI is set. If building
                     // the URI throws, the trace is printed and the intent is still sent, just
                     // without a stream.
                     Uri target = path.startsWith("content:")?Uri.parse(path):FileProvider.getUriForFile(((TrackListFragment)((ExportAction)initIntent).owner).getActivity(), "de.dortetia.aftrack.lite", new File(path));
                     title_3.putExtra("android.intent.extra.STREAM", target);
                     title_3.addFlags(1);
                  } else {
                     title_3.putExtra("android.intent.extra.STREAM", Uri.parse("file://" + path));
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }

               // If the chooser cannot be started, the error is logged and the bare SEND intent is
               // started directly.
               try {
                  ((TrackListFragment)((ExportAction)initIntent).owner).startActivity(Intent.createChooser(title_3, ((TrackListFragment)((ExportAction)initIntent).owner).getResources().getText(R.string.send_mail)));
               } catch (Exception e2) {
                  Log2.error("AFTrack-Lite", "track export", e2);
                  ((TrackListFragment)((ExportAction)initIntent).owner).startActivity(title_3);
               }
               break;
            case 1:
               OsmUploadUtils.showLoginDialog(((TrackListFragment)((ExportAction)initIntent).owner).getActivity(), path);
               break;
            case 2:
               // login dialog for the Wikiloc upload, filled from the stored credentials
               Context activity = ((TrackListFragment)((ExportAction)initIntent).owner).getActivity();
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
               SharedPreferences prefs = activity.getSharedPreferences("wikiloc_upload", 0);
               String userName = prefs.getString("user_name", "");
               nameEdit.setText(userName.length() > 0 ? TileMath.decode(userName) : userName);
               String userPwd = prefs.getString("user_pwd", "");
               pwdEdit.setText(userPwd.length() > 0 ? TileMath.decode(userPwd) : userPwd);
               loginBuilder.setPositiveButton(R.string.ok, new UploadDialogListener(nameEdit, pwdEdit, path, prefs, 1));
               loginBuilder.setNegativeButton(R.string.cancel, new MapLanguageClickListener(9));
               loginBuilder.show();
            }
         }
         break;
      case 3:
         ConfigListener initIntent2 = this.owner;
         Dialog file2 = this.dialog;
         boolean myText2 = this.success;
         int builder2 = this.mode;
         String title_4 = this.path;
         ((OrientationLockProgressDialog)file2).dismiss();
         if(myText2) {
            switch(builder2) {
            case 0:
               Intent builder_1 = new Intent("android.intent.action.SEND");
               builder_1.setType("name/plain");
               builder_1.putExtra("android.intent.extra.SUBJECT", "AFTrack");
               builder_1.putExtra("android.intent.extra.TEXT", "Data comes here");
               if(Build.VERSION.SDK_INT >= 24) {
                  Uri file_1 = Uri.parse(title_4);
                  builder_1.putExtra("android.intent.extra.STREAM", file_1);
                  builder_1.setData(file_1);
                  builder_1.addFlags(1);
                  builder_1.addFlags(2);
               } else {
                  builder_1.putExtra("android.intent.extra.STREAM", Uri.parse("file://" + title_4));
               }

               builder_1.addFlags(268435456);
               // For action 3 the owner is a DialogCallback whose target is the
               // WaypointGroupFragment.
               WaypointGroupFragment path_2 = (WaypointGroupFragment)((DialogCallback)initIntent2).target;
               path_2.startActivity(Intent.createChooser(builder_1, path_2.getResources().getText(R.string.send_mail)));
               break;
            case 1:
               OsmUploadUtils.showLoginDialog(((WaypointGroupFragment)((DialogCallback)initIntent2).target).getActivity(), title_4);
            }
         }
         break;
      case 4:
         ConfigListener title_5 = this.owner;
         Dialog file3 = this.dialog;
         boolean b_1 = this.success;
         int mode_2 = this.mode;
         String myText3 = this.path;
         // Actions 4 and above do not cast the dialog, so any Dialog works here.
         file3.dismiss();
         if(b_1) {
            switch(mode_2) {
            case 0:
               Intent builder_2 = new Intent("android.intent.action.SEND");
               builder_2.setType("name/plain");
               builder_2.putExtra("android.intent.extra.SUBJECT", "AFTrack");
               builder_2.putExtra("android.intent.extra.TEXT", "Data comes here");
               if(Build.VERSION.SDK_INT >= 24) {
                  // For the area overlay the path is always treated as a file path and wrapped by
                  // FileProvider. It is never parsed as a content URI.
                  Uri target2 = FileProvider.getUriForFile(((AreaOverlay)((android.support.v4.media.session.AppDatabase)title_5).delegate).mapFragment.getActivity(), "de.dortetia.aftrack.lite", new File(myText3));
                  builder_2.putExtra("android.intent.extra.STREAM", target2);
                  builder_2.setData(target2);
                  builder_2.addFlags(1);
                  builder_2.addFlags(2);
               } else {
                  builder_2.putExtra("android.intent.extra.STREAM", Uri.parse("file://" + myText3));
               }

               builder_2.addFlags(268435456);
               android.support.v4.media.session.AppDatabase host_1 = (android.support.v4.media.session.AppDatabase)title_5;
               ((AreaOverlay)host_1.delegate).mapFragment.getActivity().startActivity(Intent.createChooser(builder_2, ((AreaOverlay)host_1.delegate).getResources().getText(R.string.send_mail)));
               break;
            case 1:
               OsmUploadUtils.showLoginDialog(((AreaOverlay)((android.support.v4.media.session.AppDatabase)title_5).delegate).mapFragment.getActivity(), myText3);
            }
         }
         break;
      default:
         ConfigListener title_6 = this.owner;
         Dialog file4 = this.dialog;
         boolean b_2 = this.success;
         int mode_3 = this.mode;
         String myText4 = this.path;
         file4.dismiss();
         if(b_2) {
            switch(mode_3) {
            case 0:
               Intent builder_3 = new Intent("android.intent.action.SEND");
               builder_3.setType("name/plain");
               builder_3.putExtra("android.intent.extra.SUBJECT", "AFTrack");
               builder_3.putExtra("android.intent.extra.TEXT", "Data comes here");
               if(Build.VERSION.SDK_INT >= 24) {
                  // The same handling as action 4, with a RouteOverlay2 reached through owner
                  // instead of an AreaOverlay.
                  Uri target3 = FileProvider.getUriForFile(((RouteOverlay2)((android.support.v4.media.session.AppDatabase)title_6).delegate).mapFragment.getActivity(), "de.dortetia.aftrack.lite", new File(myText4));
                  builder_3.putExtra("android.intent.extra.STREAM", target3);
                  builder_3.setData(target3);
                  builder_3.addFlags(1);
                  builder_3.addFlags(2);
               } else {
                  builder_3.putExtra("android.intent.extra.STREAM", Uri.parse("file://" + myText4));
               }

               builder_3.addFlags(268435456);
               android.support.v4.media.session.AppDatabase host = (android.support.v4.media.session.AppDatabase)title_6;
               ((RouteOverlay2)host.delegate).mapFragment.getActivity().startActivity(Intent.createChooser(builder_3, ((RouteOverlay2)host.delegate).getResources().getText(R.string.send_mail)));
               break;
            case 1:
               OsmUploadUtils.showLoginDialog(((RouteOverlay2)((android.support.v4.media.session.AppDatabase)title_6).delegate).mapFragment.getActivity(), myText4);
            }
         }
      }

   }
}
