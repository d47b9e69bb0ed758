/*
 * Bean for one file's name, MD5, extension and byte size, built empty, from a name alone, or
 * complete; fields not passed stay null.
 */
package kd.fi.aef.entity;

/**
 * Descriptor of an uploaded file: name, MD5, extension and size in bytes.
 */
public class FileDesc {
    private String name;
    private String md5;
    private String ext;
    /**
     * An Integer, so an unset size is null rather than 0, and sizes above Integer.MAX_VALUE bytes
     * cannot be held.
     */
    private Integer filesize;

    public FileDesc() {
    }

    public FileDesc(String name) {
        this.name = name;
    }

    public FileDesc(String name, String md5, String ext, Integer filesize) {
        this.name = name;
        this.md5 = md5;
        this.ext = ext;
        this.filesize = filesize;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public Integer getFilesize() {
        return filesize;
    }

    public void setFilesize(Integer filesize) {
        this.filesize = filesize;
    }
}
