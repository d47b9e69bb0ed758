/*
 * Reads system parameters from the aef_sysparam entity by key and caches the values in the
 * sysparam distributed cache module. get trims the key and returns the cached value when present;
 * otherwise it queries the entity and caches any value found. getBoolean and getInt add defaults
 * and parsing on top of get, while remove and put act on the cache only. The public string
 * constants are the parameter keys callers pass in.
 */
package kd.fi.aef.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;
import kd.fi.aef.cache.DistributeCache;

public class SysParamConfig {
    private static final DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.sysparam);

    private static final Log logger = LogFactory.getLog(SysParamConfig.class);

    private static final String ENTITYNAME = "aef_sysparam";

    private static final String KEY = "key";

    private static final String VALUE = "value";

    /**
     * 申请锁的最大有效时长
     */
    public static final String LOCKTIME = "locktime";
    /**
     * 单次分批取单据个数
     */
    public static final String BATCHNUM = "batchnum";
    /**
     * 异步任务的日志是否打印
     */
    public static final String ISPRINTLOG = "isprintlog";
    /**
     * 是否要自动拆分辅助账簿
     */
    public static final String ISSPLITBOOK = "issplitbook";
    /**
     * 日志保留的天数
     */
    public static final String LOGCLEARDAY = "logclearday";

    public static final String MULTARCHIVE = "multarchive";
    /**
     * 导出XBRL-增值税申报表，根据本参数判断是否是导出xbrl-增值税参数
     */
    public static final String EXPORTVAT = "exportvat";
    /**
     * 系统参数是否存在 增值税与财务资金档案对照关系（fi_invoicerelation）参数设置
     */
    public static final String HASINVOICEBILL = "hasinvoicebill";
    /**
     * 系统参数判断是否需要上传URL文件到协办机归档
     */
    public static final String ISCHECKXBRLURL = "ischeckxbrlurl";

    public static final String SUPPORT_FI_ARCHIVE_NEW = "support_fi_archive_new";
    /**
     * 协办机归档扩展类
     */
    public static final String EXT_HANDLEIMPL_PATH = "ext_handleimpl_path";
    /**
     * 是否需要将归档状态回写到单据,默认否
     */
    public static final String NEEDWRITEBACKSTATUS = "needwritebackstatus";

    public static final String GXERPARCHIVEKEY = "gxerparchivekey";

    public static final String GXWEBIPPORT = "gxwebipport";

    public static final String GXARCHIVEFILEPATH = "gxarchivefilepath";
    /**
     * 归档入口
     */
    public static final String ARCHIVEENTRY = "archiveentry";
    /**
     * 星瀚归档入口
     */
    public static final String ARCHIVETOXINGHAN = "archivetoxinghan";
    /**
     * 是否在出具审定报告/审计报告/完税证明时新增总账归档报文
     */
    public static final String SUPPORT_GL_RPT_GENERALLEDGER_NEW = "support_gl_rpt_generalledger_new";
    /**
     * 归档时根据配置的文件存储路径获取并校验文件是否上传成功
     */
    public static final String ARCHIVEBYFILEPATH = "archivebyfilepath";

    public static final String CONTROLPERIODSELECT = "controlperiodselect";
    /**
     * 归档时生成xbrl多线程的个数
     */
    public static final String ARCHIVETHREADSIZE = "archivethreadsize";

    public static final String IS_MERGE_RPT_ARCHIVE_CHECK_AUTH = "isMergeRptArchiveCheckAuth";

    public static String get(String key) {
        // Trimming makes " locktime " and "locktime" hit the same cache entry and row; a null key
        // throws here.
        key = key.trim();
        String value = cache.get(key);
        // A missing row is not cached, so every lookup of an absent parameter queries the entity
        // again and returns null.
        if (null == value) {
            DynamicObject obj = QueryServiceHelper.queryOne(ENTITYNAME, VALUE, new QFilter[]{new QFilter(KEY, "=", key)});
            if (null != obj) {
                value = obj.getString(VALUE);
                cache.put(key, value);
            }
        }

        return value;
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        // Only a missing value falls back to the default; any stored text other than "true",
        // ignoring case, parses to false.
        if (value == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value);
    }

    public static int getInt(String key, int defaultValue) {
        String value = get(key);
        // Non-numeric stored text makes Integer.parseInt throw NumberFormatException instead of
        // returning the default.
        if (value == null) {
            return defaultValue;
        }
        return Integer.parseInt(value);
    }

    /**
     * remove and put do not trim the key, so they line up with get only when given an already
     * trimmed key, and put changes the cached value without writing to aef_sysparam.
     */
    public static void remove(String key) {
        cache.remove(key);
    }

    public static void put(String key, String value) {
        cache.put(key, value);
    }
}
