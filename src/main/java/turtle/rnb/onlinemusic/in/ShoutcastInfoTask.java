package turtle.rnb.onlinemusic.in;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream on its server: execute(streamUrl) reads the status page /7.html on the
 * same host and port, a comma-separated line CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,
 * MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE (the song title may hold commas), usually
 * wrapped in an html body.
 */
final class ShoutcastInfoTask extends InfoTask<String> {

    /** Code passed to onStatus when the server could not be reached or read. */
    static final int IO_FAILED = -1;
    /** Code passed to onStatus when the server answered with no usable status line. */
    static final int BAD_RESPONSE = -3;

    interface Callback {
        /** The stream's status, or AudioResult.none() when the lookup failed. */
        void onResult(AudioResult result);

        /** Called before onResult when the lookup of url failed, with IO_FAILED or BAD_RESPONSE. */
        default void onStatus(String url, int code) {
        }
    }

    private final Callback callback;
    private String url;
    private int failure;

    ShoutcastInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected AudioResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            // SHOUTcast servers send the status page only to browsers; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    failure = BAD_RESPONSE;
                    return AudioResult.none();
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            failure = IO_FAILED;
            return AudioResult.none();
        }
        AudioResult result = parse(page);
        if (result == null) {
            failure = BAD_RESPONSE;
            return AudioResult.none();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (failure != 0) {
            callback.onStatus(url, failure);
        }
        callback.onResult((AudioResult) result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The status line's fields, from inside <body>...</body> when the page has one; null when unparsable. */
    private static AudioResult parse(String page) {
        String line = page;
        String lower = page.toLowerCase();
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        if (start >= 0 && end > start) {
            line = page.substring(start + "<body>".length(), end);
        }
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Fields 0-5: current listeners, status, peak, max, unique listeners, bitrate.
        return new AudioResult(fields[6].trim(), numbers[1], numbers[0], numbers[4], numbers[2], numbers[3], numbers[5]);
    }
}
