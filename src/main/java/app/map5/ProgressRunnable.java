/*
 * Runnable that updates the loading dialog reached through DownloadHandler's owner: action 0 sets
 * a scanning message, while any other action clears keep-screen-on and dismisses the dialog.
 */
package app.map5;

public final class ProgressRunnable implements Runnable
{
	public final DownloadHandler owner;
	public final int action;

	public ProgressRunnable( DownloadHandler owner, int action )
	{
		this.action = action;
		this.owner = owner;
	}


	@Override
	public final void run()
	{
		switch( action )
		{
		case 0:
			owner.owner.loadingDialog.setMessage("scanning ...");
			break;
		default:
			owner.owner.container.setKeepScreenOn(false);
			owner.owner.loadingDialog.dismiss();
		}
	}
}
