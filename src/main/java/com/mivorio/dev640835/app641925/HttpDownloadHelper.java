package com.mivorio.dev640835.app641925;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP steps of FileDownloader: open a connection, check the answer's content type, and save the
 * body to a file while reporting progress.
 */
public class HttpDownloadHelper {
    /**
     * Told of the total size, then of the bytes saved so far after every filled buffer. Returning
     * true from onProgress stops the download.
     */
    public interface DownloadListener {
        int bufferSize();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Opens url through proxy, or directly when proxy is null, asking for acceptHeader when it is
     * given. Nothing is sent until the connection is first read.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Proxy proxy, int connectTimeout, int readTimeout) throws IOException {
        final URL target = new URL(url);
        final HttpURLConnection connection =
                (HttpURLConnection) (proxy != null ? target.openConnection(proxy) : target.openConnection());
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        return connection;
    }

    /**
     * True when the answer's content type, without parameters, is one of types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        final int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return types.contains(contentType.trim().toLowerCase());
    }

    /**
     * Saves the body to file. An HTTP error status throws. When the listener stops the download,
     * or it fails, the partial file is deleted. Returns true when the whole body was saved.
     */
    public static boolean saveToFile(HttpURLConnection connection, File file, DownloadListener listener) throws IOException {
        boolean complete = false;
        try {
            listener.setTotalBytes(connection.getContentLength());
            final byte[] buffer = new byte[listener.bufferSize()];
            long saved = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                boolean stopped = false;
                int filled = 0;
                int count = 0;
                while (!stopped && count >= 0) {
                    count = in.read(buffer, filled, buffer.length - filled);
                    if (count > 0) {
                        filled += count;
                    }
                    if (filled == buffer.length || (count < 0 && filled > 0)) {
                        out.write(buffer, 0, filled);
                        saved += filled;
                        filled = 0;
                        stopped = listener.onProgress(saved);
                    }
                }
                complete = !stopped;
            }
        } finally {
            connection.disconnect();
            if (!complete) {
                file.delete();
            }
        }
        return complete;
    }
}
