/*
 * Hands an ad's APK to the platform DownloadManager through one lazily created, shared instance.
 * startDownload copies the URL, title and file name of a DownloadRequest into a system Request and
 * enqueues it, returning at once without waiting for the file.
 */
package com.galtedor.adsdk.comm;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.galtedor.adsdk.download.DownloadRequest;

/**
 * Downloads an ad's APK through Android's DownloadManager into the app's external files
 * Download folder, with a notification that shows the progress.
 */
public class DownloadManager {

    private static DownloadManager instance;

    /**
     * Synchronized so that two threads asking first cannot each create an instance.
     */
    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public void startDownload(Context context, DownloadRequest request) {
        android.app.DownloadManager.Request download = new android.app.DownloadManager.Request(Uri.parse(request.getUrl()));
        download.setTitle(request.getTitle());
        // getFileName() becomes the last path segment of the saved file, which is what AdClickTest
        // checks for its naming rules.
        download.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, request.getFileName());
        download.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        download.setMimeType("application/vnd.android.package-archive");
        android.app.DownloadManager manager = (android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(download);
    }
}
