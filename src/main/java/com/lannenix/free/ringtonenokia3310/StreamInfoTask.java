/*
 * Fetches the status page from the stream's host on a background thread, strips every HTML tag
 * from the text read and parses the rest as one StreamInfo status line, which TrackInfoTask then
 * hands to useStreamInfoResult.
 */
package com.lannenix.free.ringtonenokia3310;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of a stream's server. Any failure gives StreamInfo.none().
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(InfoResult infoResult) {
        super(infoResult);
    }

    @Override
    protected Object doInBackground(String... uris) {
        try {
            Uri stream = Uri.parse(uris[0]);
            // Only the scheme and authority of the stream uri are kept: its path and query are
            // dropped, because the status page sits at the server root.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://"
                    + stream.getEncodedAuthority() + "/7.html").openConnection();
            // Stream servers answer other clients with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // The size check comes before each write, so the page stops growing once it holds
                // 16384 bytes or more, which caps it at 17407.
                for (int n; (n = in.read(buffer)) > 0 && page.size() < 16384; ) {
                    page.write(buffer, 0, n);
                }
                in.close();
                return StreamInfo.parse(page.toString("UTF-8").replaceAll("<[^>]*>", ""));
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return StreamInfo.none();
        }
    }
}
