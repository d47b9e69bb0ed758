package kd.fi.aef.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DistributeCacheTest {

    @Test
    public void putGetRemovePerModule() {
        DistributeCache archive = CacheHelper.getDistributeCache(CacheModule.archive);
        assertSame(archive, CacheHelper.getDistributeCache(CacheModule.archive));
        archive.put("page1hasarchievecount", "3");
        assertEquals("3", CacheHelper.getDistributeCache(CacheModule.archive).get("page1hasarchievecount"));
        assertNull(CacheHelper.getDistributeCache(CacheModule.sysparam).get("page1hasarchievecount"));
        archive.put("page1hasarchievecount", null);
        assertNull(archive.get("page1hasarchievecount"));
        archive.put("k", "v");
        archive.remove("k");
        assertNull(archive.get("k"));
    }
}
