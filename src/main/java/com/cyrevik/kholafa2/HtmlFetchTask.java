package com.cyrevik.kholafa2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of the SHOUTCAST server at a live stream's host and port.
 */
public class HtmlFetchTask extends TrackInfoTask<String, IcyMetadata> {

    /** The page answered, but holds no status line. */
    public static final int STATUS_UNREADABLE = -1;
    /** The server took too long; it may answer later. */
    public static final int STATUS_TIMED_OUT = -2;
    /** The server could not be reached, or answered with an HTTP error. */
    public static final int STATUS_UNREACHABLE = -3;

    /**
     * Told the stream's status, or that the page of the stream at a URI failed, with one of the
     * STATUS codes.
     */
    public interface Listener {
        void onPageLoaded(IcyMetadata metadata);

        void onPageError(String html, int status);
    }

    private final Listener listener;
    private String uri;
    private int status;

    public HtmlFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected IcyMetadata doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL stream = new URL(uri);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // SHOUTCAST servers give the page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    page.write(buffer, 0, n);
                }
                IcyMetadata metadata = IcyMetadata.parse(page.toString("UTF-8"));
                status = STATUS_UNREADABLE;
                return metadata;
            }
        } catch (SocketTimeoutException e) {
            status = STATUS_TIMED_OUT;
        } catch (IOException e) {
            status = STATUS_UNREACHABLE;
        }
        return null;
    }

    @Override
    protected void onPostExecute(IcyMetadata metadata) {
        if (metadata != null) {
            listener.onPageLoaded(metadata);
        } else {
            listener.onPageError(uri, status);
        }
    }
}
