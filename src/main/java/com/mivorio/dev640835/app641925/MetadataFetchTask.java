package com.mivorio.dev640835.app641925;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast status page of a live stream: scheme, host and port of the stream uri
 * with the path /7.html. The parsed figures go to onLoaded; a failure reports the stream uri and
 * an error code to onError. A cancelled task reports nothing.
 */
public class MetadataFetchTask extends LoadTask<String, Void, ShoutcastInfo> {
    /** The status page could not be read. */
    public static final int ERROR_READ = -1;
    /** The status page was read but is not a Shoutcast status line. */
    public static final int ERROR_BAD_HTML = -3;

    /**
     * Receives the result on the main thread.
     */
    public interface OnLoadListener {
        void onLoaded(ShoutcastInfo info);

        void onError(String uri, int error);
    }

    private final OnLoadListener listener;
    private String uri;
    private int error;

    public MetadataFetchTask(final OnLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(final String... uris) {
        this.uri = uris[0];
        try {
            final URL stream = new URL(this.uri);
            final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A Shoutcast 1 server answers 7.html with the stream itself unless the client
            // names itself as a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                final InputStream in = connection.getInputStream();
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                in.close();
                final ShoutcastInfo info = ShoutcastInfo.create(out.toString("UTF-8"));
                if (info == null) {
                    this.error = ERROR_BAD_HTML;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            this.error = ERROR_READ;
            return null;
        }
    }

    @Override
    protected void onPostExecute(final ShoutcastInfo info) {
        if (info != null) {
            this.listener.onLoaded(info);
        } else {
            this.listener.onError(this.uri, this.error);
        }
    }
}
