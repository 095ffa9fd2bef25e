package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.webkit.WebView;

/** Stand-in for the host engine's page view, in which script calls modules. */
public class UZWebView extends WebView {

	public UZWebView(Context context) {
		super(context);
	}
}
