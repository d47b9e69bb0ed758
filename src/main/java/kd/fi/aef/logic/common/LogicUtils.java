/*
 * Static helpers for the archive logic. They resolve a document-server handler for an upload way,
 * look up print scheme ids, and query the filing, bill-image and attachment tables, grouping the
 * rows into maps keyed by bill id. The handler lookup tries the bare upload way first and falls
 * back to the account id joined with the upload way. When the way is "4", it first registers a
 * plugin under that combined key. getImgConfig takes the map built by getImageNumberMap and wraps
 * it together with the image-system settings. Each query opens its own DataSet and closes it
 * through try-with-resources, so no state is shared between calls.
 */
package kd.fi.aef.logic.common;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.output.IDocumentServerHandler;
import kd.fi.aef.logic.proxy.DocumentServerProxy;

public class LogicUtils {

    /**
     * 通过代理类获取第三方文档处理器
     * 
     * @param key 处理器标识
     * @throws Exception
     */
    private static IDocumentServerHandler getDocumentServer(String key) throws Exception {
        // Delegates to the proxy. A null return means no handler exists under the key, and the
        // caller below treats that as a miss rather than an error.
        return DocumentServerProxy.getDocumentServer(key);
    }

    /**
     * 根据上传方式获取第三方文档处理类，先按上传方式查询，如果为空，再按租户账套加上传方式查询
     * 
     * @param uploadWay 外部影像系统上传方式
     * @throws Exception
     */
    public static IDocumentServerHandler getDocumentServerByUploadWay(String uploadWay) throws Exception {
        // uploadWay为4需要进行动态注册
        if ("4".equals(uploadWay)) {
            // The plugin is registered under the account id concatenated with the upload way. For
            // example, account "100" and way "4" give the key "1004", which is the same key the
            // fallback lookup below builds, so the fallback finds this plugin.
            DocumentServerProxy.registerThirdPlugin(RequestContext.get().getAccountId() + uploadWay,
                    SysParamConfig.get("ext_handleimpl_path"));
        }
        // Lookup order matters: a handler under the plain way wins over the account-specific one,
        // and the business exception is thrown only when both lookups return null.
        IDocumentServerHandler documentServerHandler = getDocumentServer(uploadWay);
        if (documentServerHandler == null) {
            documentServerHandler = getDocumentServer(RequestContext.get().getAccountId() + uploadWay);
            if (documentServerHandler == null) {
                throw new KDBizException(
                        ResManager.loadKDString("第三方文档处理器获取失败。", "LogicUtils_0", "fi-aef-common",
                                new Object[0]));
            }
        }

        return documentServerHandler;
    }

    /**
     * 查询打印方案Id
     * 
     * @param printSample 打印方案编码
     * @param printType 打印类型，1为表单
     */
    public static String queryPrintId(String printSample, int printType) {
        // Type 1 resolves the number through form metadata and returns that result as is. Every
        // other type reads bos_print_meta by number and returns an empty string when no row
        // matches.
        if (printType == 1) {
            return MetadataDao.getIdByNumber(printSample, MetaCategory.Form);
        } else {
            DynamicObject query = QueryServiceHelper.queryOne("bos_print_meta", "number, id",
                    new QFilter("number", "=", printSample).toArray());
            if (null != query) {
                return query.get("id").toString();
            }
        }
        return "";
    }

    /**
     * 查询单据是否已归档
     * 
     * @param billType 单据类型
     * @param ids 单据ID集合
     * @return 已归档的ID集合
     */
    public static Set<?> getFilingIds(String billType, Set<?> ids) {
        List<QFilter> qfilters = new ArrayList<QFilter>(3);
        qfilters.add(new QFilter("billtype", "=", billType));
        qfilters.add(new QFilter("billid", "in", ids));
        // Only gl_filingdata rows with filingstatus "1" count, so the result is the subset of the
        // given ids that have such a row.
        qfilters.add(new QFilter("filingstatus", "=", "1"));
        String algoKey = "kd.fi.aef.common.util.SingleArchiveUtil.getFilingIds";
        Set<Long> idSet = new HashSet<>();
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "gl_filingdata", "billid",
                qfilters.toArray(new QFilter[0]), null)) {
            for (Row row : dataSet) {
                // billid is read as a long, so the returned set holds Long elements whatever the
                // element type of ids was.
                idSet.add(row.getLong("billid"));
            }
        }
        return idSet;
    }

    /**
     * 获取单据和影像的映射
     * 
     * @param billType 单据类型
     * @param ids 单据ID集合
     * @return 单据和影像的映射
     */
    public static Map<String, Map<Object, List<String>>> getImageNumberMap(String billType, Set<Object> ids) {
        Map<String, Map<Object, List<String>>> map = new HashMap<>(16);
        List<QFilter> qfilters = new ArrayList<QFilter>(16);
        qfilters.add(new QFilter("billtype", "=", billType));
        // Ids are converted with String.valueOf, so the in filter always receives strings,
        // whatever the caller's element type.
        qfilters.add(new QFilter("billid", "in",
                ids.parallelStream().map(x -> String.valueOf(x)).collect(Collectors.toSet())));
        String algoKey = "kd.fi.aef.common.util.SingleArchiveUtil.getImageNumberMap";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "task_billimagemap",
                "billid,billtype,imagenumber", qfilters.toArray(new QFilter[0]), "billid")) {
            for (Row row : dataSet) {
                // Rows are grouped first by the billtype column and then by billid as a Long. Each
                // row appends one image number, so a bill with three rows gets a list of three
                // numbers, in the order the DataSet returns them sorted by billid.
                Long id = row.getLong("billid");
                String billtype = row.getString("billtype");
                Map<Object, List<String>> imageNumberMap =
                        map.computeIfAbsent(billtype, value -> new HashMap<>());
                List<String> imageNumbers = imageNumberMap.computeIfAbsent(id, value -> new ArrayList<>());
                imageNumbers.add(row.getString("imagenumber"));
            }
        }
        return map;
    }

    /**
     * 获取单据和附件的映射关系
     * 
     * @param billType 单据类型
     * @param ids 单据ID集合
     */
    public static Map<Long, List<Attach>> getIdAndAttacheFiles(String billType, Set<?> ids, String attachtabJson) {
        Map<Long, List<Attach>> map = new HashMap<>();
        List<QFilter> qfilters = new ArrayList<QFilter>();
        // Only the keys of the JSON map are used, as the allowed attachment panels, and the values
        // are ignored. A blank string adds no panel filter at all.
        if (StringUtils.isNotBlank(attachtabJson)) {
            Map<String, String> attachtabmap = (Map<String, String>) SerializationUtils.fromJsonString(attachtabJson,
                    Map.class);
            qfilters.add(new QFilter("fattachmentpanel", "in", attachtabmap.keySet()));
        }
        qfilters.add(new QFilter("fbilltype", "=", billType));
        qfilters.add(new QFilter("finterid", "in",
                ids.parallelStream().map(x -> String.valueOf(x)).collect(Collectors.toSet())));
        String algoKey = "kd.fi.aef.common.util.SingleArchiveUtil.getIdAndAttaches";
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_attachment",
                "fextname,fbilltype,ffileid,finterid,fattachmentname", qfilters.toArray(new QFilter[0]), "finterid")) {
            for (Row row : dataSet) {
                // Each row becomes one Attach. The file id goes into url, and the bill type comes
                // from the argument rather than the row. The map key is finterid as a Long, while
                // billId keeps its string form.
                Long id = row.getLong("finterid");
                Attach attach = new Attach();
                attach.setBillId(row.getString("finterid"));
                attach.setBillType(billType);
                attach.setExtName(row.getString("fextname"));
                attach.setFileName(row.getString("fattachmentname"));
                attach.setUrl(row.getString("ffileid"));
                map.computeIfAbsent(id, value -> new ArrayList<>()).add(attach);
            }
        }
        return map;
    }

    /**
     * 将字节数组转为Base64字符串
     * 
     * @param bytes 字节数组
     */
    public static String toBase64(byte[] bytes) {
        // Null and zero-length arrays both return an empty string, so callers never receive null.
        return (null == bytes || bytes.length <= 0) ? "" : Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * 查询单据名称
     * 
     * @param billType 单据类型
     */
    public static String getBillName(String billType) {
        String billName = "";
        // aef_rpt gets a fixed localized name. Every other type takes its display name from the
        // entity metadata cache.
        if ("aef_rpt".equals(billType)) {
            billName = ResManager.loadKDString("合并报表", "LogicUtils_1", "fi-aef-common", new Object[0]);
        } else {
            billName = EntityMetadataCache.getDataEntityType(billType).getDisplayName().toString();
        }
        return billName;
    }

    /**
     * 获取第三方文档或影像系统请求标志
     * 
     * @param isReverse 第三方文档或影像系统请求标志
     * @return 正向:addnew,反向:delete
     */
    public static String getFlag(String isReverse) {
        // Only "2" maps to delete; null, empty or any other value gives addnew.
        return "2".equals(isReverse) ? "delete" : "addnew";
    }

    /**
     * Builds the settings map for the image side. enable is set to "A" when either invoice-cloud
     * config table has a row with a non-empty client_id. The number map and the system type, ip
     * and port are added only when a bas_imageconfig record numbered FPY exists. With neither
     * condition met, an empty map is returned.
     */
    public static Map<String, Object> getImgConfig(Map<String, Map<Object, List<String>>> imageNumberMap) {
        Map<String, Object> imageMap = new HashMap<String, Object>();
        // 查询编码为FPY的影像系统配置
        QFilter imageFilter = new QFilter("number", "=", "FPY");
        // The record can be absent, and the null check further down handles that by leaving out
        // all image keys.
        DynamicObject imagedyo = BusinessDataServiceHelper.loadSingleFromCache("bas_imageconfig",
                "number,imagesystermip,imageport,enable", new QFilter[] {imageFilter});
        // 发票云配置中存在client_id时设置enable标识
        QFilter invoiceCloudFilter = new QFilter("client_id", "!=", "");
        // The two exists checks do not depend on the image config, so enable can be present even
        // when the map carries no image-system keys.
        if (QueryServiceHelper.exists("er_bd_kdinvoicecloudcfg", invoiceCloudFilter.toArray())
                || QueryServiceHelper.exists("er_bd_kdinvoicecloudcfgct", invoiceCloudFilter.toArray())) {
            imageMap.put("enable", "A");
        }
        if (imagedyo != null) {
            imageMap.put("numbermap", imageNumberMap);
            imageMap.put("imagesystype", imagedyo.getString("number"));
            imageMap.put("imagesysip", imagedyo.getString("imagesystermip"));
            imageMap.put("imagesysport", imagedyo.getString("imageport"));
        }
        return imageMap;
    }
}
