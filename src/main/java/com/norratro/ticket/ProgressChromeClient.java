/*
 * WebChromeClient that mirrors a page's load progress on an optional ProgressBar.
 */
package com.norratro.ticket;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * Shows the progress bar while a page loads and hides it when loading is done. The bar may be null.
 */
public class ProgressChromeClient extends WebChromeClient {
	private ProgressBar progressBar;

	public ProgressChromeClient(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		if (progressBar != null) {
			progressBar.setProgress(newProgress);
			// The bar is shown below 100 and hidden at 100. For example, 40 shows it at 40, and a
			// later load that drops below 100 shows it again.
			progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
		}
	}
}
