/*
 * Stand-in for the host platform (kd.bos): a file service backed by a local folder (system property
 * "aef.fileservice.root", default java.io.tmpdir/aef-host/files). upload returns the item's path,
 * which download and delete accept again.
 */
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class FileService {
    private final FileServiceExt ext = new FileServiceExt();

    private static File file(String path) {
        String root = System.getProperty("aef.fileservice.root",
                new File(System.getProperty("java.io.tmpdir"), "aef-host/files").getPath());
        return new File(root, path);
    }

    private static KDException error(IOException e, String path) {
        return new KDException(e, new ErrorCode("FILESERVICE_ERROR", "file service failed on " + path));
    }

    public String upload(FileItem item) {
        String path = item.getPath().startsWith("/") ? item.getPath() : "/" + item.getPath();
        File target = file(path);
        try (InputStream in = item.getInputStream()) {
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw error(e, path);
        }
        return path;
    }

    public void download(String path, OutputStream out, String userAgent) {
        String real = ext.getRealPath(path);
        try {
            Files.copy(file(real).toPath(), out);
        } catch (IOException e) {
            throw error(e, real);
        }
    }

    public void delete(String path) {
        String real = ext.getRealPath(path);
        try {
            Files.deleteIfExists(file(real).toPath());
        } catch (IOException e) {
            throw error(e, real);
        }
    }

    public FileServiceExt getFileServiceExt() {
        return ext;
    }
}
