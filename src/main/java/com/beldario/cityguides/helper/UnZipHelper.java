/*
 * Extracts a zip archive into its own directory on a background AsyncTask and reports percent
 * progress to an optional bar and label. On success it deletes the archive, logs a map event and
 * calls the OnSuperMap callbacks to refresh the download button and offline map. Each entry's
 * resolved path is checked against the output directory before anything is written, and any
 * failure ends the task with a null result and no callbacks.
 */
package com.beldario.cityguides.helper;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.cityguides.interfaces.OnSuperMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class UnZipHelper {

	static final String LOG_TAG = "UnZipHelper";
	
	public void unzipFile(final OnSuperMap onSuperMap, File file, final ProgressBar progressBar, final TextView textProgress) {

		// progressBar and textProgress are touched only in onProgressUpdate, which runs on the UI
		// thread.
		AsyncTask<File, Integer, Integer> asyncTask =  new AsyncTask<File, Integer, Integer>() {

			@Override
			protected Integer doInBackground(File... params) {
				
				Log.d(LOG_TAG, "Start unzip");
				
				ZipFile zipFile = null;
				try {
					zipFile = new ZipFile(params[0]);

					int sizeOfFilesInZip = zipFile.size();
					int progress = 0;

					for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {

						ZipEntry entry = entries.nextElement();

						// Entries are written into the archive's parent directory.
						unzipEntry(zipFile, entry, params[0].getParent());


						// Each entry adds a fixed integer step: with 3 entries the step is 100/3 =
						// 33 and the bar ends at 99; above 100 entries the step is 0. An archive
						// with no entries never enters the loop.
						progress += 100 / sizeOfFilesInZip;
						publishProgress(progress);
					}
				} catch (IOException ex) {
					// Any failure, including a rejected entry name or a failed mkdirs, gives null;
					// entries already written stay on disk.
					return null;
				} catch (Exception e){
					return null;
				} finally {
					if (zipFile != null) {
						try {
							zipFile.close();
						} catch (IOException ignored) {
						}
					}
				}
				
				// Reached only after every entry was written, so a failed extraction keeps the
				// archive.
				params[0].delete();
				
				return 1;
			}
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				if (progressBar != null && textProgress != null){
					progressBar.setProgress(values[0]);
					textProgress.setText(values[0] + "%");
				}
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				Log.d(LOG_TAG, "Finished unzip");				

				// Null signals failure, so no event is logged and no callbacks run.
				if (result == null)
					return;
				
		        Map<String, String> eventParams = new HashMap<String, String>();
		        eventParams.put("vector", "unzip through activity finished");            
		        FlurryUtil.logEvent("map", eventParams);    
				
		        onSuperMap.checkDownloadButton();
		        onSuperMap.updateOfflineMap();

			}
		};
		
		// From API 11, execute() runs tasks one at a time; the thread pool lets this unzip run
		// alongside other AsyncTasks.
		if (Build.VERSION.SDK_INT >= 11) 
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
		else
			asyncTask.execute(file);
	}

	/**
	 * Resolves the entry name against outputDirectory and checks the result before creating any
	 * directory or file.
	 */
	public static void unzipEntry(ZipFile zipFile, ZipEntry entry, String outputDirectory) throws IOException {

	    if (entry.isDirectory()) {
	        File dir = new File(outputDirectory, entry.getName());
	        ensureInsideDir(dir, outputDirectory);
	        if (!dir.exists()) {
	            createDir(dir);
	        }
	        return;
	    }

	    File outputFile = new File(outputDirectory, entry.getName());
	    ensureInsideDir(outputFile, outputDirectory);
	    // Parent directories are created for file entries because an archive need not list its
	    // directory entries first.
	    if (!outputFile.getParentFile().exists()) {
	        createDir(outputFile.getParentFile());
	    }

	    
	    BufferedInputStream inputStream = new BufferedInputStream(zipFile.getInputStream(entry));
	    BufferedOutputStream outputStream = null;

	    try {
	       outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
	       IOUtils.copy(inputStream, outputStream);
	    } finally {
	        // The nested finally closes the input stream even if closing the output stream throws.
	        try {
	            if (outputStream != null) outputStream.close();
	        } finally {
	            inputStream.close();
	        }
	    }
	}

	/** Rejects zip entries whose names point outside the output directory. */
	private static void ensureInsideDir(File file, String outputDirectory) throws IOException {
	    // Canonical paths resolve ".." segments, so an entry named "../x" ends up outside the base
	    // directory and is rejected.
	    String basePath = new File(outputDirectory == null ? "" : outputDirectory).getCanonicalPath();
	    String path = file.getCanonicalPath();
	    // Appending the separator stops a sibling such as "/maps2" from passing as inside "/maps";
	    // the equals case admits the directory itself.
	    if (!path.equals(basePath) && !path.startsWith(basePath + File.separator)) {
	        throw new IOException("Entry is outside of target dir: " + file);
	    }
	}

	private static void createDir(File dir) {
	    // Callers check exists() first because mkdirs also returns false for a directory that
	    // already exists.
	    if(!dir.mkdirs()) throw new RuntimeException("Can not create dir " + dir);
	}
}
