/*
 * Worker thread that fetches a list of relative paths from a base HTTP URL and writes each one, in
 * turn, under the widget load directory. run reports the total, progress after each file and
 * completion through the manager's main-thread handler, so listener methods never run on this
 * thread. After the last file it passes its timestamp to the manager to store, unless a failed
 * file set it to zero. All setters need to be called before start(), since run reads the fields
 * without synchronization.
 */
package com.uzmap.pkg.debug;

import com.uzmap.pkg.uzapp.UZFileSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class ResourceDownloader extends Thread {

	public static interface DownloadListener {
		
		void onTotal(int total);
		
		void onProgress(String path, int cur, int total);
		
		void onComplete();
	}
	
	/**
	 * A manager is required because notifications and saving the timestamp go through it.
	 */
	public ResourceDownloader(DebugJobManager job) {
		if (job == null) {
			throw new RuntimeException("param can not be null or empty!");
		}
		this.manager = job;
	}
	
	private final DebugJobManager manager; 
	private List<String> paths;
	private DownloadListener listener;
	private String baseUrl;
	private long timestamp;
	
	public void setPaths(List<String> list) {
		this.paths = list;
	}
	
	public void setTimestamp(long time) {
		this.timestamp = time;
	}
	
	public void setBaseUrl(String httpHost) {
		this.baseUrl = httpHost;
	}
	
	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		int total;
		
		// A null list counts as zero files: the listener still gets onTotal(0) and onComplete.
		if (this.paths != null) {
			total = this.paths.size();
		} else {
			total = 0;
		}
		notifyTotal(total);
		// Files are fetched one after another, and a failure does not stop the loop.
		for (int i = 0; i < total; i++) {
			String path = this.paths.get(i);
			if (downloadFile(path) < 0) {
				// not all files came: keep the last timestamp, so the next sync asks for them again
				this.timestamp = 0;
			}
			notifyProgress(path, i + 1, total);
		}
		notifyComplete();
	}
	
	/**
	 * Returns -1 for a non-200 response or any exception, otherwise saveStream's length, which is
	 * 0 when the length is unknown; such files still count as successes.
	 */
	private long downloadFile(String path) {
		InputStream instream;
		HttpURLConnection connection = null;
		long readlength;
		long startTime, endTime;
		startTime = System.currentTimeMillis();
		readlength = -1;
		try {
			URL url = new URL(this.baseUrl + path);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			// Allows 5 s to connect and 5 s per read; a longer stall throws and the file counts as
			// failed.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setDoInput(true);
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				instream = connection.getInputStream();
				readlength = saveStream(instream, connection.getContentLength(), path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return readlength;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		endTime = System.currentTimeMillis();
		DebugLog.d(" download: " + path + ", size: " + readlength + ", time: " + (endTime - startTime));
		return readlength;
	}
	
	private long saveStream(InputStream input, long contentlength, String path)
			throws IllegalStateException, IOException {
		
		if (contentlength > Integer.MAX_VALUE) {
			throw new IOException("HTTP entity too large to be buffered in memory");
		}
		// An unknown length (-1) is reported as 0.
		if (contentlength <= 0) {
			contentlength = 0;
		}
		File localPath = new File(resolveLocalPath(path));
		// The canonical check rejects paths such as "../x" that resolve outside the widget
		// directory; the IOException makes downloadFile return -1.
		if (!isWithinWidgetPath(localPath)) {
			throw new IOException("invalid path: " + path);
		}
		File parent = localPath.getParentFile();
		if (!parent.exists()) {
			parent.mkdirs();
		}
		// Opened without append, so an existing file is overwritten.
		OutputStream outstream = new FileOutputStream(localPath, false);
		try {
			byte[] buf = new byte[8192];
			int len;
			// Copies in 8 KB chunks until end of stream, so the bytes written do not depend on the
			// reported length.
			while ((len = input.read(buf)) != -1) {
				outstream.write(buf, 0, len);
			}
			outstream.flush();
		} finally {
			try {
				outstream.close();
			} catch (Exception e) {
			}
		}
		return contentlength;
	}
	
	private void notifyTotal(final int total) {
		if (this.listener != null) {
			this.manager.postTask(new Runnable() {
				@Override
				public void run() {
					listener.onTotal(total);
				}
				
			}, 0);
		}
	}
	
	private void notifyProgress(final String path, final int cur, final int total) {
		if (this.listener != null) {
			this.manager.postTask(new Runnable() {
				@Override
				public void run() {
					listener.onProgress(path, cur, total);
				}
				
			}, 16);
		}
	}
	
	private void notifyComplete() {
		if (this.listener != null) {
			// Progress is posted with a 16 ms delay and completion with 500 ms, so onComplete
			// reaches the main thread after the last onProgress.
			this.manager.postTask(new Runnable() {
				@Override
				public void run() {
					listener.onComplete();
				}
				
			}, 500);
			// Runs on this thread right after posting, before onComplete executes, and only when a
			// listener is set.
			this.manager.saveTimestamp(timestamp);
		}
	}
	
	private String resolveLocalPath(String path) {
		return UZFileSystem.get().getWidgetLoadPath() + path;
	}
	
	private boolean isWithinWidgetPath(File file) throws IOException {
		String base = UZFileSystem.get().getWidgetLoadPath();
		// A null or empty load path falls back to the working directory.
		File baseDir = new File(base == null || base.length() == 0 ? "." : base);
		String basePath = baseDir.getCanonicalPath();
		// The trailing separator keeps a sibling such as "/data/widget2" from matching the base
		// "/data/widget".
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
}
