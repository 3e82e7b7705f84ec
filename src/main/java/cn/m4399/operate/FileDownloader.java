/*
 * Queues a URL with the system DownloadManager and saves it under the public Downloads folder,
 * with a notification that stays after completion.
 */
package cn.m4399.operate;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

/**
 * 网页里触发的下载交给系统下载管理器，存到公共下载目录
 */
public class FileDownloader {
    public static void download(Context context, String url) {
        Uri uri = Uri.parse(url);
        String name = uri.getLastPathSegment();
        // A URL with no last path segment, such as a bare host, is saved under the current time in
        // milliseconds as its name.
        if (name == null || name.length() == 0) {
            name = String.valueOf(System.currentTimeMillis());
        }
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = manager.enqueue(request);
        Logger.debug("download %s as %s, id=%d", url, name, id);
    }
}
