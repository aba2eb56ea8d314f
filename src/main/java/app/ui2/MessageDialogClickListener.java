/*
 * Dialog button handler that sends TileMath's handler a message with what -3 and arg1 set to the
 * stored value, then cancels the dialog.
 */
package app.ui2;

import android.content.DialogInterface;
import android.os.Message;

import util.TileMath;

public final class MessageDialogClickListener
   implements DialogInterface.OnClickListener
{

   public final int messageWhat;

   public MessageDialogClickListener(int messageWhat)
   {
      this.messageWhat = messageWhat;
   }

   @Override
   public void onClick(DialogInterface dialogInterface, int i)
   {
      Message msg = Message.obtain(TileMath.handler, -3);
      msg.arg1 = messageWhat;
      msg.sendToTarget();
      dialogInterface.cancel();
   }
}
