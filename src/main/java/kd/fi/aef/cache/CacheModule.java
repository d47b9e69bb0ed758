package kd.fi.aef.cache;

/**
 * Cache regions of the archive app.
 */
public enum CacheModule {
    /**
     * Each constant is a separate region, so the same key under archive and sysparam holds two
     * separate values.
     */
    archive, sysparam
}
