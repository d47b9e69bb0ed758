package kd.bos.form;
/* Stand-in for the host platform (kd.bos): the per-page cache. */

public interface IPageCache {
    void put(String key, String value);
}
