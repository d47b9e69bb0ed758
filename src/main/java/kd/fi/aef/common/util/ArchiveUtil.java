/*
 * Builds the data used for archiving. It reads the archive configuration: bill types flagged for
 * invoices or receipts, the server settings, and the field mappings for each bill type. It then
 * turns general-ledger vouchers and their linked bills into JSON maps, entry lists and BillInfo
 * objects. Voucher-to-bill link maps are first filtered and regrouped by bill type, and getBillNos
 * and getLinkUpBillInfos then query each bill type once with an id "in" filter. getSelectFields,
 * getFieldName, getXmlfileds and getFieldValue all read the same enabled aef_fieldmapping record,
 * so the aliases built into the select list and the aliases read back from rows must agree. All
 * methods are static and keep no state between calls.
 */
package kd.fi.aef.common.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.aef.entity.BillInfo;
import kd.fi.aef.helper.QueryFinanceBillHelper;

/**
 * 归档帮助类
 *
 */
public class ArchiveUtil {
    /**
     * Entity holding the field mappings for each bill type; every method here that reads it
     * filters on billtype and enable = "1" and takes a single record through the cache.
     */
    public static final String AEF_FIELDMAPPING = "aef_fieldmapping";

    /**
     * Fixed list of bill type numbers; Arrays.asList makes it fixed-size, so add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> INVOICELIST = Arrays.asList("er_tripreimbursebill", "er_dailyreimbursebill", "ap_finapbill", "er_publicreimbursebill", "ap_invoice");

    /**
     * Codes of the fieldtype column of mapping entries; getField and getFieldValue switch on them,
     * and getFieldValue reads TEXT and AMOUNT the same way.
     */
    public static final String TEXT = "1", AMOUNT = "2", BASEDATA = "3", BOOL = "4", DATETIME = "5";

    /**
     * Codes of the displayprop column, used only for BASEDATA fields in getField; NAME has no case
     * of its own and gets the default .name column.
     */
    public static final String NUMBER = "1", NAME = "2", NUMBERANDNAME = "3";

    /**
     * 设置默认的抬头json
     * @param json
     * @param period
     */
    public static void setDefaultJson(JSONObject json,String period) {
        // Each key below is written only when absent, so values already in json win: a json that
        // already holds TaxPeriodOfInvoiceDeduction keeps it, while an empty json gets the period
        // argument there and the fixed "true", "false" or "" texts in the other keys.
        if(!json.containsKey("WhetherInvoiceHasBeenDeducted"))
            json.put("WhetherInvoiceHasBeenDeducted", "true");
        if(!json.containsKey("TaxPeriodOfInvoiceDeduction"))
            json.put("TaxPeriodOfInvoiceDeduction", period);
        if(!json.containsKey("WhetherInvoiceUsageHasBeenConfirmed"))
            json.put("WhetherInvoiceUsageHasBeenConfirmed", "false");
        if(!json.containsKey("WhetherEinvoiceUsageHasBeenConfirmed"))
            json.put("WhetherEinvoiceUsageHasBeenConfirmed", "false");
        if(!json.containsKey("UsageConfirmation"))
            json.put("UsageConfirmation", "");
        if(!json.containsKey("PeriodOfUsageConfirmation"))
            json.put("PeriodOfUsageConfirmation", "");
        if(!json.containsKey("WhetherInputVatHasBeenTransferredOut"))
            json.put("WhetherInputVatHasBeenTransferredOut", "false");
        // From here values are written unconditionally: TotalTaxAm always mirrors TotalTaxAmount
        // (null when that key is missing), and the three booked flags are forced to "true" even if
        // the caller set them.
        json.put("TotalTaxAm",json.get("TotalTaxAmount"));
        json.put("WhetherEinvoiceHasBeenBooked", "true");
        json.put("WhetherInvoiceHasBeenBooked", "true");
        json.put("WhetherReceiptHasBeenBooked", "true");
    }

    /**
     * 获取配置了发票的单据类型
     * @return
     */
    public static Map<String, DynamicObject> getTypeWithInvoice() {
        Map<String, DynamicObject> returnMap = new HashMap<>(16);
        QFilter invoiceFilter = new QFilter("isinvoice", "=", "1");
        // Only billtype, servicename and appid are loaded, so callers can read just those fields
        // from the returned rows.
        DynamicObjectCollection dyns = QueryServiceHelper.query("aef_billconfig", "billtype,servicename,appid", new QFilter[]{invoiceFilter});
        for (DynamicObject dynamicObject : dyns) {
            // Keyed by billtype; when several configuration rows share a billtype, the last row
            // read replaces the earlier ones.
            returnMap.put(dynamicObject.getString("billtype"), dynamicObject);
        }
        return returnMap;
    }

    /**
     * 获取配置了回单的单据类型
     * @return
     */
    public static Map<String, DynamicObject> getTypeWithReceipt() {
        Map<String, DynamicObject> returnMap = new HashMap<>(16);
        QFilter receiptFilter = new QFilter("isreceipt", "=", "1");
        // Same shape as getTypeWithInvoice, filtered on isreceipt instead of isinvoice.
        DynamicObjectCollection dyns = QueryServiceHelper.query("aef_billconfig", "billtype,servicename,appid", new QFilter[]{receiptFilter});
        for (DynamicObject dynamicObject : dyns) {
            returnMap.put(dynamicObject.getString("billtype"), dynamicObject);
        }
        return returnMap;
    }

    /**
     * Inverts voucher-to-bill links into bill type → bill id → voucher ids, keeping only bill
     * types in refBillTypes. Example: {10:{ap_invoice:[5]}, 11:{ap_invoice:[5],
     * er_dailyreimbursebill:[7]}} with refBillTypes {ap_invoice} gives {ap_invoice:{5:[10,11]}}.
     */
    public static Map<String, Map<Long, Set<Long>>> getBillAndRefvoucherIds(Set<String> refBillTypes, Map<Long, Map<String, Set<Long>>> linkUpBills) {
        Map<String, Map<Long, Set<Long>>> map = new HashMap<>();

        for (Map.Entry<Long, Map<String, Set<Long>>> entry : linkUpBills.entrySet()){
            Long voucherid = entry.getKey();

            Map<String, Set<Long>> refBillMap = entry.getValue();

            for (Map.Entry<String, Set<Long>> sentry : refBillMap.entrySet()){
                String billType = sentry.getKey();

                // The check runs for every entry rather than once up front, so a null refBillTypes
                // still walks every voucher but adds nothing and the result is empty.
                if(refBillTypes == null || !refBillTypes.contains(billType)){
                    continue;
                }
                Set<Long> billIds = sentry.getValue();

                // Inner maps are created only inside this loop, so a bill type whose id set is
                // empty never appears in the result.
                for (Long billId : billIds){
                    if(!map.containsKey(billType)){
                        map.put(billType,new HashMap<>());
                    }

                    if(!map.get(billType).containsKey(billId)){
                        map.get(billType).put(billId,new HashSet<>());
                    }

                    // A bill linked from several vouchers collects all their ids, and a repeated
                    // voucher id collapses in the HashSet.
                    map.get(billType).get(billId).add(voucherid);
                }
            }
        }

         return map;
    }

    /* 获取关联单据的单据类型和id
     *
     * @param linkUpBills
     * @param refBillTypes
     * @return
     */
    public static Map<String, Set<Long>> getRefBilltypeAndIds(Map<Long, Map<String, Set<Long>>> linkUpBills, Set<String> refBillTypes) {
        // Unlike getBillAndRefvoucherIds, the voucher ids are dropped and the ids of each allowed
        // bill type are merged across all vouchers: {10:{ap_invoice:[5]}, 11:{ap_invoice:[5,6]}}
        // gives {ap_invoice:[5,6]}.
        Map<String, Set<Long>> refBilltypeAndIds = new HashMap<>();
        // A null or empty filter returns before linkUpBills is touched, so linkUpBills is not read
        // in that case.
        if(refBillTypes == null || refBillTypes.isEmpty()){
            return refBilltypeAndIds;
        }
        for (Map<String, Set<Long>> map : linkUpBills.values()) {
            for(Map.Entry<String, Set<Long>> m : map.entrySet()) {
                String key = m.getKey();
                if(refBillTypes.contains(key)){
                    // computeIfAbsent creates the set the first time a type is seen, so here a
                    // type with an empty id set still gets an empty entry.
                    refBilltypeAndIds.computeIfAbsent(key, value -> new HashSet<>()).addAll(m.getValue());
                }

            }
        }
        return refBilltypeAndIds;
    }

    /**
     *  获取凭证
     * @param buildXbrlVoucherIds
     * @param voucherHeadJson
     * @return
     */
    public static Map<Long, JSONObject> getVoucherJson(Set<Long> buildXbrlVoucherIds, Map<Long, JSONObject> voucherHeadJson) {
        // The same filter drives three gl_voucher queries: one to collect account ids, one for
        // entry rows and one for header rows.
        QFilter voucherFilter = new QFilter("id", "in", buildXbrlVoucherIds);
        Set<Long> accountIds = new HashSet<>(16);
        DynamicObjectCollection dys = QueryServiceHelper.query("gl_voucher", "id, entries.id, entries.account.name, entries.account.id, entries.account.accounttable.id", new QFilter[]{voucherFilter});
        // The account table of the first returned row is used for every account; the query must
        // return at least one row, or get(0) throws.
        Long accountTableId = dys.get(0).getLong("entries.account.accounttable.id");
        for (DynamicObject dynamicObject : dys){
            accountIds.add(dynamicObject.getLong("entries.account.id"));
        }
        // Maps each entry's account id to the string AccountUtil returns for that table; an
        // account missing from the map leaves NameOfGeneralLedgerSubject null.
        Map<Long, String> glAccountNames = AccountUtil.getGlAccountNumberBySubledger(accountIds, accountTableId);
        Map<Long, List<Map<String, Object>>> voucherentityJson = new HashMap<>(16);
        // One row per voucher entry, grouped by voucher id into lists in the order the DataSet
        // returns them; try-with-resources closes the DataSet even when reading a row throws.
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("ArchiveUtil.getVoucherJson", "gl_voucher", "id, entries.id, entries.account.name, entries.account.id, entries.account.accounttable.id, entries.entrydc,"
                + "entries.currency.name, entries.debitori, entries.creditori, entries.debitlocal, entries.creditlocal",
            new QFilter[] {voucherFilter},null)){
            for(Row row : dataSet){
                Long id = row.getLong("id");
                List<Map<String, Object>> eneityList = voucherentityJson.computeIfAbsent(id, value -> new ArrayList<>());
                Map<String, Object> eneityMap = new LinkedHashMap<>(16);
                // An entrydc of "1" gets the localized debit label; any other value, null
                // included, gets the credit label, and the same test picks the amount below.
                eneityMap.put("DebitOrCredit", "1".equals(row.getString("entries.entrydc")) ? ResManager.loadKDString("借", "FPYXmlUtils_5", "fi-aef-common", new Object[0]) : ResManager.loadKDString("贷", "FPYXmlUtils_6", "fi-aef-common", new Object[0]));
                eneityMap.put("NameOfGeneralLedgerSubject", glAccountNames.get(row.getLong("entries.account.id")));
                eneityMap.put("NameOfSubsidiaryLedgerSubject", row.getString("entries.account.name"));// 明细科目
                // The amount comes from the local-currency side named by entrydc: entrydc "1" with
                // debitlocal 100 and creditlocal 0 records 100, while any other entrydc with
                // creditlocal 80 records 80.
                if("1".equals(row.getString("entries.entrydc"))){
                    eneityMap.put("RecordedAmount", row.getBigDecimal("entries.debitlocal"));
                }else{
                    eneityMap.put("RecordedAmount", row.getBigDecimal("entries.creditlocal"));
                }

                eneityList.add(eneityMap);
            }
        }

        Map<Long, JSONObject> voucherJson = new HashMap<>(16);
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("ArchiveUtil.getVoucherJson", "gl_voucher",
            "id,org.id org,org.uniformsocialcreditcode,org.name,org.city.name,billno,bookeddate,period.number periodnumber,vdescription",
            new QFilter[] {voucherFilter},null)){
            for(Row row : dataSet){
                Long id = row.getLong("id");
                // Backing the JSONObject with a LinkedHashMap keeps the keys in insertion order
                // when it is serialized.
                JSONObject jsonObject = new JSONObject(new LinkedHashMap());
                JSONObject mainJson = new JSONObject(new LinkedHashMap());
                jsonObject.put("UnifiedSocialCreditCodeOfAccountingEntity", row.getString("org.uniformsocialcreditcode"));//会计主体统一社会信用代码
                jsonObject.put("NameOfAccountingEntity", row.getString("org.name"));//会计主体名称

                // The head JSON goes into the caller's map as a side effect, keyed by voucher id,
                // replacing any earlier value for that id.
                voucherHeadJson.put(id, jsonObject);

                mainJson.put("id", id);
                mainJson.put("org", row.getLong("org"));
                mainJson.put("NumberOfAccountingDocuments", row.getString("billno"));//会计凭证号码
                mainJson.put("PostingDate", DateUtil.getTimeStr(row.getDate("bookeddate")));//记账日期
                mainJson.put("AccountingPeriod", CreateXmlUtil.dealPeriodNumber(row.getString("periodnumber")));//记账期间
                mainJson.put("SummaryOfAccountingDocuments", row.getString("vdescription"));//会计凭证摘要
                // Null when the voucher produced no rows in the entry query.
                mainJson.put("InformationOfDebitAndCreditEntryTuple",voucherentityJson.get(id));//借贷方分录元组信息

                voucherJson.put(id,mainJson);
            }
        }

        return voucherJson;
    }

    /**
     * Same queries and entry shape as the two-argument overload, but no head JSON with the
     * entity's credit code and name is built; the org id is still put into the main JSON.
     */
    public static Map<Long, JSONObject> getVoucherJson(Set<Long> buildXbrlVoucherIds) {
        QFilter voucherFilter = new QFilter("id", "in", buildXbrlVoucherIds);
        Set<Long> accountIds = new HashSet<>(16);
        DynamicObjectCollection dys = QueryServiceHelper.query("gl_voucher", "id, entries.id, entries.account.name, entries.account.id, entries.account.accounttable.id", new QFilter[]{voucherFilter});
        // As in the other overload, an empty result for the ids makes get(0) throw.
        Long accountTableId = dys.get(0).getLong("entries.account.accounttable.id");
        for (DynamicObject dynamicObject : dys){
            accountIds.add(dynamicObject.getLong("entries.account.id"));
        }
        Map<Long, String> glAccountNames = AccountUtil.getGlAccountNumberBySubledger(accountIds, accountTableId);
        Map<Long, List<Map<String, Object>>> voucherentityJson = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("ArchiveUtil.getVoucherJson", "gl_voucher",
            "id, entries.id, entries.account.name, entries.account.id, entries.account.accounttable.id, entries.entrydc,"
                + " entries.currency.name, entries.debitori, entries.creditori, entries.debitlocal, entries.creditlocal",
            new QFilter[] {voucherFilter}, null)) {
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                List<Map<String, Object>> eneityList = voucherentityJson.computeIfAbsent(id, value -> new ArrayList<>());
                Map<String, Object> eneityMap = new LinkedHashMap<>(16);
                eneityMap.put("DebitOrCredit", "1".equals(row.getString("entries.entrydc")) ? ResManager.loadKDString("借", "FPYXmlUtils_5", "fi-aef-common", new Object[0]) : ResManager.loadKDString("贷", "FPYXmlUtils_6", "fi-aef-common", new Object[0]));
                eneityMap.put("NameOfGeneralLedgerSubject", glAccountNames.get(row.getLong("entries.account.id")));
                eneityMap.put("NameOfSubsidiaryLedgerSubject", row.getString("entries.account.name"));// 明细科目
                if ("1".equals(row.getString("entries.entrydc"))) {
                    eneityMap.put("RecordedAmount", row.getBigDecimal("entries.debitlocal"));
                } else {
                    eneityMap.put("RecordedAmount", row.getBigDecimal("entries.creditlocal"));
                }

                eneityList.add(eneityMap);
            }
        }

        Map<Long, JSONObject> voucherJson = new HashMap<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("ArchiveUtil.getVoucherJson", "gl_voucher",
            "id,org.id org,org.uniformsocialcreditcode,org.name,org.city.name,billno,bookeddate,period.number periodnumber,vdescription",
            new QFilter[] {voucherFilter}, null)) {
            for (Row row : dataSet) {
                Long id = row.getLong("id");
                JSONObject mainJson = new JSONObject(new LinkedHashMap());
                mainJson.put("id", id);
                mainJson.put("org", row.getLong("org"));//组织
                mainJson.put("NumberOfAccountingDocuments", row.getString("billno"));//会计凭证号码
                mainJson.put("PostingDate", DateUtil.getTimeStr(row.getDate("bookeddate")));//记账日期
                mainJson.put("AccountingPeriod", CreateXmlUtil.dealPeriodNumber(row.getString("periodnumber")));//记账期间
                mainJson.put("SummaryOfAccountingDocuments", row.getString("vdescription"));//会计凭证摘要
                mainJson.put("InformationOfDebitAndCreditEntryTuple", voucherentityJson.get(id));//借贷方分录元组信息

                voucherJson.put(id, mainJson);
            }
        }

        return voucherJson;
    }

    /**
     * 获取单据编号
     * @param refBilltypeAndIds
     * @return
     */
    public static Map<String, Map<Long, String>> getBillNos(Map<String, Set<Long>> refBilltypeAndIds) {
        // Runs one query per bill type, using the type string as the entity name; a type whose ids
        // match no rows gets no key in the result rather than an empty map.
        Map<String, Map<Long, String>> map = new HashMap<>(16);
        String algoKey = "ArchiveUtil.getBillNos";
        for(Map.Entry<String, Set<Long>> refBilltype : refBilltypeAndIds.entrySet()){
            String billType = refBilltype.getKey();
            try(DataSet set = QueryServiceHelper.queryDataSet(algoKey, billType,
                "id,billno", new QFilter("id", "in", refBilltype.getValue()).toArray(),null)){
                if(set != null){
                    for(Row row : set){
                        map.computeIfAbsent(billType, value -> new HashMap<>()).put(row.getLong("id"), row.getString("billno"));
                    }
                }
            }
        }

        return map;
    }

    /**
     * 查询已归档的单据id
     * @param uploadWay
     * @param orgid
     * @param billtype
     * @return
     */
    public static Set<Long> getHasArchivedIds(String uploadWay,long orgid,String billtype) {
        // Collects billid values from aef_acelre_tax rows matching the upload way, org, bill type
        // and a type of "1"; a billid stored in several rows appears once in the set.
        Set<Long> ids = new HashSet<>(16);
        QFilter wayFilter = new QFilter("uploadWay", "=", uploadWay);
        QFilter typeFilter = new QFilter("type", "=", "1");
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter billTypeFilter = new QFilter("billtype", "=", billtype);
        // 查已存在归档数据的单据id
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("ArchiveTaxByFpyLogicUnit",
            "aef_acelre_tax","billid", new QFilter[] {wayFilter, typeFilter, orgFilter,billTypeFilter},null)){
            for (Row row : dataSet) {
                ids.add(row.getLong("billid"));
            }
        }

        return ids;
    }

    /**
     *  获取凭证分录
     * @param voucherIds
     * @return
     */
    public static Map<Long, List<Map<String, String>>> getVoucherentry(Set<Long> voucherIds) {
        // Unlike getVoucherJson, every entry value is stored as a String, and the entries also
        // carry the summary, account number, currency and both the debit and credit amounts.
        QFilter voucherFilter = new QFilter("id", "in", voucherIds);


        Set<Long> accountIds = new HashSet<>(16);
        DynamicObjectCollection dys = QueryServiceHelper.query("gl_voucher", "id, entries.id, entries.account.name, entries.account.id, entries.account.accounttable.id", new QFilter[]{voucherFilter});
        // Same precondition as getVoucherJson: at least one row must match, and the first row's
        // account table is used for all accounts.
        Long accountTableId = dys.get(0).getLong("entries.account.accounttable.id");
        for (DynamicObject dynamicObject : dys){
            accountIds.add(dynamicObject.getLong("entries.account.id"));
        }
        Map<Long, String> glAccountNames = AccountUtil.getGlAccountNumberBySubledger(accountIds, accountTableId);


        Map<Long, List<Map<String, String>>> voucherentity = new HashMap<>(16);
        try(DataSet dataSet = QueryServiceHelper.queryDataSet("ArchiveUtil.getVoucherentry", "gl_voucher",
            "id, entries.id,  entries.edescription, entries.account.name, entries.account.number, entries.account.id,entries.currency.name, entries.debitlocal, entries.creditlocal,"
                + " entries.entrydc",
            new QFilter[] {voucherFilter},null)){
            for(Row row : dataSet){
                Long id = row.getLong("id");
                List<Map<String, String>> eneityList = voucherentity.computeIfAbsent(id, value -> new ArrayList<>());
                Map<String, String> eneityMap = new LinkedHashMap<>(16);
                eneityMap.put("summary", row.getString("entries.edescription"));
                eneityMap.put("accountsubjects", row.getString("entries.account.number"));
                eneityMap.put("cur", row.getString("entries.currency.name"));
                // BigDecimal.toString keeps the scale, so an amount of 100.00 is stored as
                // "100.00".
                eneityMap.put("debit", row.getBigDecimal("entries.debitlocal").toString());
                eneityMap.put("credit", row.getBigDecimal("entries.creditlocal").toString());
                if("1".equals(row.getString("entries.entrydc"))){
                    eneityMap.put("recordedamount", row.getBigDecimal("entries.debitlocal").toString());
                }else{
                    eneityMap.put("recordedamount", row.getBigDecimal("entries.creditlocal").toString());
                }
                // Uses different resource keys and longer labels than getVoucherJson, so the
                // debitorcredit texts of the two methods differ.
                eneityMap.put("debitorcredit","1".equals(row.getString("entries.entrydc"))? ResManager.loadKDString("借方","ArchiveUtil_2","fi-aef-common", new Object[0]):ResManager.loadKDString("贷方","ArchiveUtil_3","fi-aef-common", new Object[0]));
                eneityMap.put("ledgername", glAccountNames.get(row.getLong("entries.account.id")));
                eneityMap.put("detailname", row.getString("entries.account.name"));
                eneityList.add(eneityMap);
            }
        }

        return voucherentity;
    }

    /**
     * 获取归档服务器配置
     * @param option
     * @return
     */
    public static String getServerConfig(OperateOption option){
        // Returns an empty string on success and a localized error text otherwise, so callers test
        // the result for emptiness; the settings themselves are handed back as OperateOption
        // variables.
        String message = "";
        // No filter is given, so a single configuration row is expected; null means nothing is
        // configured.
        DynamicObject imageConfig = QueryServiceHelper.queryOne("aef_serviceconfig", "id,serviceip,serviceport,username,password,uploadway,requestway", null);
        if(imageConfig == null){
            message = ResManager.loadKDString("请先配置归档服务器。", "ArchiveOpService_4", "fi-aef-opplugin", new Object[0]);
            return message;
        }else{
            String uploadway = imageConfig.getString("uploadway");
            String serviceip = imageConfig.getString("serviceip");
            String serviceport = imageConfig.getString("serviceport");
            // Upload way "1" needs a service URL built from the ip and port; an empty URL returns
            // the error before any option variable is set.
            if("1".equals(uploadway)){
                String uploadUrl = DowJonesVideoImp.getServiceUrl("/services/UploadAttachment.ashx", serviceip, serviceport);
                if(StringUtils.isEmpty(uploadUrl)){
                    message = ResManager.loadKDString("道可维斯服务器路径为空。", "ArchiveOpService_5", "fi-aef-opplugin", new Object[0]);
                    return message;
                }
            }
            // For upload ways "3", "5" and "6" the three URL variables are reset to empty and a
            // new random batchCode is made, so each call yields a different batch code.
            if("3".equals(uploadway) || "5".equals(uploadway) || "6".equals(uploadway)){
                option.setVariableValue("fpyUploadUrl", "");
                option.setVariableValue("fpyNoticeUrl", "");
                option.setVariableValue("fpyDeleteUrl", "");
                option.setVariableValue("batchCode", UUID.randomUUID().toString());
            }
            // Set for every upload way that passes the checks above, including ways with no branch
            // of their own.
            option.setVariableValue("uploadway", uploadway);
            option.setVariableValue("archivesCode", imageConfig.getString("username"));
            option.setVariableValue("password", imageConfig.getString("password"));
            option.setVariableValue("serviceip", serviceip);
            option.setVariableValue("serviceport", serviceport);
            return message;
        }
    }

    /* 获取查询字段
     *
     * @param billtype
     * @return
     */
    public static String getSelectFields(String billtype, String datefiled) {
        // Returns a comma-separated select list for queryDataSet. With an enabled mapping the
        // columns come from its entries plus org and period columns; without one a fixed list is
        // used. On both paths the org id is aliased org, and the archive org field configured for
        // the bill type takes precedence over the entity's main org.
        Map<String, String> billType2ArchiveOrgCfgFieldMap = BizParamUtils.getBillType2ArchiveOrgCfgFieldMap(Collections.singleton(billtype));
        String periodFiledByBill = FieldMappingUtil.getPeriodFiledByBill(billtype);
        QFilter qFilter = new QFilter("billtype", "=", billtype);
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(AEF_FIELDMAPPING, qFilter.toArray());
        List<String> fieldList = new ArrayList<>(16);
        if(dynamicObject != null){
            DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys){
                String fieldtype = entry.getString("fieldtype");
                String fieldnumber = entry.getString("fieldnumber");
                String xmlfiled = entry.getString("xmlfiled");
                String displayprop = entry.getString("displayprop");
                String field = getField(fieldnumber, fieldtype, displayprop, xmlfiled);
                fieldList.add(field);
            }
            // For gl_voucher only the org, book type and period ids are added, and datefiled is
            // ignored on this path.
            if("gl_voucher".equals(billtype)){
                fieldList.add("org.id org");
                fieldList.add("booktype.id booktypeid");
                fieldList.add("period.id periodid");
            }else{
                MainEntityType type = EntityMetadataCache.getDataEntityType(billtype);
                String mainOrg = billType2ArchiveOrgCfgFieldMap.get(billtype) == null ? type.getMainOrg() : billType2ArchiveOrgCfgFieldMap.get(billtype);
                // A blank org field name, whether configured or from metadata, stops the build
                // with a KDBizException naming the bill type's display name.
                if (!StringUtils.isNotBlank(mainOrg)) {
                    String localeValue = type.getDisplayName().getLocaleValue();
                    String error = String.format(ResManager.loadKDString("单据：%1$s，获取不到主业务组织。", "ArchiveUtil_0", "fi-aef-common", new Object[0]), localeValue);
                    throw new KDBizException(error);
                }
                fieldList.add(mainOrg + ".id org");
                if(StringUtils.isNotBlank(datefiled)){
                    // The date field is aliased xinghanperiod; a null or blank datefiled, such as
                    // the null passed by getLinkUpBillInfos, leaves it out.
                    fieldList.add(datefiled + " xinghanperiod");
                }
                // When the bill type has a period field, its id and number are added under the
                // xinghanperiodid and xinghanperiodnumber aliases.
                if (StringUtils.isNotEmpty(periodFiledByBill)) {
                    fieldList.add(periodFiledByBill + ".id xinghanperiodid");
                    fieldList.add(periodFiledByBill + ".number xinghanperiodnumber");
                }
            }

            // Example: entries (billno, TEXT, BillNo) and (supplier, BASEDATA, displayprop NUMBER,
            // Supplier) on a bill whose main org field is org give "billno BillNo,supplier.number
            // Supplier,org.id org".
            return String.join(",", fieldList);
        }else{
            if("gl_voucher".equals(billtype)){
                // Fixed voucher columns, most of them aliased, for example bookeddate read as
                // accountdate and posttime as posting_date.
                return "id,billno,org.id org,org.number orgnumber,org.name orgname,period.id periodid,period.number periodnumber,period.name periodname,"
                    + "attachment,vouchertype.name vouchertypename,localcur.number localcurnumber,vdescription,booktype.id booktypeid, booktype.number"
                    + " booktypenumber,booktype.name booktypename,"
                    + "creator.name creatorname,auditor.name auditorname,debitlocamount,creditlocamount,bookeddate accountdate,posttime posting_date";
            }else{
                MainEntityType type = EntityMetadataCache.getDataEntityType(billtype);
                String mainOrg = billType2ArchiveOrgCfgFieldMap.get(billtype) == null ? type.getMainOrg() : billType2ArchiveOrgCfgFieldMap.get(billtype);
                if (StringUtils.isEmpty(mainOrg)) {
                    String localeValue = type.getDisplayName().getLocaleValue();
                    String error = String.format(ResManager.loadKDString("单据：%1$s，获取不到主业务组织。", "ArchiveUtil_0", "fi-aef-common", new Object[0]), localeValue);
                    throw new KDBizException(error);
                }
                // The bill number field differs by bill type and is aliased billno, so rows can be
                // read by that alias whatever the field is called.
                String billNo = QueryFinanceBillHelper.getBillNo(billtype);
                String selectFields = "";
                if(StringUtils.isNotBlank(datefiled)){
                    // Example: with datefiled bizdate, main org org and number field billno this
                    // gives "id,bizdate xinghanperiod,org.id org,org.number orgnumber,org.name
                    // orgname,billno billno".
                    selectFields =  selectFields + "id," + datefiled + " xinghanperiod," + mainOrg + ".id org," + mainOrg + ".number orgnumber," + mainOrg + ".name orgname," + billNo + " billno";
                }else{
                    selectFields =  selectFields + "id," + mainOrg + ".id org," + mainOrg + ".number orgnumber," + mainOrg + ".name orgname," + billNo + " billno";
                }

                // Bank balance adjustments and bank statements add their fixed bank and period
                // columns, asset cards their period. Other bill types get only the basic columns.
                if ("cas_balanceadjust".equals(billtype)) {
                    selectFields = selectFields + ",bankaccount.bank.name openingBank, bankaccount.bankaccountnumber bankAccount,bizdate biz_date, period.number xinghanperiodnumber,period.id xinghanperiodid";
                } else if ("cas_bankstatement".equals(billtype)) {
                    selectFields = selectFields + ",bizdate biz_date, period.number xinghanperiodnumber,period.id xinghanperiodid";
                } else if ("fa_card_fin".equals(billtype)) {
                    selectFields = selectFields + ",period.id period";
                }
                return selectFields;
            }
        }
    }

    /**
     * 获取字段映射
     * @param billtype
     * @return
     */
    public static String getFieldName(String billtype,String field) {
        // Maps a bill field name to the alias it carries in the select list from getSelectFields,
        // so row reads use the right column name.
        QFilter qFilter = new QFilter("billtype", "=", billtype);
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(AEF_FIELDMAPPING, qFilter.toArray());
        if (dynamicObject != null) {
            DynamicObjectCollection dyns = (DynamicObjectCollection) dynamicObject.get("entryentity");
            for (DynamicObject dyn : dyns){
                // The first entry whose fieldnumber matches returns its XML alias. The field name
                // itself is returned when there is no match. Without an enabled mapping the names
                // match the columns of getSelectFields, which aliases the bill number field billno.
                if(dyn.getString("fieldnumber").equals(field)){
                    return dyn.getString("xmlfiled");
                }
            }
            return field;
        }else{
            return field.equals(QueryFinanceBillHelper.getBillNo(billtype)) ? "billno" : field;
        }
    }

    /**
     * 获取xmlfiled
     * @param billtype
     * @return
     */
    public static DynamicObjectCollection getXmlfileds(String billtype) {
        // Returns a new empty collection when no enabled mapping exists, so callers can iterate
        // without a null check.
        DynamicObjectCollection fieldList = new DynamicObjectCollection();
        QFilter qFilter = new QFilter("billtype", "=", billtype);
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(AEF_FIELDMAPPING, qFilter.toArray());
        if (dynamicObject != null) {
            fieldList = dynamicObject.getDynamicObjectCollection("entryentity");
        }
        return fieldList;
    }

    public static String getFieldValue(Row row, DynamicObject fieldAttr) {
        // Reads by xmlfiled because getField aliases every mapped column with it. A null becomes
        // "" for the text, amount, base data and date types, and an unknown fieldtype yields "".
        String xmlfiled = fieldAttr.getString("xmlfiled");
        String empty = "";
        switch (fieldAttr.getString("fieldtype")) {
            case TEXT:
            case AMOUNT://金额
                return row.getString(xmlfiled) == null ? empty : row.getString(xmlfiled);
            case BASEDATA://基础资料
                return row.getString(xmlfiled) == null ? empty : row.getString(xmlfiled);
            case BOOL://布尔值
                // The boolean is rendered as "true" or "false".
                return row.getBoolean(xmlfiled).toString();
            case DATETIME://日期型
                // Dates are formatted through DateUtil.getTimeStr, the same formatter used for the
                // voucher PostingDate.
                return row.getDate(xmlfiled) == null ? empty : DateUtil.getTimeStr(row.getDate(xmlfiled));
        }
        return empty;
    }

    /**
     * 获取字段
     * @param fieldnumber
     * @param fieldtype
     * @param displayprop
     * @param xmlfiled
     * @return
     */
    private static String getField(String fieldnumber, String fieldtype, String displayprop, String xmlfiled) {
        // Default form is the plain field with its alias: fieldnumber supplier and xmlfiled
        // Supplier give "supplier Supplier" for every non-BASEDATA type.
        String field = fieldnumber + " " + xmlfiled;
        if(BASEDATA.equals(fieldtype)){
            field = fieldnumber + ".name " + xmlfiled;
            // displayprop matters only for BASEDATA: NUMBER switches to the .number column,
            // NUMBERANDNAME to a concat of name then number, and any other value keeps .name.
            switch (displayprop){
                case NUMBER:
                    field = fieldnumber + ".number " + xmlfiled;
                    break;
                case NUMBERANDNAME:
                    // Example: supplier with alias Supplier gives
                    // "concat(supplier.name,supplier.number) as Supplier"; control then falls into
                    // default, which only breaks.
                    field = String.format("%s as %s",String.format("concat(%s,%s)", fieldnumber + ".name", fieldnumber + ".number"), xmlfiled);
                default:
                    break;
            }
        }
        return field;
    }

    /**
     * 关联单据
     * @param refBilltypeAndIds
     * @return
     */
    public static Map<String, List<BillInfo>> getLinkUpBillInfos(Map<String, Set<Long>> refBilltypeAndIds) {
        // For each bill type, builds the select list without a date field, loads the mapping
        // entries and resolves the id and bill number aliases before querying; each row becomes a
        // BillInfo holding the id, the bill number and a map from xmlfiled to its formatted value.
        Map<String, List<BillInfo>> map = new HashMap<>();
        String algoKey = "ArchiveUtil.getLinkUpBillInfos";
        for(Map.Entry<String, Set<Long>> refBilltype : refBilltypeAndIds.entrySet()){
            String billType = refBilltype.getKey();
            String selectFields = getSelectFields(billType, null);
            DynamicObjectCollection dyns = getXmlfileds(billType);
            // Id and bill number are read through whatever alias getFieldName returns; without a
            // mapping that is "id" and "billno", the names of the fixed columns.
            String idField = getFieldName(billType, "id");
            String billnoField = getFieldName(billType, QueryFinanceBillHelper.getBillNo(billType));
            try(DataSet set = QueryServiceHelper.queryDataSet(algoKey, billType,
                selectFields, new QFilter("id", "in", refBilltype.getValue()).toArray(),null)){
                if(set != null){
                    for(Row row : set){
                        BillInfo billInfo = new BillInfo();
                        billInfo.setBillId(row.getLong(idField));
                        billInfo.setBillNo(row.getString(billnoField));
                        Map<String, String> fieldMap = new HashMap<>(16);
                        for (DynamicObject dyn : dyns){
                            // Keys are xmlfiled, so when two entries share an xmlfiled only the
                            // later value is kept.
                            fieldMap.put(dyn.getString("xmlfiled"),getFieldValue(row, dyn));
                        }
                        billInfo.setFieldMap(fieldMap);
                        // A bill type whose ids match no rows gets no key in the result.
                        map.computeIfAbsent(billType, value -> new ArrayList<>()).add(billInfo);
                    }
                }
            }
        }

        return map;
    }
}
