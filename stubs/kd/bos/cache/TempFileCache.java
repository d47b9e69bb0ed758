/* Stand-in for the host platform (kd.bos): temporary files kept in a local folder, addressed by download URLs. */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.url.UrlService;

public class TempFileCache {
    // The URL carries "configKey=" so FileUtils.downLoadAnyUrl routes it back here.
    private static final String PATH = "tempfile/download.do?configKey=aef-host&id=";
    private static final Pattern ID = Pattern.compile("[?&]id=([\\w-]+)");

    private final File dir = new File(System.getProperty("java.io.tmpdir"), "aef-host/tempfile");

    /** Saves the stream and returns its URL; the timeout (seconds) is not enforced, files stay until deleted. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        String id = "tempfile-" + UUID.randomUUID();
        try {
            Files.createDirectories(dir.toPath());
            Files.copy(in, new File(dir, id).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("TEMPFILE_ERROR", "cannot save " + name));
        }
        return UrlService.getDomainContextUrl() + "/" + PATH + id;
    }

    public String saveAsUrl(String name, byte[] data, int timeout) {
        return saveAsUrl(name, new ByteArrayInputStream(data), timeout);
    }

    public InputStream getInputStream(String url) {
        Matcher m = ID.matcher(url);
        try {
            if (!m.find()) {
                throw new IOException("not a temp file url: " + url);
            }
            return Files.newInputStream(new File(dir, m.group(1)).toPath());
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("TEMPFILE_ERROR", "cannot read " + url));
        }
    }
}
