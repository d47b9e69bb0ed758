/* Stand-in for the host platform (kd.bos): turns a file service download URL back into its stored path. */
package kd.bos.fileservice;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileServiceExt {
    private static final Pattern PATH = Pattern.compile("[?&]path=([^&]*)");

    /** "http://host/...?path=/a/b.pdf" gives "/a/b.pdf"; a plain path is returned as it is. */
    public String getRealPath(String url) {
        Matcher m = PATH.matcher(url);
        try {
            return m.find() ? URLDecoder.decode(m.group(1), "UTF-8") : url;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
