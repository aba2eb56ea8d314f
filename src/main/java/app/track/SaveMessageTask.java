/*
 * Stores a received message. It inserts the raw text with its receive time into the reports table,
 * then hands the text to TileMath.addSms for parsing. When addSms returns a row id, it removes the
 * record returned by lastReport. The shared TileMath.instance database is created on first use.
 */
package app.track;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import util.TileMath;

/**
 * Saves a received text message
 */
public final class SaveMessageTask implements Runnable {
	public final String message;
	public final boolean unread;
	public final Context context;

	public SaveMessageTask(Context context, String message) {
		this.message = message;
		this.context = context;
		// Always false here, so addSms always receives unread as false.
		unread = false;
	}

	@Override
	public void run() {
		long now = System.currentTimeMillis();
		
		// Save raw message to received message table
		if (TileMath.instance == null) {
			TileMath.instance = new android.support.v4.media.session.AppDatabase(context);
		}
		if (TileMath.instance != null) {
			Uri uri = SmsReceiver.reportsUri;
			ContentValues values = new ContentValues();
			values.put("type", 1);
			values.put("number", "");
			values.put("message", message);
			values.put("time", now);
			((DatabaseAccess) TileMath.instance.delegate).insert2(uri, values);
			
			// Parse and store the message
			long rowId = TileMath.addSms(message, unread);
			// A result of -1 from addSms skips the delete, so the raw record is left in place.
			if (rowId != -1) {
				if (TileMath.instance == null) {
					TileMath.instance = new android.support.v4.media.session.AppDatabase(context);
				}
				// Delete last record from the message table (if any)
				Record rec = TileMath.instance.lastReport();
				if (rec != null) {
					((DatabaseAccess) TileMath.instance.delegate).delete2(uri, "_id="+rec.rowId);
				}
			}
		}
	}
}
