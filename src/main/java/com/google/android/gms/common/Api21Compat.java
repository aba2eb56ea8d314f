package com.google.android.gms.common;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.DocumentsContract;

import de.dortetia.aftrack.lite.R;

/**
 * The app's drawable and document calls (API 21).
 */
public final class Api21Compat {

	private Api21Compat() {
	}

	/** The "is a favourite" button image. */
	public static Drawable favouriteOnDrawable(Resources resources) {
		return resources.getDrawable(R.drawable.btn_fav_on, null);
	}

	/** The "not a favourite" button image. */
	public static Drawable favouriteOffDrawable(Resources resources) {
		return resources.getDrawable(R.drawable.btn_fav_off, null);
	}

	/** The document id of a tree URI. */
	public static String treeDocumentId(Uri treeUri) {
		return DocumentsContract.getTreeDocumentId(treeUri);
	}
}
