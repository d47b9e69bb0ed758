package kd.fi.aef.logic.common;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP client of the GX archive system: each upload opens its own connection.
 */
public class GXFTPUtil {
    private final String host;
    private final int port;
    private final String username;
    private final String password;

    public GXFTPUtil(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    /**
     * Stores the stream as remoteDir/fileName (binary, passive mode), creating missing directories
     * on the way; false when the server refuses the login or the file.
     */
    public boolean uploadString(String remoteDir, InputStream in, String fileName) throws Exception {
        FTPClient ftp = new FTPClient();
        // Set before connect so that the directory and file names go over the control connection
        // as UTF-8.
        ftp.setControlEncoding("UTF-8");
        try {
            ftp.connect(host, port);
            // A refused connect reply or a failed login returns false; the finally block still
            // disconnects.
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(username, password)) {
                return false;
            }
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            if (remoteDir != null) {
                if (remoteDir.startsWith("/")) {
                    // An absolute path starts from the root; a relative one starts from the login
                    // directory.
                    ftp.changeWorkingDirectory("/");
                }
                // Splits on runs of / or \, so the empty parts that leading or doubled separators
                // leave are skipped below.
                for (String dir : remoteDir.split("[/\\\\]+")) {
                    // Each part is entered, or else created and then entered; when both fail,
                    // false is returned before any file is stored.
                    if (!dir.isEmpty() && !ftp.changeWorkingDirectory(dir) && !(ftp.makeDirectory(dir) && ftp.changeWorkingDirectory(dir))) {
                        return false;
                    }
                }
            }
            boolean stored = ftp.storeFile(fileName, in);
            ftp.logout();
            return stored;
        } finally {
            // Runs on every path, including an early false or an exception, so no connection is
            // left open.
            if (ftp.isConnected()) {
                try {
                    ftp.disconnect();
                } catch (IOException ignored) {
                    // the upload result stands
                }
            }
        }
    }
}
