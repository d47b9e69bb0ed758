package kd.fi.aef.entity;

/**
 * A named file content sent to the image system.
 */
public class FileInfo {
    private final String fileName;
    private final byte[] data;

    public FileInfo(String fileName, byte[] data) {
        this.fileName = fileName;
        // The array is kept by reference, not copied, so changes made through getData are shared.
        this.data = data;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getData() {
        return data;
    }
}
