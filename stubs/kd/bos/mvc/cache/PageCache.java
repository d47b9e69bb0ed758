package kd.bos.mvc.cache;
/* Stand-in for the host platform (kd.bos): key/value cache of one page (pageId). */

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final String pageId;
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }
}
