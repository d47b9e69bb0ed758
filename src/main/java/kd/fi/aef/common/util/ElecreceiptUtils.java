/*
 * Gathers electronic receipt, invoice, tax declaration and archive write-back data for archiving.
 * It mostly calls other applications' services through DispatchServiceHelper and casts each
 * returned Object to the map or list shape it expects. Receipt lookups by bill type make one
 * remote call per type and group the results under that type. Write-back first reads
 * aef_archivewriteconfig into a map from bill entity to a "cloud-app-service" string, then splits
 * that string to address the remote writeBack call. No state is held between calls apart from the
 * logger.
 */
package kd.fi.aef.common.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.fi.aef.extpoint.IThirdInvoiceExtService;

import org.apache.commons.io.FilenameUtils;

public class ElecreceiptUtils {

    private static final Log logger = LogFactory.getLog(ElecreceiptUtils.class);

    /**
     * 获取回单详情URL
     * @param viewPageId 页面id
     * @param refBilltypeAndIds 回单关联单据类型和单据ID
     * @return 回单ID和url映射
     */
    public static Map<String,Map<Long, List<String>>> findReceiptUrlByIds(String viewPageId, Map<String, Set<Long>> refBilltypeAndIds) {
        // forEach visits each bill type once, so each type's entry holds exactly the map its
        // single remote call returned.
        Map<String,Map<Long, List<String>>> returnMap = new HashMap<>(16);
        refBilltypeAndIds.forEach((billtype, billIds) -> {
            Map<Long, List<String>> urlMap = invokeUrls(billtype, billIds, viewPageId);
            Map<Long, List<String>> tempMap = returnMap.computeIfAbsent(billtype, value -> new HashMap<>(16));
            tempMap.putAll(urlMap);
        });
        return returnMap;
    }

    /**
     * 根据url地址获取文件名称
     * @param url 回单附件url
     * @return 文件名
     */
    public static String getFileName(String url) {
        // FilenameUtils.getName keeps everything after the last slash or backslash, for example
        // "files/x/r1.pdf" gives "r1.pdf" and "a/b.pdf?t=1" gives "b.pdf?t=1".
        return FilenameUtils.getName(url);
    }

    /**
     * 获取回单
     * @param refBilltypeAndIds 回单关联单据类型和单据ID
     * @return 单据ID和回单ID映射
     */
    public static Map<String,Map<Long, Set<Long>>> findReceiptByIds(Map<String, Set<Long>> refBilltypeAndIds) {
        Map<String,Map<Long, Set<Long>>> returnMap = new HashMap<>(16);
        refBilltypeAndIds.forEach((billtype, billIds) -> {
            Map<Long, Set<Long>> idMap = invokeIds(billtype, billIds);
            Map<Long, Set<Long>> tempMap = returnMap.computeIfAbsent(billtype, value -> new HashMap<>(2));
            tempMap.putAll(idMap);
        });
        return returnMap;
    }

    /**
     * The freshly built map is replaced at once, so the result is whatever the "bei" viewreceipt
     * service returns, cast without checks.
     */
    private static Map<Long, Set<Long>> invokeIds(String billtype, Set<Long> billIds) {
        Map<Long, Set<Long>> returnMap = new HashMap<>(16);
        returnMap = (Map<Long, Set<Long>>) DispatchServiceHelper.invokeBizService("tmc","bei",
            "viewreceipt", "findReceiptIdByids", new Object[]{billtype, billIds});
        return returnMap;
    }

    /**
     * The same dispatch as invokeIds, with the view page id passed first.
     */
    private static Map<Long, List<String>> invokeUrls(String billtype, Set<Long> billIds, String viewPageId) {
        Map<Long, List<String>> returnMap = new HashMap<>(16);
        returnMap = (Map<Long, List<String>>) DispatchServiceHelper.invokeBizService("tmc","bei",
            "viewreceipt", "findReceiptUrlByIds", new Object[]{viewPageId, billtype, billIds});
        return returnMap;
    }


    /**
     * 查询电子回单信息
     *
     * @param keySet 电子回单id
     * @return 回单id和回单数据集映射
     */
    public static Map<Long, DynamicObject> findReceiptDataSet(Set<Long> keySet) {
        // Aliases rename the receipt columns, so callers must read the alias names, for example
        // recname is read as "payeename". Ids with no row are simply absent from the map.
        Map<Long, DynamicObject> returnMap = new HashMap<>(16);
        QFilter idFilter = new QFilter("id", "in", keySet);
        // 回单出票信息
        String fields = "id, recname payeename, recno payeeaccount, recbankname payeebank, accno paymentaccount,"
            + "accname paymentname, bankname paymentbank,bizdate tradedate, amount, remarks postscript, detailid tradeid,"
            + " currency.name currency, validcode, receiptno";
        DynamicObjectCollection dys = QueryServiceHelper.query("bei_elecreceipt", fields, new QFilter[]{idFilter}, null);
        for (DynamicObject object : dys) {
            returnMap.put(object.getLong("id"), object);
        }
        return returnMap;
    }



    /**
     * 电子回单发票查询
     *
     * @param billType       单据类型
     * @param billIds        单据id
     * @param invoicePlgins  AEF外部归档服务配置
     * @return key:单据ID value:单据发票信息
     */
    public static Map<Long, List<JSONObject>> findInvoiceJson(String billType, Set<Long> billIds,
                                                  Map<String, DynamicObject> invoicePlgins) {
        // invoicePlgins must hold an entry for billType, because its appid and servicename choose
        // the "fi" service that getBizBillTicketList is called on.
        Map<Long, List<JSONObject>> invoiceMap = new HashMap<>(16);

        DynamicObject dynamicObject = invoicePlgins.get(billType);

        invoiceMap = (Map<Long, List<JSONObject>>) DispatchServiceHelper.invokeBizService("fi", dynamicObject.getString("appid"),
            dynamicObject.getString("servicename"),
            "getBizBillTicketList", new Object[]{billType, billIds});

        LogUtil.printLog(logger, ResManager
            .loadKDString("findInvoiceJson 参数 {}, {}, 返回值:{}", "ElecreceiptUtils_0", "fi-aef-common"),
            billType, billIds, invoiceMap);
        return invoiceMap;

    }


    public static HashMap<Long, JSONArray> findExtInvoiceJson(List<Long> voucherIds){
        // callReplace returns one map per registered extension. These maps are merged with putAll,
        // so for the same voucher id a later extension's array replaces an earlier one's. A null
        // list gives an empty result.
        PluginProxy<IThirdInvoiceExtService> pluginProxy = PluginProxy.create(IThirdInvoiceExtService.class,
            "kd.sdk.fi.aef.extpoint.IThirdInvoiceExtService.getInvoice");
        List<HashMap<Long, JSONArray>> extInvoiceMapList = pluginProxy.callReplace((service) -> service.getInvoice(voucherIds));
        HashMap<Long, JSONArray> result = new HashMap<>(16);
        if(extInvoiceMapList != null){
            for(HashMap<Long, JSONArray> extInvoiceMap : extInvoiceMapList){
                result.putAll(extInvoiceMap);
            }
        }
        // "gl_voucher" is logged as a fixed label in place of a bill type parameter.
        LogUtil.printLog(logger, ResManager
            .loadKDString("findExtInvoiceJson 参数 {}, {}, 返回值:{}", "ElecreceiptUtils_1", "fi-aef-common"),
            "gl_voucher", voucherIds, result);
        return result;
    }

    /**
     * 电子回单查询
     *
     * @param billType       单据类型
     * @param billIds        单据id
     * @param receiptPlgins  AEF外部归档服务配置
     * @param pageId         回单归档页面id
     * @return key:单据ID value:单据回单信息
     */
    public static Map<Long, List<JSONObject>> findReceiptJson(String billType, Set<Long> billIds,
                                                  Map<String, DynamicObject> receiptPlgins, String pageId) {
        // receiptPlgins must hold billType. Bank statements send the bill type alone. Other types
        // pack the page id into the same argument, for example "X" and "P1" give "X_pageId=P1".
        Map<Long, List<JSONObject>> receiptMap = new HashMap<>(16);
        DynamicObject dynamicObject = receiptPlgins.get(billType);
        // 银行对账单电子回单查询，未传页面id
        if ("bei_elecstatement".equals(billType)) {
            receiptMap = (Map<Long, List<JSONObject>>) DispatchServiceHelper.invokeBizService("tmc", dynamicObject.getString("appid"),
                dynamicObject.getString("servicename"),
                "getBizBillTicketList", new Object[]{billType, billIds});

            LogUtil.printLog(logger, ResManager
                    .loadKDString("findReceiptJson 参数 {}, {}, 返回值:{}", "ElecreceiptUtils_2", "fi-aef-common"),
                billType, billIds, receiptMap);

        } else {
            receiptMap = (Map<Long, List<JSONObject>>) DispatchServiceHelper.invokeBizService("tmc", dynamicObject.getString("appid"),
                dynamicObject.getString("servicename"),
                "getBizBillTicketList", new Object[]{billType + "_pageId=" + pageId, billIds});
            LogUtil.printLog(logger, ResManager
                    .loadKDString("findReceiptJson 参数 {}, {}, 返回值:{}", "ElecreceiptUtils_2", "fi-aef-common"),
                billType + "_pageId=" + pageId, billIds, receiptMap);
        }
        return receiptMap;
    }

    /**
     * 电子回单查询
     *
     * @param billType       单据类型
     * @param billIds        单据id
     * @param pageId         回单归档页面id
     * @return key:单据ID value:单据回单信息
     */
    public static Map<Long, List<JSONObject>> findReceiptJson(String billType, Set<Long> billIds,String pageId) {
        // Always dispatches to the fixed "bei" ElecBillArchive service and always packs the page
        // id into the bill type argument.
        Map<Long, List<JSONObject>> receiptMap = new HashMap<>(16);
        receiptMap = (Map<Long, List<JSONObject>>) DispatchServiceHelper.invokeBizService("tmc", "bei",
            "ElecBillArchive","getBizBillTicketList", new Object[]{billType + "_pageId=" + pageId, billIds});

        LogUtil.printLog(logger, ResManager
                .loadKDString("findReceiptJson 参数 {}, {}, 返回值:{}", "ElecreceiptUtils_2", "fi-aef-common"),
            billType + "_pageId=" + pageId, billIds, receiptMap);


        return receiptMap;
    }




    /**
     * 调用申报查询所有申报文件
     * @param orgId 纳税主体ID
     * @param startDate 归档起始日期
     * @param endDate 归档结束日期
     * @param templateType 申报模板类型
     * @param nsrxxFilter 纳税人单位
     * @return 申报文件列表
     */
    public static List<Map<String, Object>> findTaxcDeclareTempFile(Long orgId, String startDate, String endDate,String templateType, String nsrxxFilter) {
        List<Map<String, Object>> resultList;
        // The service answers with a JSON string. An empty or null answer gives an immutable empty
        // list; otherwise the string is deserialized into a list of maps. The raw string is what
        // gets logged.
        String result = (String) DispatchServiceHelper.invokeBizService("taxc",
            "bdtaxr", "ArchiveService", "createDeclareTempFile",
            new Object[]{orgId, startDate, endDate, templateType, nsrxxFilter});
        if (StringUtils.isNotEmpty(result)) {
            resultList = (List<Map<String, Object>>) SerializationUtils.fromJsonStringToList(result, Map.class);
        } else {
            resultList = Collections.emptyList();
        }
        LogUtil.printLog(logger,
            ResManager.loadKDString("findTaxcDeclareTempFile 参数orgId:{},startDate:{},endDate:{},templateType:{},nsrxxFilter:{} 返回值:{}",
                "ElecreceiptUtils_3", "fi-aef-common"),
            orgId, startDate, endDate, templateType, nsrxxFilter, result);
        return resultList;
    }


    /**
     * 归档成功调用反写接口
     *
     * @param archiveType 归档类型
     * @param billType 基础单据类型
     * @param needArchiveIds 需要进行归档的单据id
     */
    public static void callBillWriteBack(String archiveType, String billType, Set<Long> needArchiveIds){
        // Bill types without a configured plugin are skipped silently. Otherwise the stored triple
        // is split into cloud, app and service for the dispatch.
        Map<String, String> plugins = getWriteBackPlugins();
        String plugin = plugins.get(billType);
        if (StringUtils.isNotEmpty(plugin)){
            String[] arrs = plugin.split("-");
            try {
                String result = (String) DispatchServiceHelper.invokeBizService(arrs[0], arrs[1],
                        arrs[2], "writeBack", new Object[]{archiveType, billType, needArchiveIds});
                LogUtil.printLog(logger,
                        ResManager.loadKDString("callBillWriteBack 参数archiveType:{},billType:{},needArchiveIds:{},返回值:{}", "ElecreceiptUtils_4", "fi-aef-common"),
                        archiveType, billType, needArchiveIds, result);
                // A reply "code" other than "0000" is only logged. KDException is logged and
                // swallowed too, so the caller never learns of a failed write-back.
                Map<String, Object> map = SerializationUtils.fromJsonString(result, Map.class);
                if (!map.get("code").equals("0000")){
                    logger.error(ResManager.loadKDString("callBillWriteBack 反写失败archiveType:{},billType:{},needArchiveIds:{},返回值:{}", "ElecreceiptUtils_5", "fi-aef-common"),
                            archiveType, billType, needArchiveIds, result);
                }
            } catch (KDException e) {
                logger.error(ResManager.loadKDString("callBillWriteBack 反写异常archiveType:{},billType:{},needArchiveIds:{}, {}", "ElecreceiptUtils_6", "fi-aef-common"),
                        archiveType, billType, needArchiveIds, e);
            }
        }
    }

    /**
     * 获取归档平台的归档反写接口插件
     */
    private static Map<String, String> getWriteBackPlugins(){
        // Keys are billentity.id, and values join couldid, appid and plugin with "-", for example
        // "c", "a" and "S" give "c-a-S". Rows lacking a plugin or a bill key are skipped, and a
        // later row with the same key overwrites an earlier one.
        Map<String, String> plugins = new HashMap<>(16);
        DynamicObjectCollection objects = QueryServiceHelper.query("aef_archivewriteconfig",
                "billentity.id,writebackplugin,couldid,appid",
                null);
        for (DynamicObject obj : objects){
            String plugin = obj.getString("writebackplugin");
            String couldid = obj.getString("couldid");
            String appid = obj.getString("appid");
            if (StringUtils.isNotEmpty(plugin)){
                String billKey = obj.getString("billentity.id");
                if(StringUtils.isNotEmpty(billKey)){
                    plugins.put(billKey, couldid + "-" + appid + "-" + plugin);
                }
            }
        }
        return plugins;
    }

}
