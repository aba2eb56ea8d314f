package de.dortetia.aftrack.display.views;

import android.widget.ArrayAdapter;

public final class ListState {
	public Object title;
	public Object subtitle;
	public Object adapter;
	public Object data;
	public int position;
	
	/**
     * Initializes an empty list state.
     */
	public ListState() {
		// An empty state uses empty strings for title and subtitle, not null.
		title = ""; subtitle = ""; adapter = null;  data = null; position = 0;
	}
	
	/**
     * Initializes a list state for the given adapter.
     * @param adapter The list adapter.
     */
	public ListState(ArrayAdapter adapter) {
		// title, subtitle and data stay null here, and position stays 0.
		this.adapter = adapter;
	}
}
