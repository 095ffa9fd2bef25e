package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

/** Stand-in for the host engine's module class: a module lives in one page view. */
public abstract class UZModule {

	private final UZWebView webView;

	public UZModule(UZWebView webView) {
		this.webView = webView;
	}

	public Context getContext() {
		return webView.getContext();
	}

	/** The engine calls this when the page that holds the module goes away. */
	protected abstract void onClean();
}
