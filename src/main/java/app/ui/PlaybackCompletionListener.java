/*
 * Frees a MediaPlayer when playback ends: whatever the type, it stops, resets and releases it, so
 * the player cannot be used after completion.
 */
package app.ui;

import android.media.MediaPlayer;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener
{

	public final int type;
	
	public PlaybackCompletionListener(final int type)
	{
		this.type = type;
	}
	
	@Override
	public final void onCompletion(MediaPlayer mediaPlayer)
	{
		switch(this.type)
		{
		case 0:
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
			break;	
		default:
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			break;
		}
	}
}
