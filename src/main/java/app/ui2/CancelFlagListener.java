/*
 * Dialog cancel handler that sets the cancelled flag on the given DownloadTask whenever the dialog
 * it is attached to is cancelled.
 */
package app.ui2;

import android.content.DialogInterface;

public final class CancelFlagListener
   implements DialogInterface.OnCancelListener
{

   public final DownloadTask target;

   public CancelFlagListener(DownloadTask target)
   {
      this.target = target;
   }

   public void onCancel(DialogInterface dialogInterface)
   {
      target.cancelled = true;
   }
}
