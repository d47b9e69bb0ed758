/*
 * Exercises MutexRequireUtil's locks, keyed by bill type and id, and the lock age after which they
 * expire. SysParamConfig reads that age from the aef_sysparam row unless put has overridden it.
 * Each test starts from a store holding a locktime of 30 with no override, and ends by releasing
 * ids 1 and 2.
 */
package kd.fi.aef.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.orm.EntityStore;

public class MutexRequireUtilTest {

    private final Set<Long> ids = new HashSet<>(Arrays.asList(1L, 2L));

    @Before
    public void setUp() {
        RequestContext.set("tenant", "account", 1L, "admin");
        EntityStore.clear();
        EntityStore.load("{\"data\": {\"aef_sysparam\": [{\"id\": 1, \"key\": \"locktime\", \"value\": \"30\"}]}}");
        // Drops any override a test left behind, so getInt falls back to the stored "30".
        SysParamConfig.remove(SysParamConfig.LOCKTIME);
    }

    @After
    public void tearDown() {
        SysParamConfig.remove(SysParamConfig.LOCKTIME);
        MutexRequireUtil.batchRelease("gl_voucher", ids);
    }

    @Test
    public void aFreshLockHeldByAnotherRunIsRefused() {
        assertEquals(ids, MutexRequireUtil.requireMutex("gl_voucher", ids));
        // Id 2 is still held from the first call, so only 3 is granted. It is released here
        // because tearDown frees only 1 and 2.
        assertTrue(MutexRequireUtil.requireMutex("gl_voucher", new HashSet<>(Arrays.asList(2L, 3L))).equals(new HashSet<>(Arrays.asList(3L))));
        MutexRequireUtil.batchRelease("gl_voucher", new HashSet<>(Arrays.asList(3L)));
    }

    @Test
    public void aLockOlderThanTheLocktimeIsReleasedAndTakenAgain() throws Exception {
        assertEquals(ids, MutexRequireUtil.requireMutex("gl_voucher", ids));
        SysParamConfig.put(SysParamConfig.LOCKTIME, "0");
        // With a locktime of 0, the held locks are already older than allowed after these few
        // milliseconds, so every id is granted again.
        Thread.sleep(5);
        assertEquals(ids, MutexRequireUtil.requireMutex("gl_voucher", ids));
    }

    @Test
    public void putAndRemoveChangeWhatSysParamConfigReturns() {
        assertEquals(30, SysParamConfig.getInt(SysParamConfig.LOCKTIME, 1));
        SysParamConfig.put(SysParamConfig.LOCKTIME, "5");
        assertEquals(5, SysParamConfig.getInt(SysParamConfig.LOCKTIME, 1));
        SysParamConfig.remove(SysParamConfig.LOCKTIME);
        assertEquals(30, SysParamConfig.getInt(SysParamConfig.LOCKTIME, 1));
    }
}
