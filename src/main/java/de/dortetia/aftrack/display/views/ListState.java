package de.dortetia.aftrack.display.views;

import android.widget.ArrayAdapter;

public final class ListState {
	public Object topText;
	public Object bottomText;
	public Object adapter;
	public Object hintImage;
	public int viewType;
	
	/**
     * Initializes an empty list state.
     */
	public ListState() {
		// An empty state uses empty strings for the two texts, not null.
		topText = ""; bottomText = ""; adapter = null;  hintImage = null; viewType = 0;
	}
	
	/**
     * Initializes a list state for the given adapter.
     * @param adapter The list adapter.
     */
	public ListState(ArrayAdapter adapter) {
		// The texts and the image stay null here, and viewType stays 0.
		this.adapter = adapter;
	}
}
