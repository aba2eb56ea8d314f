package de.dortetia.aftrack.display;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import app.ui2.MapUrlWebViewClient;

/**
 * Browses a map download site (the "url" extra) in a WebView. A link to a map file (.map, .zip,
 * .sqlitedb, .mbtiles) ends the browsing: its address goes back to the map list as
 * "doenload_url", which downloads and adds the map.
 */
public class MapsForgeActivity extends Activity {

	public WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new MapUrlWebViewClient(this));
		setContentView(webView);
		String url = getIntent().getStringExtra("url");
		if (url != null)
			webView.loadUrl(url);
	}

	/** Hands the map file address to the map list and closes the browser. */
	public void openMapUrl(String url) {
		Intent result = new Intent();
		result.putExtra("doenload_url", url);
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	/** Back goes back in the page history first. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
