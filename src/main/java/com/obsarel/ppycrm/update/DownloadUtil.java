package com.obsarel.ppycrm.update;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtil {
    /**
     * Downloads url into the file at path on a new background thread. Listener calls come from
     * that thread: onDownloading each time the whole percentage grows, then success or failure.
     */
    public static void download(final String url, final String path, final OnDownloadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    long total = connection.getContentLengthLong();
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new FileOutputStream(path)) {
                        byte[] buffer = new byte[8192];
                        long sum = 0;
                        int last = -1;
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            sum += len;
                            int progress = (int) (sum * 100 / total);
                            if (progress > last) {
                                last = progress;
                                listener.onDownloading(progress);
                            }
                        }
                    }
                    listener.onDownloadSuccess(path);
                } catch (Exception e) {
                    // Never null: the Kotlin listener takes a non-null String.
                    listener.onDownloadFailed(e.toString());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    public interface OnDownloadListener {
        void onDownloadSuccess(String path);

        void onDownloading(int progress);

        void onDownloadFailed(String msg);
    }
}
