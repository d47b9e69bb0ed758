/* Stand-in for the host platform (kd.bos): a plain HTTP POST. */
package kd.bos.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class HttpUtils {
    /** Posts body (UTF-8) with the headers and returns the reply text, also for error statuses; the flag is not used. */
    public static String post(String url, Map<String, String> headers, String body, boolean flag) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setConnectTimeout(10000);
            con.setReadTimeout(60000);
            if (headers != null) {
                headers.forEach(con::setRequestProperty);
            }
            try (OutputStream out = con.getOutputStream()) {
                out.write(body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
            if (in == null) {
                return "";
            }
            try (InputStream is = in) {
                return IOUtils.toString(is, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new RuntimeException("HTTP POST to " + url + " failed: " + e.getMessage(), e);
        }
    }
}
