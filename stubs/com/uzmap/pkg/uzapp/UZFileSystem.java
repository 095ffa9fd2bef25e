package com.uzmap.pkg.uzapp;

import java.io.File;

/** Stand-in for the host engine's file system: where the app's widget files are loaded from. */
public class UZFileSystem {

	private static final UZFileSystem instance = new UZFileSystem();
	private String widgetLoadPath = new File("target/widget").getAbsolutePath() + File.separator;

	public static UZFileSystem get() {
		return instance;
	}

	public String getWidgetLoadPath() {
		return widgetLoadPath;
	}

	public void setWidgetLoadPath(File folder) {
		widgetLoadPath = folder.getAbsolutePath() + File.separator;
	}
}
