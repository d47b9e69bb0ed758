/*
 * Turns archive scheme entries (SchemeEntry) into batched work units for archiving and for undoing
 * an archive. For archiving, splitData picks a strategy from the option's archivetype. Finance
 * entries are expanded per accounting period: vouchers and fixed-asset cards are split into
 * batches of bill ids, and ledger reports per period and account. Common and tax bills are
 * expanded per date interval. Each path first drops ids already recorded as archived (type '1') in
 * aef_acelre or aef_acelre_tax. For undoing, splitReverseFilingData, splitReverseRpt and
 * splitReverseTax load archive records by id and regroup them into entries. Settings such as org,
 * booktype, startdate and enddate come from OperateOption variables, and bulidNewEntry clones a
 * template entry so each batch gets its own entry.
 */
package kd.fi.aef.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.accountref.AccountRefUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.aef.entity.Printsample;
import kd.fi.aef.entity.SchemeEntry;
import kd.fi.aef.helper.ArchiveSchemeHelper;
import kd.fi.bd.util.AccountUtils;

public class SplitDataUtil {
    /**
     * Used only to log the org id and period list in getFinaceBillSchemeEntrys.
     */
    private static final Log logger = LogFactory.getLog(SplitDataUtil.class);

    /**
     * 拆分单据，用于单据归档
     */
    public static List<SchemeEntry> splitData(List<SchemeEntry> schemeEntrys, OperateOption option) {
        // The strategy is chosen by this value: finance, bill or tax. Any other value returns the
        // incoming list unchanged. A null value would make the String switch throw
        // NullPointerException.
        String archivetype = option.getVariableValue("archivetype");
        switch (archivetype) {
            case "finance":
                schemeEntrys = getFinanceSchemeEntrys(schemeEntrys, option);
                break;
            case "bill":
                schemeEntrys = getCommonBillSchemeEntrys(schemeEntrys, option);
                break;
            case "tax":
                schemeEntrys = getTaxSchemeEntrys(schemeEntrys, option);
                break;
            default:
                break;
        }
        return schemeEntrys;
    }

    /**
     * 档案取消归档拆分单据，用于单据取消归档
     */
    public static List<SchemeEntry> splitReverseFilingData(List<Long> ids, OperateOption option) {
        // The aliases let the loop read billtype, orgid, schemeid and periodid as plain columns.
        // uniquekey carries the composite key that the report helpers split on '-'.
        String selectFields = "billtype.id billtype,uniquekey,billid," +
                "org.id orgid,wayid.id schemeid," +
                "filingperiod.id periodid," +
                "batchcode";

        List<SchemeEntry> schemeEntrys = new ArrayList<>();
        // The voucher and card sets hold '&'-joined strings of the form
        // billType&orgId&periodId&schemeId&billId&batchCode, so identical records collapse into
        // one. The matching id sets drive the book-type lookup in buildFinaceBillEntrys.
        Set<String> voucherInfos = new HashSet<>();
        Set<Long> voucherIds = new HashSet<>();
        Set<Long> cardfinIds = new HashSet<>();
        Set<String> cardfinInfos = new HashSet<>();
        // Common bills are grouped under the key orgId&billType&schemeId&batchCode. Each key
        // becomes exactly one SchemeEntry holding every bill id found under it.
        Map<String, Set<Long>> commonBillIdMap = new HashMap<>();
        Set<Long> schemeIds = new HashSet<>(16);
        // key=orgId-bookTypeId-periodId
        Map<String, List<SchemeEntry>> subledgerMap = new HashMap<>(5);
        // key=orgId-bookTypeId-periodId
        Map<String, List<SchemeEntry>> generalledgerMap = new HashMap<>(5);
        // Rows are ordered by billtype. The grouping below uses sets and maps, though, so the
        // order of the entries returned does not follow this sort.
        DataSet dataset = QueryServiceHelper.queryDataSet("kd.fi.aef.common.util.SplitDataUtil.splitReverseFilingData",
                "aef_acelre", selectFields, new QFilter("id", "in", ids).toArray(), "billtype.id");
        try {
            for (Row row : dataset) {
                String billType = row.getString("billtype");
                Long schemeId = row.getLong("schemeid");
                String batchCode = row.getString("batchcode");
                schemeIds.add(schemeId);
                // Vouchers and asset cards are resolved later in bulk, ledger reports are grouped
                // by their uniquekey, cash journal reports become one entry per row, and every
                // other bill type goes to commonBillIdMap.
                switch (billType) {
                    case "gl_voucher":
                        Long billId = row.getLong("billid");
                        voucherIds.add(billId);
                        // For org 10, period 20, scheme 30, bill 40 and batch B1 this yields
                        // gl_voucher&10&20&30&40&B1. A null batch code is concatenated as the text
                        // null.
                        String info = billType + "&" + row.getLong("orgid") + "&" + row.getLong(
                                "periodid") + "&" + schemeId + "&" + billId + "&" + batchCode;
                        voucherInfos.add(info);
                        break;
                    case "fa_card_fin":
                        Long billid = row.getLong("billid");
                        cardfinIds.add(billid);
                        String infos = billType + "&" + row.getLong("orgid") + "&" + row.getLong(
                                "periodid") + "&" + schemeId + "&" + billid + "&" + batchCode;
                        cardfinInfos.add(infos);
                        break;
                    case "gl_rpt_generalledger":
                        // The new general-ledger handling applies only when the option both
                        // contains the variable and it parses as true. Otherwise each
                        // general-ledger record stays a separate entry.
                        boolean isSupportGeneralledgerNew = option.containsVariable("support_gl_rpt_generalledger_new") && Boolean.parseBoolean(option.getVariableValue("support_gl_rpt_generalledger_new"));
                        if (isSupportGeneralledgerNew) {
                            SchemeEntry scheme = createRptReverseSchemeEntry(row);
                            // uniquekey is orgId-bookTypeId-periodId with an optional fourth part
                            // holding the account range. The first three parts form the group key,
                            // so records for different accounts of one org, book and period merge.
                            String[] unikey = row.getString("uniquekey").split("-");
                            generalledgerMap.computeIfAbsent(unikey[0] + "-" + unikey[1] + "-" + unikey[2],
                                    value -> new ArrayList<>()).add(scheme);
                        } else {
                            SchemeEntry schemeEntry = createRptReverseSchemeEntry(row);
                            schemeEntrys.add(schemeEntry);
                        }
                        break;
                    case "gl_rpt_subledger":
                        // Subledger records are always grouped by org, book type and period,
                        // whatever the general-ledger flag says.
                        SchemeEntry scheme = createRptReverseSchemeEntry(row);
                        String[] unikey = row.getString("uniquekey").split("-");
                        subledgerMap.computeIfAbsent(unikey[0] + "-" + unikey[1] + "-" + unikey[2],
                                value -> new ArrayList<>()).add(scheme);
                        break;
                    case "cas_bankjournalformrpt":
                    case "cas_cashjournalformrpt":
                        // Cash journal reports rebuild only org, period and bill type from the
                        // uniquekey. No scheme id is set on them.
                        SchemeEntry casRptReverseSchemeEntry = createCasRptReverseSchemeEntry(row);
                        schemeEntrys.add(casRptReverseSchemeEntry);
                        break;
                    default:
                        Long orgId = row.getLong("orgid");
                        // Rows with the same org, bill type, scheme and batch code share one id
                        // set. For example, two invoices archived in batch B1 under scheme 30 land
                        // in a single entry.
                        String key = orgId + "&" + billType + "&" + schemeId + "&" + batchCode;
                        Set<Long> billids = commonBillIdMap.computeIfAbsent(key, k -> new HashSet<>(8));
                        billids.add(row.getLong("billid"));
                        break;
                }
            }
        } finally {
            if (dataset != null) {
                dataset.close();
            }
        }
        // Builds the per-scheme entry settings once, keyed schemeId-billType. Both builders below
        // look this map up by that key.
        Map<String, Map<String, String>> billEntryInfo = getBillEntryInfoById(schemeIds);
        List<SchemeEntry> commonBillSchemeEntrys = buildComBillEntrys(commonBillIdMap, billEntryInfo);
        schemeEntrys.addAll(commonBillSchemeEntrys);
        if (!voucherIds.isEmpty()) {
            List<SchemeEntry> voucherSchemeEntrys = buildFinaceBillEntrys(voucherInfos, voucherIds, billEntryInfo,
                    "gl_voucher");
            schemeEntrys.addAll(voucherSchemeEntrys);
        }
        if (!cardfinIds.isEmpty()) {
            List<SchemeEntry> cardfinSchemeEntrys = buildFinaceBillEntrys(cardfinInfos, cardfinIds, billEntryInfo,
                    "fa_card_fin");
            schemeEntrys.addAll(cardfinSchemeEntrys);
        }


        // In each group the first entry is kept as the representative. When it carries an account
        // range, the ranges of all entries in the group are collected into a list and stored
        // Base64-serialized on it. For example, keys 1-2-3-101 and 1-2-3-102 give one entry whose
        // range is the list [101, 102]. If the first entry has a blank range, the other entries'
        // ranges are not merged.
        if (!subledgerMap.isEmpty()) {
            for (Entry<String, List<SchemeEntry>> entry : subledgerMap.entrySet()) {
                SchemeEntry schemeEntry = entry.getValue().get(0);
                if (StringUtils.isNotBlank(schemeEntry.getArchiverange())) {
                    List<String> accountIds = entry.getValue().stream().map(SchemeEntry::getArchiverange).collect(Collectors.toList());
                    schemeEntry.setArchiverange(SerializationUtils.serializeToBase64(accountIds));
                }
                schemeEntrys.add(schemeEntry);
            }
        }
        // Follows the same merge rule as the subledger groups. The map is only filled when the new
        // general-ledger flag was set.
        if (!generalledgerMap.isEmpty()) {
            for (Entry<String, List<SchemeEntry>> entry : generalledgerMap.entrySet()) {
                SchemeEntry schemeEntry = entry.getValue().get(0);
                if (StringUtils.isNotBlank(schemeEntry.getArchiverange())) {
                    List<String> accountIds = entry.getValue().stream().map(SchemeEntry::getArchiverange).collect(Collectors.toList());
                    schemeEntry.setArchiverange(SerializationUtils.serializeToBase64(accountIds));
                }
                schemeEntrys.add(schemeEntry);
            }
        }
        return schemeEntrys;
    }

    /**
     * 构造会计核算归档方案条目集合
     */
    private static List<SchemeEntry> buildFinaceBillEntrys(Set<String> infos, Set<Long> ids,
                                                           Map<String, Map<String, String>> billEntryInfo,
                                                           String billType) {
        // Builds one entry per org, book type, period, scheme and batch code from the '&'-joined
        // info strings. The book type comes from querying each bill. Attachment and sample
        // settings come from the scheme entry, or from the batch configuration when the batch code
        // has one.
        List<SchemeEntry> schemeEntrys = new ArrayList<>();
        SchemeEntry schemeEntry;
        Map<String, SchemeEntry> schemeMap = new HashMap<String, SchemeEntry>(100);
        Map<Long, Long> idAndBilltype = new HashMap<>(100);
        String algoKey = "kd.fi.aef.common.util.SplitDataUtil.buildFinaceBillEntrys";
        // Vouchers carry their book type in booktype. Asset cards use depreuse, which is aliased
        // to the same column name so the loop below can read both alike.
        String selectFields = billType.equalsIgnoreCase("gl_voucher") ? "id,booktype.id booktype"
                : "id,depreuse.id booktype";
        DataSet dataset = QueryServiceHelper.queryDataSet(algoKey, billType, selectFields,
                new QFilter("id", QCP.in, ids).toArray(), null);
        try {
            for (Row row : dataset) {
                // Maps bill id to book type. A bill id missing from the query gives a null book
                // type, which then appears as the text null in the grouping key.
                idAndBilltype.put(row.getLong("id"), row.getLong("booktype"));
            }
        } finally {
            if (dataset != null) {
                dataset.close();
            }
        }
        Long billId;
        Long orgId;
        Long periodId;
        Long schemeId;
        Long bookTypeId;
        String entryKey = "";
        // Loads the per-batch configuration up front so the loop can override scheme-level
        // settings without querying per bill.
        Map<String, Map<String, String>> schemeInfo = getFinaceReserveSchemeinfo(infos, billType);
        for (String info : infos) {
            String[] strInfos = info.split("&");
            // The indices follow the info layout billType&orgId&periodId&schemeId&billId&batchCode
            // built in splitReverseFilingData.
            billId = Long.parseLong(strInfos[4]);
            orgId = Long.parseLong(strInfos[1]);
            periodId = Long.parseLong(strInfos[2]);
            schemeId = Long.parseLong(strInfos[3]);
            bookTypeId = idAndBilltype.get(billId);
            String batchCode = "";
            // String.split drops trailing empty strings. So an info ending in an empty batch code
            // splits into 5 parts, and batchCode stays the empty string.
            if (strInfos.length > 5) {
                batchCode = strInfos[5];
            }
            // For org 10, book 5, period 20, scheme 30 and batch B1 the key is 10-5-20-30-B1.
            // Bills sharing it are merged into one entry.
            String key = orgId + "-" + bookTypeId + "-" + periodId + "-" + schemeId + "-" + batchCode;
            // A repeated key only appends the bill id. The settings of the first bill that created
            // the entry stay in force.
            if (schemeMap.get(key) != null) {
                schemeMap.get(key).getIds().add(billId);
                continue;
            }
            schemeEntry = new SchemeEntry();
            // The scheme must have an entry for this bill type. Otherwise get returns null and the
            // chained get throws NullPointerException. The batch configuration, when present,
            // overrides the scheme's attachment flag.
            String isArchieveAttach = billEntryInfo.get(schemeId + "-" + billType).get("isneedattachfile");
            if (StringUtils.isNotEmpty(batchCode) && schemeInfo.containsKey(batchCode)) {
                isArchieveAttach = schemeInfo.get(batchCode).get("isneedattachfile");
            }
            schemeEntry.setIsArchieveAttach(isArchieveAttach);
            schemeEntry.setOrgId(orgId);
            schemeEntry.setPeriodId(periodId);
            schemeEntry.setBookTypeId(bookTypeId);
            schemeEntry.setSchemeId(schemeId);
            schemeEntry.getIds().add(billId);
            schemeEntry.setBillType(billType);
            schemeEntry.setBatchcode(batchCode);
            schemeEntry.setIsxbrlpilot(billEntryInfo.get(schemeId + "-" + billType).get("isxbrlpilot"));
            // entryKey is assigned inside the condition and holds the voucher's large sample JSON.
            // Only vouchers with a non-empty sample list get reference-bill templates.
            if ("gl_voucher".equalsIgnoreCase(billType) && !StringUtils.isEmpty(
                    (entryKey = billEntryInfo.get(schemeId + "-" + billType).get("largesamplejson_tag")))) {
                Map<String, String> map = new HashMap<>(16);
                Map<String, Printsample> refBillInfoMap = new HashMap<>(16);
                // Each Printsample maps a referenced bill type to its sample id and to the full
                // sample object. A bill type that appears twice keeps its last occurrence.
                List<Printsample> list = SerializationUtils.fromJsonStringToList(entryKey, Printsample.class);
                for (Printsample printsample : list) {
                    map.put(printsample.getBillType(), printsample.getRefbillsampleid());
                    refBillInfoMap.put(printsample.getBillType(), printsample);
                }
                schemeEntry.setRefBillTempInfo(map);
                // The batch configuration's archive range JSON takes precedence over the scheme
                // samples. A batch with a blank range gets an empty map, not the scheme's samples.
                if (StringUtils.isNotEmpty(batchCode) && schemeInfo.containsKey(batchCode)) {
                    String archiveRange = schemeInfo.get(batchCode).get("archiverange");
                    if (StringUtils.isNotBlank(archiveRange)) {
                        schemeEntry.setRefBillAllInfo(
                                SerializationUtils.fromJsonString(archiveRange, Map.class));
                    } else {
                        schemeEntry.setRefBillAllInfo(new HashMap<>(1));
                    }
                } else {
                    schemeEntry.setRefBillAllInfo(refBillInfoMap);
                }
            }
            schemeMap.put(key, schemeEntry);
        }
        // Values come out of a HashMap, so entries are returned in no defined order.
        schemeEntrys.addAll(schemeMap.values());
        return schemeEntrys;
    }

    /**
     * Collects the batch codes embedded in the info strings and returns batchcode →
     * {isneedattachfile, archiverange for vouchers} from aef_archieveconfig rows of this bill
     * type. If two rows share a batch code, the later row wins.
     */
    private static Map<String, Map<String, String>> getFinaceReserveSchemeinfo(Set<String> infos, String billType) {
        Map<String, Map<String, String>> schemeInfo = new HashMap<String, Map<String, String>>(infos.size());
        Set<String> batchcodes = new HashSet<String>(infos.size());
        for (String info : infos) {
            String[] split = info.split("&");
            // Only infos with a sixth part carry a batch code, so the lookup set holds no blanks
            // from empty trailing fields.
            if (split.length > 5) {
                batchcodes.add(split[5]);
            }
        }
        String algoKey = "kd.fi.aef.common.util.SplitDataUtil.getFinaceReserveSchemeinfo";
        String selectFields = "billtype,batchcode,archiverange_tag,isneedattachfile";
        // The filter combines the batch code set with an exact bill type match, so settings from
        // another bill type's batch are never picked up.
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "aef_archieveconfig", selectFields,
                new QFilter("batchcode", QCP.in, batchcodes).and(new QFilter("billType", QCP.equals, billType))
                        .toArray(),
                null);
        try {
            for (Row row : dataSet) {
                Map<String, String> map = new HashMap<String, String>(2);
                map.put("isneedattachfile", row.getString("isneedattachfile"));
                // The archive range is read only for vouchers, the one bill type whose caller uses
                // it.
                if ("gl_voucher".equals(billType)) {
                    map.put("archiverange", row.getString("archiverange_tag"));
                }
                schemeInfo.put(row.getString("batchcode"), map);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return schemeInfo;
    }

    /**
     * 构造非会计核算归档方案条目集合
     *
     * @return List<SchemeEntry>
     */
    private static List<SchemeEntry> buildComBillEntrys(Map<String, Set<Long>> commonBillIdMap,
                                                        Map<String, Map<String, String>> billEntryInfo) {
        // Each key of commonBillIdMap becomes one entry whose ids are the grouped bill ids.
        // Attachment, date field and pilot flag come from billEntryInfo, with the attachment flag
        // overridden by the batch configuration when present.
        List<SchemeEntry> schemeEntrys = new ArrayList<>(commonBillIdMap.size());
        Map<String, String> billSchemeInfo = getBillSchemeInfo(commonBillIdMap);
        for (Entry<String, Set<Long>> entry : commonBillIdMap.entrySet()) {
            SchemeEntry schemeEntry = new SchemeEntry();
            String key = entry.getKey();
            String[] infos = key.split("&");
            Long orgId = Long.parseLong(infos[0]);
            String billType = infos[1];
            Long schemeId = Long.parseLong(infos[2]);
            String batchCode = "";
            // The key was built as orgId&billType&schemeId&batchCode. An empty batch code is
            // dropped by split, which leaves 3 parts.
            if (infos.length > 3) {
                batchCode = infos[3];
            }
            // The key is reused here in the schemeId-billType form of billEntryInfo. The scheme
            // must have an entry for the bill type, or the get below throws NullPointerException.
            key = schemeId + "-" + billType;
            if (StringUtils.isNotEmpty(batchCode) && billSchemeInfo.containsKey(batchCode)) {
                schemeEntry.setArchieveAttach(billSchemeInfo.get(batchCode));
            } else {
                schemeEntry.setArchieveAttach(billEntryInfo.get(key).get("isneedattachfile"));
            }
            schemeEntry.setBillType(billType);
            schemeEntry.setDateField(billEntryInfo.get(key).get("datefield"));
            schemeEntry.setOrgId(orgId);
            schemeEntry.setSchemeId(schemeId);
            // The entry takes the grouped set itself, not a copy built here.
            schemeEntry.setIds(entry.getValue());
            schemeEntry.setIsxbrlpilot(billEntryInfo.get(key).get("isxbrlpilot"));
            schemeEntry.setBatchcode(batchCode);
            schemeEntrys.add(schemeEntry);
        }
        return schemeEntrys;
    }

    /**
     * 获取batchcode方案是否归档附件信息
     *
     * @param commonBillIdMap
     * @return k=batchcodeKey
     */
    private static Map<String, String> getBillSchemeInfo(Map<String, Set<Long>> commonBillIdMap) {
        // Returns batchcode → isneedattachfile for every batch code found in the group keys.
        // Unlike getFinaceReserveSchemeinfo, the configuration query does not filter by bill type.
        Map<String, String> schemeInfo = new HashMap<String, String>(commonBillIdMap.size());
        Set<String> batchcodes = new HashSet<String>(commonBillIdMap.size());
        for (String info : commonBillIdMap.keySet()) {
            String[] split = info.split("&");
            // The fourth '&' part is the batch code, present only when it was non-empty.
            if (split.length > 3) {
                batchcodes.add(info.split("&")[3]);
            }
        }
        String algoKey = "kd.fi.aef.common.util.SplitDataUtil.getBillSchemeInfo";
        String selectFields = "billtype,batchcode,archiverange_tag,isneedattachfile";
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "aef_archieveconfig", selectFields,
                new QFilter("batchcode", QCP.in, batchcodes).toArray(), null);
        try {
            for (Row row : dataSet) {
                // If several configuration rows share a batch code, the last one read decides the
                // flag.
                schemeInfo.put(row.getString("batchcode"), row.getString("isneedattachfile"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return schemeInfo;
    }

    // K=schemeid-billtype,包含financebilltype
    private static Map<String, Map<String, String>> getBillEntryInfoById(Set<Long> schemeIds) {
        // For each scheme, every entry row is turned into a settings map keyed schemeId-billType.
        // Bill and tax schemes, and asset card rows, store the attachment flag as the text true or
        // false. Voucher rows store the raw value plus the large sample JSON. Rows matching
        // neither case are left out.
        Map<String, Map<String, String>> map = new HashMap<>(16);
        // Schemes are read from the cache by id. Ids that resolve to nothing simply give no
        // settings, and later lookups for them return null.
        Map<Object, DynamicObject> schemeMap = BusinessDataServiceHelper.loadFromCache(schemeIds.toArray(new Long[0]), "aef_archivescheme");
        DynamicObjectCollection entryentity;
        Map<String, String> entryInfos;
        String billType;
        Long schemeId;
        String key;

        for (DynamicObject dyn : schemeMap.values()) {
            schemeId = dyn.getLong("id");
            String archivetype = dyn.getString("archivetype");
            String isxbrlpilot = dyn.getString("isxbrlpilot");
            entryentity = dyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                billType = entry.getString("billtype.id");
                key = schemeId + "-" + billType;
                entryInfos = new HashMap<>(10);
                // The asset card test is independent of archive type, so a finance scheme's card
                // row is stored with the bill-style settings.
                if ("bill".equalsIgnoreCase(archivetype) || "fa_card_fin".equalsIgnoreCase(billType) || "tax".equalsIgnoreCase(archivetype)) {
                    entryInfos.put("isneedattachfile", entry.getBoolean("isneedattachfile") + "");
                    // Asset cards store no date field, because they are split by period, not by
                    // date.
                    if (!"fa_card_fin".equalsIgnoreCase(billType)) {
                        entryInfos.put("datefield", entry.getString("datefield"));
                    }
                    entryInfos.put("isxbrlpilot", isxbrlpilot);
                    map.put(key, entryInfos);
                } else if ("gl_voucher".equalsIgnoreCase(billType)) {
                    entryInfos.put("isneedattachfile", entry.getString("isneedattachfile"));
                    entryInfos.put("largesamplejson_tag", entry.getString("largesamplejson_tag"));
                    entryInfos.put("isxbrlpilot", isxbrlpilot);
                    map.put(key, entryInfos);
                }
            }
        }
        return map;
    }

    /**
     * Builds a cash-journal report entry from a uniquekey of the form orgId-periodId. For example,
     * 10-20 gives org 10 and period 20. No scheme id or book type is set.
     */
    private static SchemeEntry createCasRptReverseSchemeEntry(Row row) {
        SchemeEntry schemeEntry = new SchemeEntry();
        //orgId-periodId
        String uniqueKey = row.getString("uniquekey");
        // Long.parseLong throws NumberFormatException if either part is not numeric, and fewer
        // than two parts throws ArrayIndexOutOfBoundsException.
        String[] uniqueKeys = uniqueKey.split("-");
        long orgId = Long.parseLong(uniqueKeys[0]);
        long periodId = Long.parseLong(uniqueKeys[1]);
        schemeEntry.setOrgId(orgId);
        schemeEntry.setPeriodId(periodId);
        schemeEntry.setBillType(row.getString("billtype"));
        return schemeEntry;
    }

    /**
     * 根据uniquekey生成核算报表取消归档的方案条目
     * orgId-bookType-periodId[-archiverange]
     *
     * @param row
     * @return
     */
    private static SchemeEntry createRptReverseSchemeEntry(Row row) {
        // Parses orgId-bookTypeId-periodId with an optional account-range fourth part. For
        // example, 10-5-20-7 gives org 10, book 5, period 20 and range 7. The range is later
        // merged per group in splitReverseFilingData.
        SchemeEntry schemeEntry = new SchemeEntry();
        String uniqueKey = row.getString("uniquekey");
        String[] uniqueKeys = uniqueKey.split("-");
        Long orgId = Long.parseLong(uniqueKeys[0]);
        Long periodId = Long.parseLong(uniqueKeys[2]);
        schemeEntry.setOrgId(orgId);
        schemeEntry.setBookTypeId(Long.parseLong(uniqueKeys[1]));
        schemeEntry.setPeriodId(periodId);
        //存在subjectIds,说明是按照科目归档的
        if (uniqueKeys.length == 4) {
            schemeEntry.setArchiverange(uniqueKeys[3]);
        }
        //此处方案id不置,
        schemeEntry.setBillType(row.getString("billtype"));
        return schemeEntry;
    }

    /**
     * For each common bill scheme entry, finds bills of the org whose date field lies in each
     * interval, removes those already archived, and emits copies of the entry holding at most
     * batchNum ids. Bill types with a period field are delegated to the period-grouped variant.
     */
    private static List<SchemeEntry> getCommonBillSchemeEntrys(List<SchemeEntry> schemeEntrys, OperateOption option) {
        // Batch size defaults to 200. It must be positive, because the modulo checks below divide
        // by it.
        int batchNum = SysParamConfig.getInt("batchnum", 200);
        Date startDate = DateUtil.stringToDate(option.getVariableValue("startdate"), "yyyy-MM-dd");
        Date endDate = DateUtil.stringToDate(option.getVariableValue("enddate"), "yyyy-MM-dd");
        // The end date is moved with getNextDate, and the queries use less_than on the upper
        // bound. So the bound is exclusive against the moved date, which lets the original end
        // day's bills fall inside.
        endDate = DateUtil.getNextDate(endDate);
        // Maps each interval start to its end. Unless the call comes from intelligent execution,
        // every scheme entry shares these intervals.
        Map<Date, Date> map = DateUtil.getIntervalTimeByMonth(startDate, endDate);
        List<SchemeEntry> schemes = new ArrayList<>();
        List<QFilter> qFilters = new ArrayList<>();
        // The org variable must hold a numeric id, or parseLong throws NumberFormatException
        // before any entry is processed.
        Long orgId = Long.parseLong(option.getVariableValue("org"));


        // Collects the distinct bill types so the configured org field for all of them is fetched
        // in one call.
        Set<String> billTypeSet = new HashSet<>(schemeEntrys.size());
        for (SchemeEntry schemeEntry : schemeEntrys) {
            String billType = schemeEntry.getBillType();
            billTypeSet.add(billType);
        }
        Map<String, String> billType2ArchiveOrgCfgFieldMap = BizParamUtils.getBillType2ArchiveOrgCfgFieldMap(billTypeSet);

        for (SchemeEntry schemeEntry : schemeEntrys) {
            String billType = schemeEntry.getBillType();
            MainEntityType bet = EntityMetadataCache.getDataEntityType(billType);
            // A configured archive org field takes precedence. Without one, the entity's main org
            // field is used.
            String mainOrgField = (billType2ArchiveOrgCfgFieldMap.get(billType) == null ? bet.getMainOrg() : billType2ArchiveOrgCfgFieldMap.get(billType));
            String dateField = schemeEntry.getDateField();
            String archiveRangeJson = schemeEntry.getArchiverange();
            QFilter rangeFilter = null;
            // The custom range filter is built once per entry and then added to every interval
            // query.
            if (StringUtils.isNotBlank(archiveRangeJson)) {
                rangeFilter = ArchiveSchemeHelper.getCustomQFilter(billType, archiveRangeJson);
            }
            // Intelligent execution replaces the intervals with the ones serialized on the entry
            // itself. The reassigned map is then used by this entry's loop.
            if (JudgePageUtil.isFromIntellexec(option)) {
                map = (Map<Date, Date>) SerializationUtils.deSerializeFromBase64(schemeEntry.getIntelldateJson());
            }

            // 单据有期间字段时按期间分组设置归档数据范围
            String periodFiledByBill = FieldMappingUtil.getPeriodFiledByBill(billType);
            // Bill types with a period field are grouped by period in a single query, so the
            // interval loop below is skipped for them.
            if (StringUtils.isNotEmpty(periodFiledByBill)) {
                schemes.addAll(getCommonBillSchemeEntryByPeriod(map, mainOrgField, option, batchNum, schemeEntry, periodFiledByBill));
                continue;
            }

            for (Entry<Date, Date> entry : map.entrySet()) {
                startDate = entry.getKey();
                endDate = entry.getValue();
                // The filter list is shared across intervals and entries, so it must be cleared
                // before each query is built.
                qFilters.clear();
                qFilters.add(new QFilter(mainOrgField, QCP.equals, orgId));
                // Only bills whose status compares at or above 'C' are taken, per the query
                // engine's ordering of status values.
                qFilters.add(new QFilter("billstatus", QCP.large_equals, 'C'));
                qFilters.add(new QFilter(dateField, QCP.large_equals, startDate));
                qFilters.add(new QFilter(dateField, QCP.less_than, endDate));
                if (StringUtils.isNotBlank(archiveRangeJson)) {
                    // 加上归档时用户设置的归档方案范围条件
                    qFilters.add(rangeFilter);
                }
                Set<Long> billIds = new HashSet<>(200);
                DataSet dataset = QueryServiceHelper.queryDataSet("kd.fi.aef.common.util.SplitDataUtil.getCommonBillSchemeEntrys",
                        billType, "id", qFilters.toArray(new QFilter[0]), "id");
                try {
                    for (Row row : dataset) {
                        billIds.add(row.getLong("id"));
                    }
                } finally {
                    if (dataset != null) {
                        dataset.close();
                    }
                }
                // 剔除已经归档的單據
                Set<Long> hasArchieveBillIds = getHasArchieveCommonBillIds(option, billType, billIds);
                // Removes ids already archived for this bill type and org. An id archived earlier
                // is never queued again.
                billIds.removeAll(hasArchieveBillIds);
                // 按照批次件数拆分成多条条目
                Set<Long> needIds = new HashSet<>(batchNum);
                SchemeEntry sEntry;
                for (Long id : billIds) {
                    needIds.add(id);
                    // Emits a batch each time the set reaches batchNum. With batchNum 200 and 450
                    // ids this gives batches of 200 and 200, and the 50 left over are emitted
                    // below.
                    if (needIds.size() % batchNum == 0) {
                        sEntry = bulidNewEntry(schemeEntry);
                        sEntry.setIds(needIds);
                        schemes.add(sEntry);
                        needIds = new HashSet<>(batchNum);
                    }
                }
                // 余数
                if (needIds.size() > 0) {
                    // The remainder batch keeps the split complete. Without it, the last partial
                    // set of ids would be dropped.
                    sEntry = bulidNewEntry(schemeEntry);
                    sEntry.setIds(needIds);
                    schemes.add(sEntry);
                }
            }
        }

        return schemes;
    }

    // 按期间设置归档范围
    private static List<SchemeEntry> getCommonBillSchemeEntryByPeriod(Map<Date, Date> dateMap, String mainOrgField,
                                                                      OperateOption option, int batchNum,
                                                                      SchemeEntry schemeEntry, String periodFiledByBill) {
        // Uses the period-field variant. It needs at least one interval, and an empty or null map
        // yields no entries.
        if (Objects.isNull(dateMap) || dateMap.isEmpty()) {
            return new ArrayList<>(0);
        }
        // 获取最小开始之间 最大结束时间
        Date minDate = null;
        Date maxDate = null;
        // Takes the earliest start and the latest end across all intervals, so a single query
        // covers the whole range. For example, Jan 1→Feb 1 and Feb 1→Mar 1 give Jan 1 to Mar 1.
        for (Entry<Date, Date> map : dateMap.entrySet()) {
            Date key = map.getKey();
            Date value = map.getValue();
            if (Objects.isNull(minDate) || key.compareTo(minDate) < 0) {
                minDate = key;
            }
            if (Objects.isNull(maxDate) || value.compareTo(maxDate) > 0) {
                maxDate = value;
            }
        }

        List<SchemeEntry> schemes = new ArrayList<>();
        // Both bounds are set whenever the map has an entry, so this is a defensive early return.
        if (Objects.isNull(minDate) && Objects.isNull(maxDate)) {
            return schemes;
        }

        long orgId = Long.parseLong(option.getVariableValue("org"));
        String dateField = schemeEntry.getDateField();
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter(mainOrgField, QCP.equals, orgId));
        qFilters.add(new QFilter("billstatus", QCP.large_equals, 'C'));
        // The query uses a half-open range [minDate, maxDate) on the date field, matching the
        // per-interval bounds of the caller.
        qFilters.add(new QFilter(dateField, QCP.large_equals, minDate));
        qFilters.add(new QFilter(dateField, QCP.less_than, maxDate));

        // 加上归档时用户设置的归档方案范围条件
        String archiveRangeJson = schemeEntry.getArchiverange();
        String billType = schemeEntry.getBillType();
        if (StringUtils.isNotBlank(archiveRangeJson)) {
            QFilter rangeFilter = ArchiveSchemeHelper.getCustomQFilter(billType, archiveRangeJson);
            qFilters.add(rangeFilter);
        }
        // Selects the period field along with the id so the rows can be split into one group per
        // period.
        DataSet dataset = QueryServiceHelper.queryDataSet("kd.fi.aef.common.util.SplitDataUtil.getCommonBillSchemeEntrys",
                billType, "id," + periodFiledByBill, qFilters.toArray(new QFilter[0]), "id");
        try {
            Set<Long> billIdSet = new HashSet<>(16);
            // A copy is iterated to collect ids, so the original data set is still available for
            // splitByGroup below.
            DataSet copyDataSet = dataset.copy();
            // 获取已归档
            for (Row row : copyDataSet) {
                Long id = row.getLong("id");
                billIdSet.add(id);
            }
            // Loads archived ids for all candidate bills in one lookup, rather than once per
            // period group.
            Set<Long> hasArchiveBillIds = getHasArchieveCommonBillIds(option, billType, billIdSet);

            // 按期间分组
            DataSet[] splitByPeriod = dataset.splitByGroup(new String[]{periodFiledByBill});
            // Batches never span two periods. Each period group starts a new id set and emits its
            // own remainder.
            for (DataSet ds : splitByPeriod) {
                Set<Long> needArchiveIds = new HashSet<>(16);
                for (Row row : ds) {
                    Long billId = row.getLong("id");
                    if (hasArchiveBillIds.contains(billId)) {
                        continue;
                    }
                    needArchiveIds.add(billId);
                    // Same batch rule as the interval path: an entry is emitted at every multiple
                    // of batchNum.
                    if (needArchiveIds.size() % batchNum == 0) {
                        SchemeEntry sEntry = bulidNewEntry(schemeEntry);
                        sEntry.setIds(needArchiveIds);
                        schemes.add(sEntry);
                        needArchiveIds = new HashSet<>(batchNum);
                    }
                }
                // 余数
                if (needArchiveIds.size() > 0) {
                    SchemeEntry sEntry = bulidNewEntry(schemeEntry);
                    sEntry.setIds(needArchiveIds);
                    schemes.add(sEntry);
                }
            }
        } finally {
            if (dataset != null) {
                dataset.close();
            }
        }
        return schemes;
    }

    /**
     * Handles tax scheme entries according to taxarchivedata in the entry's report range JSON.
     * tccit entries are passed through once, with the date range and custom filter added. bill
     * entries are split by date interval like common bills, checked against the tax archive
     * records. Other values produce no entries.
     */
    private static List<SchemeEntry> getTaxSchemeEntrys(List<SchemeEntry> schemeEntrys, OperateOption option) {
        int batchNum = SysParamConfig.getInt("batchnum", 200);
        String startDateString = option.getVariableValue("startdate");
        String endDateString = option.getVariableValue("enddate");
        Date startDate = DateUtil.stringToDate(startDateString, "yyyy-MM-dd");
        Date endDate = DateUtil.stringToDate(endDateString, "yyyy-MM-dd");
        endDate = DateUtil.getNextDate(endDate);
        Map<Date, Date> map = DateUtil.getIntervalTimeByMonth(startDate, endDate);
        List<SchemeEntry> schemes = new ArrayList<>();
        List<QFilter> qFilters = new ArrayList<>();
        Long orgId = Long.parseLong(option.getVariableValue("org"));
        for (SchemeEntry schemeEntry : schemeEntrys) {
            QFilter rangeFilter = null;
            String archiveRangeJson = schemeEntry.getArchiverange();
            String billType = schemeEntry.getBillType();
            MainEntityType bet = EntityMetadataCache.getDataEntityType(billType);
            if (StringUtils.isNotBlank(archiveRangeJson)) {
                rangeFilter = ArchiveSchemeHelper.getCustomQFilter(billType, archiveRangeJson);
            }
            // getArchiverangeReport must hold a JSON object containing taxarchivedata. The map is
            // changed in place and written back only in the tccit case.
            Map<String, Object> rangeMap = (Map<String, Object>) SerializationUtils.fromJsonString(
                    schemeEntry.getArchiverangeReport(), Map.class);
            String taxarchivedata = (String) rangeMap.get("taxarchivedata");
            // A tccit entry is not split. The original entry object is reused with startdate,
            // enddate and the raw range JSON as nxxfilter.
            if ("tccit".equals(taxarchivedata)) {
                rangeMap.put("startdate", startDateString);
                rangeMap.put("enddate", endDateString);
                rangeMap.put("nxxfilter", archiveRangeJson);
                schemeEntry.setArchiverangeReport(SerializationUtils.toJsonString(rangeMap));
                schemes.add(schemeEntry);
            } else if ("bill".equals(taxarchivedata)) {
                // Unlike common bills, tax bills always use the entity's main org, with no
                // configured override.
                String mainOrgField = bet.getMainOrg();
                String dateField = schemeEntry.getDateField();
                // With intelligent execution, the intervals come from the entry. The reassigned
                // map then also serves later bill-type entries that are not reassigned.
                if (JudgePageUtil.isFromIntellexec(option)) {
                    map = (Map<Date, Date>) SerializationUtils.deSerializeFromBase64(schemeEntry.getIntelldateJson());
                }
                for (Entry<Date, Date> entry : map.entrySet()) {
                    startDate = entry.getKey();
                    endDate = entry.getValue();
                    qFilters.clear();
                    qFilters.add(new QFilter(mainOrgField, QCP.equals, orgId));
                    qFilters.add(new QFilter("billstatus", QCP.large_equals, 'C'));
                    qFilters.add(new QFilter(dateField, QCP.large_equals, startDate));
                    qFilters.add(new QFilter(dateField, QCP.less_than, endDate));
                    if (StringUtils.isNotBlank(archiveRangeJson)) {
                        // 加上归档时用户设置的归档方案范围条件
                        qFilters.add(rangeFilter);
                    }
                    Set<Long> billIds = new HashSet<>(200);
                    DataSet dataset = QueryServiceHelper.queryDataSet("kd.fi.aef.common.util.SplitDataUtil.getTaxSchemeEntrys",
                            billType, "id", qFilters.toArray(new QFilter[0]), "id");
                    try {
                        for (Row row : dataset) {
                            billIds.add(row.getLong("id"));
                        }
                    } finally {
                        if (dataset != null) {
                            dataset.close();
                        }
                    }
                    // 剔除已经归档的單據
                    Set<Long> hasArchieveBillIds = getHasArchieveTaxBillIds(option, billType, billIds);
                    // Archived ids are checked against aef_acelre_tax here, not aef_acelre.
                    billIds.removeAll(hasArchieveBillIds);
                    // 按照批次件数拆分成多条条目
                    Set<Long> needIds = new HashSet<>(batchNum);
                    SchemeEntry sEntry;
                    for (Long id : billIds) {
                        needIds.add(id);
                        if (needIds.size() % batchNum == 0) {
                            sEntry = bulidNewEntry(schemeEntry);
                            sEntry.setIds(needIds);
                            schemes.add(sEntry);
                            needIds = new HashSet<>(batchNum);
                        }
                    }
                    // 余数
                    if (needIds.size() > 0) {
                        sEntry = bulidNewEntry(schemeEntry);
                        sEntry.setIds(needIds);
                        schemes.add(sEntry);
                    }
                }
            }
        }
        return schemes;
    }

    /**
     * 创建新的方案条目
     *
     * @param schemeEntry
     * @return
     */
    private static SchemeEntry bulidNewEntry(SchemeEntry schemeEntry) {
        // Copies every field through the full constructor, including the template's ids. Callers
        // always replace the ids with setIds, so each batch carries only its own bills.
        SchemeEntry returnEntry = new SchemeEntry(schemeEntry.getOrgId(), schemeEntry.getSchemeId(),
                schemeEntry.getBillType(), schemeEntry.getBookTypeId(), schemeEntry.getArchieveType(),
                schemeEntry.getIsArchieveAttach(), schemeEntry.getAttachtabJson(), schemeEntry.getPrintsampleId(),
                schemeEntry.getPrintTemplatetag(), schemeEntry.getPrintType(), schemeEntry.getPeriodId(),
                schemeEntry.getBatchcode(), schemeEntry.getArchiverange(), schemeEntry.getUploadWay(),
                schemeEntry.getApplicationId(), schemeEntry.getPageId(), schemeEntry.getRefBillTempInfo(),
                schemeEntry.getRefBillAllInfo(), schemeEntry.getDateField(), schemeEntry.getIds(),
                schemeEntry.getBcmscene(), schemeEntry.getBcmsceneType(), schemeEntry.getBcmfy(),
                schemeEntry.getBcmfyName(), schemeEntry.getBcmperiod(), schemeEntry.getIsxbrlpilot(),
                schemeEntry.getIntelldateJson(), schemeEntry.getArchiverangeReport());
        return returnEntry;
    }

    /**
     * 通用单据获取已经归档的单据id集合
     *
     * @param option
     * @param billType
     * @param billIds
     * @return Set<Long>
     */
    private static Set<Long> getHasArchieveCommonBillIds(OperateOption option, String billType, Set<Long> billIds) {
        // Returns the ids from billIds that already have an archive record (type '1') for this
        // bill type number and org in aef_acelre. Ids with no record are simply absent from the
        // result.
        List<QFilter> qFilters = new ArrayList<>();
        Set<Long> set = new HashSet<>(100);

        // The match is on billtype.number, while the finance lookup matches billtype.id.
        qFilters.add(new QFilter("billtype.number", QCP.equals, billType));
        qFilters.add(new QFilter("type", QCP.equals, '1'));
        qFilters.add(new QFilter("billid", QCP.in, billIds));
        qFilters.add(new QFilter("org.id", QCP.equals, Long.parseLong(option.getVariableValue("org"))));
        DataSet dataset = QueryServiceHelper.queryDataSet("kd.fi.aef.common.util.SplitDataUtil.getHasArchieveBillIds",
                "aef_acelre", "billid", qFilters.toArray(new QFilter[0]), null);
        try {
            for (Row row : dataset) {
                set.add(row.getLong("billid"));
            }
        } finally {
            if (dataset != null) {
                dataset.close();
            }
        }
        return set;
    }

    /**
     * Same lookup as getHasArchieveCommonBillIds, but against the tax archive records in
     * aef_acelre_tax.
     */
    private static Set<Long> getHasArchieveTaxBillIds(OperateOption option, String billType, Set<Long> billIds) {
        List<QFilter> qFilters = new ArrayList<>();
        Set<Long> set = new HashSet<>(100);

        qFilters.add(new QFilter("billtype.number", QCP.equals, billType));
        qFilters.add(new QFilter("type", QCP.equals, '1'));
        qFilters.add(new QFilter("billid", QCP.in, billIds));
        qFilters.add(new QFilter("org.id", QCP.equals, Long.parseLong(option.getVariableValue("org"))));
        DataSet dataset = QueryServiceHelper.queryDataSet("kd.fi.aef.common.util.SplitDataUtil.getHasArchieveBillIds",
                "aef_acelre_tax", "billid", qFilters.toArray(new QFilter[0]), null);
        try {
            for (Row row : dataset) {
                set.add(row.getLong("billid"));
            }
        } finally {
            if (dataset != null) {
                dataset.close();
            }
        }
        return set;
    }


    /**
     * Finance entry point. It resolves the period type and the period ids from the start and end
     * periods. Fixed-asset archiving uses only the first scheme entry. The general ledger treats
     * vouchers and reports separately for each entry.
     */
    private static List<SchemeEntry> getFinanceSchemeEntrys(List<SchemeEntry> schemeEntrys, OperateOption option) {
        boolean isFa = Boolean.parseBoolean(option.getVariableValue("isFa"));
        Long startPeriodId = Long.parseLong(option.getVariableValue("startperiod"));
        Long endPeriod = Long.parseLong(option.getVariableValue("endperiod"));
        // The period type comes from the asset book, account book or cash init of the org. If none
        // is found it is 0.
        Long periodTypeId = getPeriodTypeId(option, isFa);
        String appId = option.getVariableValue("app_id");
        // The list is shared by all entries in the loop and may be cleared below, so later entries
        // see the mutated list.
        List<Long> periodIds = getPeriodIds(appId, startPeriodId, endPeriod, periodTypeId);
        List<SchemeEntry> schemeentrys;
        // 固定资产 每期间生成方案集合
        List<SchemeEntry> schemes;
        if (isFa) {
            // Only the first entry is used for fixed assets. Any further entries in the list are
            // ignored.
            SchemeEntry schemeEntry = schemeEntrys.get(0);
            schemes = getFinaceBillSchemeEntrys(schemeEntry, periodIds, option, isFa);
            return schemes;
        } else {
            // 总账需要分别处理
            schemeentrys = new ArrayList<>();
            for (SchemeEntry schemeEntry : schemeEntrys) {
                // Intelligent execution narrows the shared period list to the single period stored
                // on each entry.
                if (JudgePageUtil.isFromIntellexec(option)) {
                    periodIds.clear();
                    periodIds.add(schemeEntry.getPeriodId());
                }
                String billType = schemeEntry.getBillType();
                // Vouchers are split by bill id. Any other bill type is treated as a ledger report
                // and split by period and account.
                if ("gl_voucher".equals(billType)) {
                    // 总账凭证 每期间生成方案集合
                    schemes = getFinaceBillSchemeEntrys(schemeEntry, periodIds, option, isFa);
                    schemeentrys.addAll(schemes);
                } else {
                    // 总账的报表 每期间生成方案集合
                    schemes = getRptSchemeEntrys(schemeEntry, periodIds, option);
                    schemeentrys.addAll(schemes);
                }
            }
            return schemeentrys;
        }
    }

    /**
     * Builds one report entry per period that still needs archiving. It compares each candidate
     * with the uniquekeys already archived for the org and bill type. Ledger reports are further
     * narrowed to the accounts not yet archived.
     */
    private static List<SchemeEntry> getRptSchemeEntrys(SchemeEntry schemeEntry, List<Long> periodIds, OperateOption option) {
        List<SchemeEntry> schemes = new ArrayList<>();
        String bookType = null;
        String appId = option.getVariableValue("app_id");
        // Only the gl app sets a book type, and it is also written onto the template entry. The
        // uniquekey then takes the form org-booktype-period, not org-period.
        if ("gl".equals(appId)) {
            // 总账时候需要获取账簿类型
            bookType = option.getVariableValue("booktype");
            schemeEntry.setBookTypeId(Long.parseLong(bookType));
        }
        String org = option.getVariableValue("org");
        // Archived uniquekeys are loaded once per entry, so each period check below is an
        // in-memory set lookup.
        Set<String> uniKeys = getUniKeys(Long.parseLong(org), schemeEntry.getBillType());
        String uniKey;
        SchemeEntry sEntry;
        for (Long periodId : periodIds) {
            // For org 10, book 5 and period 20 the key is 10-5-20. Without a book type it is
            // 10-20.
            if (Objects.isNull(bookType)) {
                uniKey = org + "-" + periodId;
            } else {
                uniKey = org + "-" + bookType + "-" + periodId;
            }

            sEntry = bulidNewEntry(schemeEntry);
            // Ledger report branches parse bookType, so they need app_id gl. A null bookType would
            // make Long.parseLong throw NumberFormatException.
            if ("gl_rpt_subledger".equals(schemeEntry.getBillType()) || "gl_rpt_generalledger".equals(schemeEntry.getBillType())) {
                Map<String, Object> map = new HashMap<>();
                map.put("org", Long.parseLong(org));
                map.put("startperiod", periodId);
                map.put("endperiod", periodId);
                map.put("bookType", Long.parseLong(bookType));

                boolean isSupportGeneralledgerNew = option.containsVariable("support_gl_rpt_generalledger_new") && Boolean.parseBoolean(option.getVariableValue("support_gl_rpt_generalledger_new"));

                List<String> accountIdList;
                // With the new general-ledger flag, only first-level accounts are used. Otherwise,
                // and for subledgers, leaf accounts are used.
                if ("gl_rpt_generalledger".equals(schemeEntry.getBillType()) && isSupportGeneralledgerNew) {
                    // 通用账簿账
                    accountIdList = getAllFirstLevelAccountId(map);
                } else {
                    // 明细账
                    accountIdList = getAllDetailAccountId(map);
                }
                List<String> needArchive = new ArrayList<>(4);
                String unikeySub;

                for (String accountId : accountIdList) {
                    unikeySub = uniKey + "-" + accountId;
                    // An account is kept only if neither its own key (10-5-20-101) nor the
                    // whole-period key (10-5-20) is archived. An archive of the whole period
                    // therefore excludes every account.
                    if (!uniKeys.contains(unikeySub) && !uniKeys.contains(uniKey)) {
                        needArchive.add(accountId);
                    }
                }
                // A period with every account already archived yields no entry.
                if (needArchive.size() == 0) {
                    continue;
                }
                // The remaining account ids are stored Base64-serialized. splitReverseFilingData
                // later reads back one id per record from the uniquekey suffix.
                sEntry.setArchiverange(SerializationUtils.serializeToBase64(needArchive));
                sEntry.setPeriodId(periodId);
                schemes.add(sEntry);
            } else {
                // 总账的报表 不存在归档记录则进行全量归档
                if (!uniKeys.contains(uniKey)) {
                    // Any other report is archived for the whole period, and only when no record
                    // exists for its key.
                    sEntry.setPeriodId(periodId);
                    schemes.add(sEntry);
                }
            }
        }
        return schemes;
    }

    /**
     * Returns the uniquekeys of every archive record (type "1") in aef_acelre for the org and bill
     * type, with duplicates collapsed by the set.
     */
    private static Set<String> getUniKeys(long orgId, String billType) {
        Set<String> uniKeys = new HashSet<>(100);
        DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.aef.common.util.SplitDataUtil.getUniKeys"
                , "aef_acelre", "uniquekey", new QFilter[]{new QFilter("org", QCP.equals, orgId)
                        , new QFilter("billtype", QCP.equals, billType)
                        , new QFilter("type", QCP.equals, "1")}, null);
        try {
            for (Row row : dataSet) {
                uniKeys.add(row.getString("uniquekey"));
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }

        return uniKeys;
    }

    /**
     * For each period, queries the bills matching status, org, period and book type (or
     * depreciation use for assets). It skips ids already archived in that period and emits entries
     * of at most batchNum ids.
     */
    private static List<SchemeEntry> getFinaceBillSchemeEntrys(SchemeEntry schemeEntry, List<Long> periodIds,
                                                               OperateOption option, boolean isFa) {
        int batchNum = SysParamConfig.getInt("batchnum", 200);
        List<SchemeEntry> schemes = new ArrayList<>();
        String billType = schemeEntry.getBillType();
        List<QFilter> qFilters = new ArrayList<>(3);
        Long orgId = Long.parseLong(option.getVariableValue("org"));
        logger.info("orgId :{}, periodIds: {}", orgId, periodIds);
        for (Long periodId : periodIds) {
            qFilters.clear();
            // Status must compare at or above 'C'. Vouchers must also not be 'D' and must be
            // posted.
            qFilters.add(new QFilter("billstatus", QCP.large_equals, 'C'));
            if ("gl_voucher".equals(billType)) {
                qFilters.add(new QFilter("billstatus", QCP.not_equals, "D"));
                qFilters.add(new QFilter("ispost", QCP.equals, "1"));
            }
            qFilters.add(new QFilter("org", QCP.equals, orgId));
            qFilters.add(new QFilter("period", QCP.equals, periodId));

            // The period is set on the template before bulidNewEntry copies it. Otherwise batches
            // of this period would carry the previous period id.
            schemeEntry.setPeriodId(periodId);
            if (isFa) {
                qFilters.add(new QFilter("depreuse", QCP.equals, Long.parseLong(option.getVariableValue("fadepreuse"))));
                // 过滤非下期间初始化的固定资产数据
                qFilters.add(QFilter.of("bizperiod.id = period.id"));
            } else {
                qFilters.add(new QFilter("booktype", QCP.equals, Long.parseLong(option.getVariableValue("booktype"))));
            }
            // 剔除已经归档的
            Set<Long> hasArchieveBillIds = getHasArchieveFianiceBillIds(option, billType, periodId);
            // The archived ids were loaded for the whole period first, so the row loop only tests
            // set membership.
            DataSet dataset = QueryServiceHelper.queryDataSet("kd.fi.aef.common.util.SplitDataUtil.getFinaceBillSchemeEntrys",
                    billType, "id", qFilters.toArray(new QFilter[0]), "id");
            try {
                Set<Long> billIds = new HashSet<>(200);
                for (Row row : dataset) {
                    Long id = row.getLong("id");
                    // 剔除已经归档的
                    if (hasArchieveBillIds.contains(id)) {
                        continue;
                    }
                    billIds.add(id);
                    // Batches close at each multiple of batchNum. For example, 401 new ids give
                    // 200, 200 and 1.
                    if (billIds.size() % batchNum == 0) {
                        SchemeEntry sEntry = bulidNewEntry(schemeEntry);
                        sEntry.setIds(billIds);
                        schemes.add(sEntry);
                        billIds = new HashSet<>(batchNum);
                    }
                }
                // 余数
                if (billIds.size() > 0) {
                    SchemeEntry sEntry = bulidNewEntry(schemeEntry);
                    sEntry.setIds(billIds);
                    schemes.add(sEntry);
                }
            } finally {
                if (dataset != null) {
                    dataset.close();
                }
            }
        }
        return schemes;
    }

    /**
     * 会计核算单据获取指定期间已归档的单据id集合
     *
     * @return Set<Long>
     */
    private static Set<Long> getHasArchieveFianiceBillIds(OperateOption option, String billType, Long periodId) {
        // Returns the bill ids archived (type '1') for this bill type id, filing period and org in
        // aef_acelre. Unlike the common bill lookup, it is not limited to a given id set.
        List<QFilter> qFilters = new ArrayList<>();
        Set<Long> set = new HashSet<>(100);

        // Matches on billtype.id, whereas the common and tax lookups match billtype.number.
        qFilters.add(new QFilter("billtype.id", QCP.equals, billType));
        qFilters.add(new QFilter("type", QCP.equals, '1'));
        qFilters.add(new QFilter("filingperiod.id", QCP.equals, periodId));
        qFilters.add(new QFilter("org.id", QCP.equals, Long.parseLong(option.getVariableValue("org"))));

        DataSet dataset = QueryServiceHelper.queryDataSet("kd.fi.aef.common.util.SplitDataUtil.getHasArchieveBillIds",
                "aef_acelre", "billid", qFilters.toArray(new QFilter[0]), null);
        try {
            for (Row row : dataset) {
                set.add(row.getLong("billid"));
            }
        } finally {
            if (dataset != null) {
                dataset.close();
            }
        }
        return set;
    }

    /**
     * 报表获已归档的关联表单关联key
     *
     * @return Set<Long>
     */
    public static Set<Long> getHasArchieveReportFormIds(Set<Long> ids) {
        // Returns which of the given ids already have an archive record (type '1') whose bill type
        // is a single space. No org filter is applied.
        List<QFilter> qFilters = new ArrayList<>();
        Set<Long> set = new HashSet<>(100);
        // 单据类型用空
        qFilters.add(new QFilter("billtype", QCP.equals, " "));
        // An empty ids collection still builds an in-filter. The result then holds only ids that
        // match it.
        qFilters.add(new QFilter("type", QCP.equals, '1'));
        qFilters.add(new QFilter("billid", QCP.in, ids));
        DataSet dataset = QueryServiceHelper.queryDataSet("kd.fi.aef.common.util.SplitDataUtil.getHasArchieveBillIds",
                "aef_acelre", "billid", qFilters.toArray(new QFilter[0]), null);
        try {
            for (Row row : dataset) {
                set.add(row.getLong("billid"));
            }
        } finally {
            if (dataset != null) {
                dataset.close();
            }
        }
        return set;
    }


    /**
     * 获取期间id
     *
     * @param appId
     * @param startPeriodId
     * @param endPeriod
     * @param periodTypeId
     * @return List<Long>
     */
    private static List<Long> getPeriodIds(String appId, Long startPeriodId, Long endPeriod, Long periodTypeId) {
        // Returns the bd_period ids in the id range [startPeriodId, endPeriod] for the period
        // type, sorted by id. The range is compared on ids, not on dates.
        List<Long> periodIds = new ArrayList<>();
        // 获取所有月份期间
        String algoKey = "kd.fi.aef.common.util.SplitDataUtil.getPeriodIds";
        QFilter[] filters = new QFilter[4];
        // Both bounds are inclusive, so start 5 and end 7 with matching type yield 5, 6 and 7.
        filters[0] = new QFilter("id", QCP.large_equals, startPeriodId);
        filters[1] = new QFilter("id", QCP.less_equals, endPeriod);
        filters[2] = new QFilter("periodtype", QCP.equals, periodTypeId);
        // Apps other than gl drop adjustment periods. The general ledger keeps them, and the
        // fourth filter slot stays empty.
        if (!"gl".equals(appId)) {
            // 总账不过滤调整期
            filters[3] = new QFilter("isadjustperiod", QCP.equals, false);
        }
        DataSet set = QueryServiceHelper.queryDataSet(algoKey, "bd_period", "id", filters, "id");
        try {
            for (Row row : set) {
                periodIds.add(row.getLong("id"));
            }
        } finally {
            if (set != null) {
                set.close();
            }
        }
        return periodIds;
    }

    /**
     * 获取期间类型id
     *
     * @param option
     * @param isFa
     * @return Long
     */
    private static Long getPeriodTypeId(OperateOption option, boolean isFa) {
        // Looks up the period type of the org's book. It reads fa_assetbook for the fa app,
        // gl_accountbook for gl and cas_cashmgtinit for cas. It returns 0 when no row matches.
        List<QFilter> filters = new ArrayList<>(2);
        String selectField = "periodtype.id periodtypeid";
        String appId = option.getVariableValue("app_id");
        String entityName = "";
        // Any other app_id leaves entityName empty.
        if ("fa".equals(appId)) {
            entityName = "fa_assetbook";
        } else if ("gl".equals(appId)) {
            entityName = "gl_accountbook";
        } else if ("cas".equals(appId)) {
            entityName = "cas_cashmgtinit";
        }
        filters.add(new QFilter("org", QCP.equals, Long.parseLong(option.getVariableValue("org"))));
        if (isFa) {
            filters.add(new QFilter("depreuse", QCP.equals, Long.parseLong(option.getVariableValue("fadepreuse"))));
        } else {
            if ("gl".equals(appId)) {
                filters.add(new QFilter("bookstype", QCP.equals, Long.parseLong(option.getVariableValue("booktype"))));
            }
        }

        // Only the first matching row is used. The array is sized 2, while toArray fills it with
        // the one or two filters added above.
        DynamicObject periodType = QueryServiceHelper.queryOne(entityName, selectField,
                filters.toArray(new QFilter[2]));
        if (Objects.nonNull(periodType)) {
            return periodType.getLong("periodtypeid");
        } else {
            return 0L;
        }
    }

    /**
     * Reloads report archive records by id and groups them by scheme, scene, fiscal year and
     * period. Each group becomes one aef_rpt entry whose archive range maps report file names.
     */
    public static List<SchemeEntry> splitReverseRpt(List<Long> ids) {
        // rpturl is selected here, but the grouping below does not read it.
        String selectFields = "bcmscene.id bcmscene, bcmscene.number bcmsceneType ,bcmscene.name  bcmsceneName, bcmfy.id  bcmfy, bcmfy.name  bcmfyName, bcmperiod.id bcmperiod, bcmperiod.name bcmperiodName,"
                + "uniquekey uniquekey, billid,org.id orgid, wayid.id schemeid, rpturl";
        Map<String, List<DynamicObject>> dynMap = new HashMap<>(16);
        //schemeid&bcmscene&bcmfy&bcmperiod都相同才用在一批重新归档
        DynamicObjectCollection alldyns = QueryServiceHelper.query("aef_acelre_rpt", selectFields
                , new QFilter("id", QCP.in, ids).toArray());
        for (DynamicObject dyn : alldyns) {
            long schemeid = dyn.getLong("schemeid");
            long bcmscene = dyn.getLong("bcmscene");
            long bcmfy = dyn.getLong("bcmfy");
            long bcmperiod = dyn.getLong("bcmperiod");
            // The key concatenates the four ids with no separator. For example, scheme 1, scene 2,
            // fiscal year 3 and period 4 give 1234.
            List<DynamicObject> dyns = dynMap.computeIfAbsent("" + schemeid + bcmscene + bcmfy + bcmperiod,
                    value -> new ArrayList<>());
            dyns.add(dyn);
        }

        List<SchemeEntry> schemes = new ArrayList<>();
        // Scene, fiscal year and period come from the group's first row, and all rows in the group
        // share them by construction of the key.
        dynMap.forEach((key, dyns) -> {
            DynamicObject temprow = dyns.get(0);
            SchemeEntry schemeEntry = new SchemeEntry();

            schemeEntry.setSchemeId(temprow.getLong("schemeid"));
            schemeEntry.setBcmscene(temprow.getLong("bcmscene"));
            schemeEntry.setBcmsceneType(temprow.getString("bcmsceneType"));
            schemeEntry.setBcmfy(temprow.getLong("bcmfy"));
            schemeEntry.setBcmfyName(temprow.getString("bcmfyName"));

            // The period is stored as a Base64-serialized map holding one period id to name pair.
            Map<Long, String> bcmPeriodMap = new HashMap<>(1);
            bcmPeriodMap.put(temprow.getLong("bcmperiod"), temprow.getString("bcmperiodName"));
            schemeEntry.setBcmperiod(SerializationUtils.serializeToBase64(bcmPeriodMap));

            Map<String, Map<String, String>> allRptUrlMap = new HashMap<>(16);
            // The outer key is the uniquekey prefix before the first '_' joined to the period id.
            // Each inner entry maps the uniquekey to its pdf name. For example, uniquekey 100_abc
            // with period 4 goes under 100_4 as 100_abc → 100_abc.pdf.
            for (DynamicObject row : dyns) {
                // key= 组织_会计期间 value = key=keys的唯一key, value=key+".pdf"
                Map<String, String> tempMap = allRptUrlMap.computeIfAbsent(
                        row.getString("uniquekey").split("_")[0] + "_" + temprow.getLong("bcmperiod"),
                        value -> new HashMap<>()
                );
                tempMap.put(row.getString("uniquekey"), row.getString("uniquekey") + ".pdf");
            }

            // The range is plain JSON here, unlike the Base64 ranges used for ledger reports.
            schemeEntry.setArchiverange(SerializationUtils.toJsonString(allRptUrlMap));
            schemeEntry.setBillType("aef_rpt");
            schemes.add(schemeEntry);
        });

        return schemes;
    }

    /**
     * Reloads tax archive records by id and groups them by data type, batch, period, bill type and
     * scheme. Each group becomes one entry holding the group's bill ids. tccit groups also collect
     * each record's declaration JSON.
     */
    public static List<SchemeEntry> splitReverseTax(List<Long> ids) {
        // keys: taxarchivedata+batchcode+period+billtype+schemeid
        String selectFields = "taxarchivedata, billtype, billid,org.id orgid, wayid.id schemeid, otherdata_tag otherdata, batchcode, filingperiod period";
        Map<String, List<DynamicObject>> dynMap = new HashMap<>(16);
        //keys相同才用在一批重新归档
        DynamicObjectCollection alldyns = QueryServiceHelper.query("aef_acelre_tax",
                selectFields, new QFilter("id", QCP.in, ids).toArray());
        // 再查一次方案分录数据
        Set<Long> schemeidIds = alldyns.stream().map(e -> e.getLong("schemeid")).collect(Collectors.toSet());
        // Scheme settings are loaded once for every scheme in the result. Each group must find
        // schemeId-billType in this map, or the get below throws NullPointerException.
        Map<String, Map<String, String>> schemeEntryData = getBillEntryInfoById(schemeidIds);
        // 遍历查询的结果数据集按taxarchivedata、batchcode、period、billtype、schemeid字段分组
        String batchcode;
        String taxarchivedata;
        String period;
        String billtype;
        Long schemeid;
        for (DynamicObject dyn : alldyns) {
            batchcode = dyn.getString("batchcode");
            taxarchivedata = dyn.getString("taxarchivedata");
            period = dyn.getString("period");
            billtype = dyn.getString("billtype");
            schemeid = dyn.getLong("schemeid");
            // The key concatenates the five values without separators. A null value appears as the
            // text null.
            dynMap.computeIfAbsent(taxarchivedata + batchcode + period + billtype + schemeid,
                    value -> new ArrayList<>()).add(dyn);
        }
        // 遍历分组的结果集重新组织数据
        List<SchemeEntry> schemes = new ArrayList<>();
        dynMap.forEach((key, dyns) -> {
            SchemeEntry schemeEntry = new SchemeEntry();
            schemeEntry.setOrgId(dyns.get(0).getLong("orgid"));
            schemeEntry.setBillType(dyns.get(0).getString("billtype"));
            schemeEntry.setSchemeId(dyns.get(0).getLong("schemeid"));
            schemeEntry.setBatchcode(dyns.get(0).getString("batchcode"));
            // 设置归档附件标记
            String entryKey = dyns.get(0).getLong("schemeid") + "-" + dyns.get(0).getString("billtype");
            // The attachment flag comes from the scheme entry settings, not from the batch
            // configuration.
            schemeEntry.setArchieveAttach(schemeEntryData.get(entryKey).get("isneedattachfile"));

            // Bill ids are collected into a set, so duplicate records of one bill count once.
            Set<Long> billIds = dyns.stream().map(e -> e.getLong("billid")).collect(Collectors.toSet());
            schemeEntry.setIds(billIds);
            Map<String, Object> rangeMap = new HashMap<>(16);
            rangeMap.put("taxarchivedata", dyns.get(0).getString("taxarchivedata"));
            // 设置税务归档数据类型
            schemeEntry.setArchiverangeReport(SerializationUtils.toJsonString(rangeMap));

            // tccit时解析每条记录的otherdata存入申报表数据集合
            List<Map<String, Object>> declareList = new ArrayList<>(16);
            // The group's first row decides the path, since all rows in the group share
            // taxarchivedata. A null value here would throw NullPointerException.
            if (dyns.get(0).getString("taxarchivedata").equals("tccit")) {
                for (DynamicObject row : dyns) {
                    // 解析
                    Map<String, Object> tempMap = (Map<String, Object>) SerializationUtils.fromJsonString(row.getString(
                            "otherdata"), Map.class);
                    declareList.add(tempMap);
                }
            } else {
                // 设置日期字段
                schemeEntry.setDateField(schemeEntryData.get(entryKey).get("datefield"));
            }
            // 集合的申报表数据 解析出报表JSON
            schemeEntry.setArchiverange(SerializationUtils.toJsonString(declareList));
            // Non-tccit groups still get an archive range, which is the JSON of an empty list.
            schemes.add(schemeEntry);
        });
        return schemes;
    }

    /**
     * 获取明细账科目范围
     *
     * @param map
     * @return
     */
    private static List<String> getAllDetailAccountId(Map<String, Object> map) {
        // Reads org, book type and period from the map, which must hold Long values under these
        // keys. It returns the leaf account ids of the account table current in that period, as of
        // the period's end date.
        long startperiod = (long) map.get("startperiod");
        long org = (long) map.get("org");
        long booktype = (long) map.get("bookType");
        // The account table is resolved for the start period alone, because callers pass the same
        // period as start and end.
        Long acctTableId = AccountRefUtils.getCurPeriodAccountTableId(org, booktype, startperiod);
        // 需要时间作为截至查询
        DynamicObject curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                new QFilter("id", QCP.equals, startperiod).toArray());
        // The period must exist in bd_period. Otherwise the cached load has no row to read the end
        // date from.
        Date date = curPeriodDyn.getDate("enddate");
        List<Long> accountIds = AccountUtils.getLeafAccountIds(org, acctTableId, date);
        // 去重
        Set<Long> idSet = new HashSet<>(accountIds);
        // Passing through a HashSet removes duplicates, but the returned order is not the order of
        // the account list.
        return idSet.stream().map(e -> e.toString()).collect(Collectors.toList());
    }

    /**
     * 获取通用账簿账科目范围 仅仅一级科目
     *
     * @param map
     * @return
     */
    private static List<String> getAllFirstLevelAccountId(Map<String, Object> map) {
        // Same lookup as getAllDetailAccountId, except that it keeps only accounts at level 1
        // instead of leaf accounts.
        long startperiod = (long) map.get("startperiod");
        long org = (long) map.get("org");
        long booktype = (long) map.get("bookType");
        long acctTableId = AccountRefUtils.getCurPeriodAccountTableId(org, booktype, startperiod);
        // 需要时间作为截至查询
        DynamicObject curPeriodDyn = BusinessDataServiceHelper.loadSingleFromCache("bd_period",
                new QFilter("id", QCP.equals, startperiod).toArray());
        Date date = curPeriodDyn.getDate("enddate");
        // The level filter limits the account query to first-level accounts valid at the period's
        // end date.
        List<Long> accountIds =  AccountUtils.getAccountIds(org, acctTableId, date, new QFilter("level", QCP.equals, 1));
        // 去重
        Set<Long> idSet = new HashSet<>(accountIds);
        // Duplicates are removed through the set, and the ids are returned as strings to match the
        // account suffix of the uniquekey.
        return idSet.stream().map(Object::toString).collect(Collectors.toList());
    }

}
