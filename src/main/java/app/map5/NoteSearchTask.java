/*
 * Runs a geocoder search inside a bounding box on a background thread and copies the resulting
 * addresses into the owning SearchPanel's list. The constructor takes west, south, east and north
 * in that order, and the search text is the first execute argument. An IOException is printed and
 * yields null. onPostExecute leaves the previous results in place when the result is null.
 */
package app.map5;

import android.location.Address;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class NoteSearchTask extends AsyncTask<String, Void, List<Address>>
{
	public final double east;
	public final double north;
	public final double south;
	public final double west;
	public final SearchPanel owner;

	public NoteSearchTask(SearchPanel owner, double w, double s, double e, double n)
	{
		super();
		this.owner = owner;
		this.west = w;
		this.south = s;
		this.east = e;
		this.north = n;
	}

	/* This runs on the task thread */
	@Override
	public final List<Address> doInBackground(String[] params)
	{
		List<Address> addresses = null;

		try {
			// The box is passed as west, south, east, north, followed by the query string.
			addresses = owner.geocoder.geocodeSearch(west, south, east, north, params[0]);
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		return (addresses != null) ? addresses : null;
	}

	/* After background task is done this runs on the main thread */
	@Override
	public final void onPostExecute(List<Address> result)
	{
		// A failed search keeps the old list; a successful one replaces it completely and
		// refreshes the adapter.
		if (result != null) {
			owner.results.clear();
			owner.results.addAll(result);
			owner.adapter.notifyDataSetChanged();
		}
	}
}
