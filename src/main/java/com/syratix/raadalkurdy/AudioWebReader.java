/*
 * Fetches the server's status page that sits beside a stream URL and turns its comma-separated
 * body into a TrackMetadata. doInBackground builds the page URL from the stream's protocol, host
 * and port, reads the whole reply through readAll and passes the text to parse. Any IOException
 * along the way yields TrackMetadata.empty(). parse is static and needs only the text, so it works
 * without a connection.
 */
package com.syratix.raadalkurdy;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's Shoutcast v1 status page (http://host:port/7.html), whose body is
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * Hands TrackMetadata.empty() when the page could not be read.
 */
public class AudioWebReader extends TrackInfoTask<String> {

    public AudioWebReader(Callback callback)
    {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls)
    {
        HttpURLConnection connection = null;
        try
        {
            URL streamUrl = new URL(urls[0]);
            // Only the protocol, host and port of the stream URL are kept, and its path and query
            // are replaced by "/7.html". A URL without an explicit port gives -1, which this
            // constructor takes as the protocol's default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection)statusUrl.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Shoutcast v1 answers with the audio stream instead of the page unless the client
            // names itself a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // ISO-8859-1 maps every byte to one char, so no byte sequence in the reply makes
            // decoding fail.
            return parse(readAll(new InputStreamReader(connection.getInputStream(), "ISO-8859-1")));
        }
        catch (IOException e)
        {
            return TrackMetadata.empty();
        }
        finally
        {
            // connection is still null when the URL is malformed (MalformedURLException is an
            // IOException), and this guard keeps finally from throwing.
            if (connection != null)
                connection.disconnect();
        }
    }

    private static String readAll(Reader reader) throws IOException
    {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        int count;
        while ((count = reader.read(buffer)) != -1)
            text.append(buffer, 0, count);
        reader.close();
        return text.toString();
    }

    static TrackMetadata parse(String html)
    {
        // The tags are found on a lowered copy so that "<BODY>" also matches, but the fields are
        // cut from the original text so the title keeps its case.
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // A missing "</body>" gives -1, which is below start, so this one test covers a missing
        // tag and tags in the wrong order.
        if ((start < 0) || (end < start))
            return TrackMetadata.empty();
        // The song title may itself hold commas, so it takes the rest.
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        // For example, "5,1,9,100,4,128,Artist - Song, Live" gives seven fields with "Artist -
        // Song, Live" as the last. A body with fewer than six commas gives fewer fields.
        if (fields.length < 7)
            return TrackMetadata.empty();
        try
        {
            TrackMetadata metadata = new TrackMetadata();
            // If any of the first six fields is not an integer, the whole result is empty rather
            // than partly filled.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        }
        catch (NumberFormatException e)
        {
            return TrackMetadata.empty();
        }
    }
}
