/*
 * Builds archive XML documents for many kinds of financial records and returns each one as a
 * Base64 string. The records covered are source bills, tax records, accounting vouchers, ledgers,
 * bank receipts, periodic reports, electronic statements and asset cards. Every public create
 * method builds a dom4j tree with the same skeleton: a docinfo root, then a header with doctype,
 * creator name, timestamp, re-archive flag and description, then a data-list with one data element
 * per record. Record fields, file lists, related-bill lists and image or invoice blocks are added
 * through JDomB9Utils helpers. Every finished document goes through toBase64Str, and since the
 * class keeps no state besides its logger, the methods can be called in any order.
 */
package kd.fi.aef.logic.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.aef.common.ArchiveContext;
import kd.fi.aef.common.util.ArchiveUtil;
import kd.fi.aef.common.util.CreateXmlUtil;
import kd.fi.aef.common.util.DateUtil;
import kd.fi.aef.common.util.ElecreceiptUtils;
import kd.fi.aef.common.util.JDomB9Utils;
import kd.fi.aef.common.util.LogUtil;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.entity.BillInfo;
import kd.fi.aef.entity.FileDesc;
import kd.fi.aef.logic.model.Attach;
import kd.fi.aef.logic.model.Bill;
import kd.sdk.fi.gl.voucher.VoucherQuerySDK;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;

/**
 * Holds only static methods; apart from the logger, no field is shared between calls, so each call
 * builds and encodes its own document.
 */
public class FPYXmlUtils {

    /**
     * Used only by toBase64Str, to record failures while closing the output streams.
     */
    private static final Log logger = LogFactory.getLog(FPYXmlUtils.class);

    /**
     * Writes one data element per bill of a single bill type. When the context's needArchiveIds
     * set is non-empty, only bills whose ids it contains are written; a null or empty set lets
     * every bill through. billFileMap must hold an entry for each written bill id, because its
     * name is read without a null check. attachMap, imageMap's numbermap and fillingIds are looked
     * up with the same id object.
     */
    public static String createCommonBillXml(ArchiveContext context, List<Bill> list, Map<Object, FileDesc> billFileMap,
                                             String billName, Map<?, List<Attach>> attachMap, Map<String, Object> imageMap, String billType, String flag, Set<?> fillingIds) {
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "srcVoucher");
        JDomB9Utils.addChildAndName(header, "creater", FPYXmlUtils.getSysName());
        JDomB9Utils.addChildAndName(header, "time", FPYXmlUtils.getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc", billName);
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
        // Sequence number written to each data id. It rises only after the filter, so the written
        // ids run 1, 2, 3 over the bills actually emitted, with no gaps for filtered bills.
        int i = 0;
        // The hasinvoicebill system parameter is a comma-separated list of extra bill types that
        // also get the isFPYBill element. split does not trim, so "a, b" yields " b", which
        // matches no type. Without the parameter the list stays empty and only the fixed types
        // qualify.
        String invoiceStr = SysParamConfig.get("hasinvoicebill");
        List<String> sysList = new ArrayList<>(3);
        if (StringUtils.isNotEmpty(invoiceStr)) {
            sysList = Arrays.asList(invoiceStr.split(","));
        }
        // Configured name of the field holding the bill id. It is left out of the field copy below
        // because the id is already written as billid.
        String idField = ArchiveUtil.getFieldName(billType, "id");
        for (Bill bill : list) {
            if (context.getNeedArchiveIds() != null && context.getNeedArchiveIds().size() > 0) {
                if (!context.getNeedArchiveIds().contains(bill.getBillId())) {
                    continue;
                }
            }
            i++;
            Element data = JDomB9Utils.addChildAndName(datalist, "data");
            JDomB9Utils.addChildAndName(data, "id", i + "");
            // For the five fixed types and any configured type, isFPYBill is true only when
            // imageMap's enable value equals "A" exactly; any other value, including null, gives
            // false. Types outside this list get no isFPYBill element at all.
            if ("er_tripreimbursebill".equals(billType) || "er_dailyreimbursebill".equals(billType) || "ap_finapbill".equals(billType) || "er_publicreimbursebill".equals(billType) || "ap_invoice".equals(billType) || sysList.contains(billType)) {
                if ("A".equals(imageMap.get("enable"))) {
                    JDomB9Utils.addChildAndName(data, "isFPYBill", "true");
                } else {
                    JDomB9Utils.addChildAndName(data, "isFPYBill", "false");
                }
            }

            // ap_finapbill records are labelled with the ap_invoice_ prefix, so bill 42 of that
            // type becomes ap_invoice_42. Every other type uses its own name, e.g.
            // er_dailyreimbursebill_42.
            if ("ap_finapbill".equals(billType)) {
                JDomB9Utils.addChildAndName(data, "billid", "ap_invoice_" + bill.getBillId());
            } else {
                JDomB9Utils.addChildAndName(data, "billid", billType + "_" + bill.getBillId());
            }
            Map<String, Object> field2ValueMap = bill.getField2ValueMap();
            if (field2ValueMap.size() > 0) {
                // Copies each configured field as a child element, in the map's iteration order.
                // Values are converted with toString directly, so every value in the map must be
                // non-null here.
                field2ValueMap.forEach((xmlFiled, value) -> {
                    if (!xmlFiled.equals(idField)) {
                        JDomB9Utils.addChildAndName(data, xmlFiled, value.toString());
                    }
                });
            }

            // 单据类型名称
            JDomB9Utils.addChildAndName(data, "billtype", billName);

            // 是否存在分录数据
            boolean existEntity = fillingIds.contains(bill.getBillId());
            // fillingIds is matched by equals, so its ids must be the same boxed type as the bill
            // ids. An id that is absent gives false.
            JDomB9Utils.addChildAndName(data, "existEntity", String.valueOf(existEntity));

            Object billId = bill.getBillId();
            // The bill's own file always comes first in file-list and its attachments follow. Each
            // attachment name gets the bill id as a prefix, so bill 42 with a.pdf gives name
            // 42_a.pdf and srcname a.pdf, which keeps same-named attachments of different bills
            // apart.
            Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
            Element file = JDomB9Utils.addChildAndName(filelist, "file");
            String name = billFileMap.get(billId).getName();
            JDomB9Utils.addChildAndName(file, "name", name);
            JDomB9Utils.addChildAndName(file, "srcname", name);

            List<Attach> attaches = attachMap.get(billId);
            if (attaches != null) {
                for (Attach attachfile : attaches) {
                    Element attach = filelist.addElement("file");
                    JDomB9Utils.addChildAndName(attach, "name", billId + "_" + attachfile.getFileName());
                    JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
                }
            }
            // numbermap is keyed by bill type, then by bill id, and lists image numbers; the image
            // block is written only when that chain yields a non-empty list. The inner keys are
            // Long, so billId must be a Long to match. Missing imagesystype, imagesysip or
            // imagesysport values are written as the literal text null rather than left empty.
            Map<String, Map<Long, List<String>>> numbermap = (Map<String, Map<Long, List<String>>>) imageMap.get("numbermap");
            if (numbermap != null && numbermap.size() > 0 && numbermap.get(billType) != null && numbermap.get(billType).get(billId) != null &&
                    numbermap.get(billType).get(billId).size() > 0) {
                Element imagesys = JDomB9Utils.addChildAndName(data, "imagesys");
                JDomB9Utils.addChildAndName(imagesys, "imagesystype", imageMap.get("imagesystype") == null ? "null" : (String) imageMap.get("imagesystype"));
                JDomB9Utils.addChildAndName(imagesys, "imagesysip", imageMap.get("imagesysip") == null ? "null" : (String) imageMap.get("imagesysip"));
                JDomB9Utils.addChildAndName(imagesys, "imagesysport", imageMap.get("imagesysport") == null ? "null" : (String) imageMap.get("imagesysport"));
                Element imagelist = JDomB9Utils.addChildAndName(data, "image-list");
                List<String> imagenumbers = numbermap.get(billType).get(billId);
                for (String imagenumber : imagenumbers) {
                    Element image = JDomB9Utils.addChildAndName(imagelist, "image");
                    JDomB9Utils.addChildAndName(image, "imagenumber", imagenumber);

                }
            }
        }
        // Serialises and encodes the finished tree; an IOException there surfaces as a
        // KDBizException from toBase64Str.
        return FPYXmlUtils.toBase64Str(document);
    }

    /**
     * extMap carries the header values flag and billname, plus the billtype prefix, groupname and
     * taxarchivedata, which picks the data source. "bill" walks the Bill list and "tccit" walks
     * extMap's declareList; any other value yields a document with an empty data-list. Both
     * branches share the counter i, but only one can run per call because taxarchivedata holds a
     * single value.
     */
    public static String createTaxBillXml(List<Bill> list, Map<Object, FileDesc> billFileMap, Map<Long, List<Attach>> attachMap,
                                          Map<String, Object> extMap) {
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "taxReport");
        JDomB9Utils.addChildAndName(header, "creater", FPYXmlUtils.getSysName());
        JDomB9Utils.addChildAndName(header, "time", FPYXmlUtils.getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", (String) extMap.get("flag"));
        JDomB9Utils.addChildAndName(header, "desc", (String) extMap.get("billname"));
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
        int i = 0;

        // In bill mode, taxcode, taxname and taxnumber are written empty, and the tax period start
        // and end both come from the bill date. Bill ids must be Long because of the cast below
        // and the Long-keyed attachMap.
        if ("bill".equals(extMap.get("taxarchivedata"))) {
            // Filters like createCommonBillXml: a null or empty set lets every bill through, and
            // the counter rises only for bills that are written.
            Set<Long> needArchiveIds = (Set<Long>) extMap.get("needArchiveIds");
            for (Bill bill : list) {
                if (needArchiveIds != null && needArchiveIds.size() > 0) {
                    if (!needArchiveIds.contains(bill.getBillId())) {
                        continue;
                    }
                }
                i++;
                Element data = JDomB9Utils.addChildAndName(datalist, "data");
                JDomB9Utils.addChildAndName(data, "id", i + "");
                JDomB9Utils.addChildAndName(data, "billid", extMap.get("billtype") + "_" + bill.getBillId());
                // period uses DateUtil's short format of the bill date, while taxtimestart and
                // taxtimeend use its time format of the same date.
                JDomB9Utils.addChildAndName(data, "period", DateUtil.getShortStr(bill.getDate()));
                JDomB9Utils.addChildAndName(data, "type", (String) extMap.get("billname"));
                JDomB9Utils.addChildAndName(data, "taxcode", "");
                JDomB9Utils.addChildAndName(data, "taxname", "");
                JDomB9Utils.addChildAndName(data, "voucherorgnumber", bill.getOrgNo());
                JDomB9Utils.addChildAndName(data, "voucherorgname", bill.getOrgName());
                JDomB9Utils.addChildAndName(data, "taxnumber", "");
                JDomB9Utils.addChildAndName(data, "taxtimestart", DateUtil.getTimeStr(bill.getDate()));
                JDomB9Utils.addChildAndName(data, "taxtimeend", DateUtil.getTimeStr(bill.getDate()));
                JDomB9Utils.addChildAndName(data, "groupname", (String) extMap.get("groupname"));
                Long billId = (Long) bill.getBillId();
                Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
                Element file = JDomB9Utils.addChildAndName(filelist, "file");
                String name = billFileMap.get(billId).getName();
                JDomB9Utils.addChildAndName(file, "name", name);
                JDomB9Utils.addChildAndName(file, "srcname", name);

                List<Attach> attaches = attachMap.get(billId);
                if (attaches != null) {
                    for (Attach attachfile : attaches) {
                        Element attach = filelist.addElement("file");
                        JDomB9Utils.addChildAndName(attach, "name", billId + "_" + attachfile.getFileName());
                        JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
                    }
                }
            }
        }


        // In tccit mode each declaration map supplies id, period, taxcode, taxname, taxpayername,
        // taxnumber, startdate and enddate as ready-made strings, and taxnumber is written to both
        // voucherorgnumber and taxnumber. declareList must be present, because it is iterated
        // without a null check.
        if ("tccit".equals((String) extMap.get("taxarchivedata"))) {
            List<Map<String, Object>> declareList = (List<Map<String, Object>>) extMap.get("declareList");
            for (Map<String, Object> map : declareList) {
                // id must be a Long, and billFileMap must have an entry for it, or the getName
                // call below fails.
                Long billId = (Long) map.get("id");
                i++;
                Element data = JDomB9Utils.addChildAndName(datalist, "data");
                JDomB9Utils.addChildAndName(data, "id", i + "");
                JDomB9Utils.addChildAndName(data, "billid", extMap.get("billtype") + "_" + billId);
                JDomB9Utils.addChildAndName(data, "period", (String) map.get("period"));
                JDomB9Utils.addChildAndName(data, "type", (String) extMap.get("billname"));
                JDomB9Utils.addChildAndName(data, "taxcode", (String) map.get("taxcode"));
                JDomB9Utils.addChildAndName(data, "taxname", (String) map.get("taxname"));
                JDomB9Utils.addChildAndName(data, "voucherorgname", (String) map.get("taxpayername"));
                JDomB9Utils.addChildAndName(data, "voucherorgnumber", (String) map.get("taxnumber"));
                JDomB9Utils.addChildAndName(data, "taxnumber", (String) map.get("taxnumber"));
                JDomB9Utils.addChildAndName(data, "taxtimestart", (String) map.get("startdate"));
                JDomB9Utils.addChildAndName(data, "taxtimeend", (String) map.get("enddate"));
                JDomB9Utils.addChildAndName(data, "groupname", (String) extMap.get("groupname"));
                Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
                Element file = JDomB9Utils.addChildAndName(filelist, "file");
                String name = billFileMap.get(billId).getName();
                JDomB9Utils.addChildAndName(file, "name", name);
                JDomB9Utils.addChildAndName(file, "srcname", name);

                List<Attach> attaches = attachMap.get(billId);
                if (attaches != null) {
                    for (Attach attachfile : attaches) {
                        Element attach = filelist.addElement("file");
                        JDomB9Utils.addChildAndName(attach, "name", billId + "_" + attachfile.getFileName());
                        JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
                    }
                }
            }
        }

        return FPYXmlUtils.toBase64Str(document);
    }

    /**
     * Overload without external invoice data. It passes an empty map, so the extInvoiceMap branch
     * of the full method never runs.
     */
    public static String createBatchVoucherXml(String xmlDesc, List<Bill> billList, Map<Long, List<Attach>> attachMap,
                                               Map<Long, Map<String, Set<Long>>> linkUpBills, Map<Object, FileDesc> voucherFileMap, Set<String> refBillTypes, String flag, Map<Long, Set<String>> voucherInvoiceMap) {
        return createBatchVoucherXml(xmlDesc, billList, attachMap, linkUpBills, voucherFileMap, refBillTypes, flag, voucherInvoiceMap, new HashMap<Long, JSONArray>());
    }

    /*
     * 生成批量会计凭证归档xml
     */
    public static String createBatchVoucherXml(String xmlDesc, List<Bill> billList, Map<Long, List<Attach>> attachMap,
                                               Map<Long, Map<String, Set<Long>>> linkUpBills, Map<Object, FileDesc> voucherFileMap, Set<String> refBillTypes, String flag, Map<Long, Set<String>> voucherInvoiceMap
            , HashMap<Long, JSONArray> extInvoiceMap) {
        // Builds one data element per voucher in billList. When the archiveentry system parameter
        // is on, the entry lines of all vouchers are loaded first in one query; otherwise each
        // voucher gets a single placeholder jeline. Each voucher also gets its related bills, its
        // main file plus attachments, and invoice blocks from either invoice map.
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");

        // header
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "voucher");
        JDomB9Utils.addChildAndName(header, "creater", FPYXmlUtils.getSysName());
        JDomB9Utils.addChildAndName(header, "time", FPYXmlUtils.getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc", xmlDesc);

        // entry map
        Map<Long, List<Map<String, String>>> entryMap = new HashMap<>(16);
        // archiveentry defaults to false; in that case no query runs and entryMap stays empty,
        // which sends every voucher down the placeholder branch.
        boolean isArchiveEntry = SysParamConfig.getBoolean("archiveentry", false);
        if (isArchiveEntry) {
            // Queries all vouchers at once. Bill ids are parsed from their string form, so each
            // must be numeric or parseLong throws. try-with-resources closes the result set even
            // if reading a row fails.
            try (DataSet dataSet = VoucherQuerySDK.queryByIds(billList.stream()
                    .map(bill -> Long.parseLong(bill.getBillId().toString()))
                    .collect(Collectors.toSet()), null, "id, entries.account.number accountcode," +
                    "entries.account.name accountname, entries.edescription desc, " +
                    "entries.debitlocal dr, entries.creditlocal cr, entries.assgrp.display accountdimensions", null)) {
                for (Row row : dataSet) {
                    // The query returns one row per entry line. Rows are grouped by voucher id in
                    // the order they are read, and each line keeps its columns in a LinkedHashMap
                    // in insertion order.
                    List<Map<String, String>> eneityList = entryMap.computeIfAbsent(row.getLong("id"), value -> new ArrayList<>());
                    Map<String, String> eneityMap = new LinkedHashMap<>(16);
                    eneityMap.put("accountcode", row.getString("accountcode"));
                    eneityMap.put("accountname", row.getString("accountname"));
                    eneityMap.put("desc", row.getString("desc"));
                    eneityMap.put("accountdimensions", row.getString("accountdimensions"));
                    eneityMap.put("dr", row.getString("dr"));
                    eneityMap.put("cr", row.getString("cr"));
                    eneityList.add(eneityMap);
                }
            }
        }

        // datanlist
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");
        // Unlike createCommonBillXml, there is no id filter here: every bill in billList is
        // written and numbered.
        int i = 0;
        for (Bill bill : billList) {
            i++;
            // Bill ids must be Long because of this cast. The same value keys linkUpBills,
            // attachMap, entryMap, voucherFileMap and both invoice maps.
            Long id = (Long) bill.getBillId();

            Map<String, Set<Long>> refBillMap = linkUpBills.get(id);
            // attaches may be null; addFiles then writes only the main file.
            List<Attach> attaches = attachMap.get(id);
            // data
            Element data = JDomB9Utils.addChildAndName(datalist, "data");

            // 必录字段
            Map<String, Object> field2ValueMap = bill.getField2ValueMap();
            JDomB9Utils.addChildAndName(data, "id", i + "");
            // Every field in the bill's map is written, with null values written as empty text.
            for (Map.Entry<String, Object> entry : field2ValueMap.entrySet()) {
                String field = entry.getKey();
                Object value = entry.getValue();
                JDomB9Utils.addChildAndName(data, field, Objects.isNull(value) ? "" : value.toString());
            }

            // 分录列表
            Element jelinelist = JDomB9Utils.addChildAndName(data, "jeline-list");
            // When entry lines were loaded, each becomes a jeline with an empty costcenter.
            // Otherwise a single jeline carries only the bill description, with its account and
            // amount elements left empty.
            if (entryMap.get(id) != null && entryMap.get(id).size() > 0) {
                List<Map<String, String>> list = entryMap.get(id);
                for (Map<String, String> map : list) {
                    Element jeline = JDomB9Utils.addChildAndName(jelinelist, "jeline");
                    JDomB9Utils.addChildAndName(jeline, "accountcode", map.get("accountcode"));
                    JDomB9Utils.addChildAndName(jeline, "accountname", map.get("accountname"));
                    JDomB9Utils.addChildAndName(jeline, "desc", map.get("desc"));
                    JDomB9Utils.addChildAndName(jeline, "accountdimensions", map.get("accountdimensions"));
                    JDomB9Utils.addChildAndName(jeline, "costcenter");
                    JDomB9Utils.addChildAndName(jeline, "dr", map.get("dr"));
                    JDomB9Utils.addChildAndName(jeline, "cr", map.get("cr"));
                }
            } else {
                Element jeline = JDomB9Utils.addChildAndName(jelinelist, "jeline");
                JDomB9Utils.addChildAndName(jeline, "accountcode");
                JDomB9Utils.addChildAndName(jeline, "accountname");
                JDomB9Utils.addChildAndName(jeline, "desc", bill.getDesc());
                JDomB9Utils.addChildAndName(jeline, "costcenter");
                JDomB9Utils.addChildAndName(jeline, "dr");
                JDomB9Utils.addChildAndName(jeline, "cr");
            }

            // 关联单据列表
            Element refbilllist = JDomB9Utils.addChildAndName(data, "refbill-list");
            // Whatever refBillMap holds for this voucher, possibly null when the voucher has no
            // linked bills, is handed to JDomB9Utils together with refBillTypes.
            JDomB9Utils.addChildAndNameForRefbills(refbilllist, "refbill", refBillMap, refBillTypes);

            Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
            // voucherFileMap must hold every voucher id, because getName is called on the result.
            // addFiles writes this main file first, then the attachments prefixed with the voucher
            // id.
            String fileName = voucherFileMap.get(id).getName();
            FPYXmlUtils.addFiles(filelist, "file", attaches, id.toString(), fileName);

            // Each serial number from voucherInvoiceMap becomes an invoice with only serialNo
            // filled. invoiceno, invoicecode and downloadurl are written empty, and invoicesystype
            // is a fixed value.
            if (voucherInvoiceMap != null && voucherInvoiceMap.size() > 0 && voucherInvoiceMap.get(id) != null && voucherInvoiceMap.get(id).size() > 0) {
                Element invoicesys = JDomB9Utils.addChildAndName(data, "invoicesys");
                JDomB9Utils.addChildAndName(invoicesys, "invoicesystype", "FPY");
                JDomB9Utils.addChildAndName(invoicesys, "invoicesysip");
                JDomB9Utils.addChildAndName(invoicesys, "invoicesysport");
                Element invoicelist = JDomB9Utils.addChildAndName(data, "invoice-list");
                for (String seqNo : voucherInvoiceMap.get(id)) {
                    Element invoice = invoicelist.addElement("invoice");
                    JDomB9Utils.addChildAndName(invoice, "serialNo", seqNo);
                    JDomB9Utils.addChildAndName(invoice, "invoiceno");
                    JDomB9Utils.addChildAndName(invoice, "invoicecode");
                    JDomB9Utils.addChildAndName(invoice, "downloadurl");
                }
            }

            // Once extInvoiceMap has any data, every voucher gets an invoice-list, which stays
            // empty for vouchers missing from the map. Each JSON object becomes one invoice whose
            // children mirror its keys, and its values must be non-null for toString. A voucher
            // present in both invoice maps ends up with two invoice-list elements.
            if (extInvoiceMap.size() > 0) {
                Element invoicelist = JDomB9Utils.addChildAndName(data, "invoice-list");
                if (extInvoiceMap.get(id) != null && extInvoiceMap.get(id).size() > 0) {
                    JSONArray array = extInvoiceMap.get(id);
                    for (Object object : array) {
                        // Array elements must be JSONObjects; the cast throws ClassCastException
                        // on anything else.
                        JSONObject json = (JSONObject) object;
                        Element invoice = invoicelist.addElement("invoice");
                        for (Map.Entry<String, Object> entry : json.entrySet()) {
                            String fieldKey = entry.getKey();
                            String fieldVal = entry.getValue().toString();
                            JDomB9Utils.addChildAndName(invoice, fieldKey, fieldVal);
                        }
                    }
                }
            }
        }

        return FPYXmlUtils.toBase64Str(document);
    }


    /*
     * 生成批量会计凭证归档xml
     */
    public static String createBatchVoucherXml(String xmlDesc, DataSet xmlSet, Map<Long, List<Attach>> attachMap,
                                               Map<Long, Map<String, Set<Long>>> linkUpBills, Map<Object, FileDesc> voucherFileMap, Set<String> refBillTypes, String flag, Map<Long, Set<String>> voucherInvoiceMap) {

        // Builds the same voucher document from a DataSet of voucher header rows instead of Bill
        // objects. Each row supplies its fields by fixed column names, and every voucher gets one
        // placeholder jeline. This method only iterates xmlSet and never closes it, so the caller
        // remains responsible for it.
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");

        // header
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "voucher");
        JDomB9Utils.addChildAndName(header, "creater", FPYXmlUtils.getSysName());
        JDomB9Utils.addChildAndName(header, "time", FPYXmlUtils.getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc", xmlDesc);

        // datanlist
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");


        int i = 0;
        for (Row xmlRow : xmlSet) {
            i++;
            // The row id keys linkUpBills, attachMap, voucherFileMap and voucherInvoiceMap;
            // voucherFileMap must contain it.
            Long id = xmlRow.getLong("id");

            Map<String, Set<Long>> refBillMap = linkUpBills.get(id);
            List<Attach> attaches = attachMap.get(id);
            // data
            Element data = JDomB9Utils.addChildAndName(datalist, "data");
            //必录字段
            JDomB9Utils.addChildAndName(data, "id", i + "");
            // Prefix and id are joined directly, so voucher 42 gives gl_voucher42.
            JDomB9Utils.addChildAndName(data, "billid", "gl_voucher" + id.toString());
            JDomB9Utils.addChildAndName(data, "voucherorgnumber", xmlRow.getString("orgnumber"));
            JDomB9Utils.addChildAndName(data, "voucherorgname", xmlRow.getString("orgname"));
            // A six-character period number such as 123405 becomes 1234-05 through
            // dealPeriodNumber; other lengths pass through unchanged.
            JDomB9Utils.addChildAndName(data, "period", dealPeriodNumber(xmlRow.getString("periodnumber")));
            JDomB9Utils.addChildAndName(data, "vouchernum", xmlRow.getString("billno"));
            JDomB9Utils.addChildAndName(data, "attachnum", xmlRow.getString("attachment"));
            JDomB9Utils.addChildAndName(data, "vouchertype", xmlRow.getString("vouchertypename"));
            JDomB9Utils.addChildAndName(data, "currency", xmlRow.getString("localcurnumber"));
            JDomB9Utils.addChildAndName(data, "totaldebitloc", xmlRow.getString("debitlocamount"));
            JDomB9Utils.addChildAndName(data, "totalcreditloc", xmlRow.getString("creditlocamount"));
            JDomB9Utils.addChildAndName(data, "auditing", xmlRow.getString("auditorname"));
            JDomB9Utils.addChildAndName(data, "creater", xmlRow.getString("creatorname"));
            // Null dates are written as empty text rather than passed to DateUtil.
            JDomB9Utils.addChildAndName(data, "accountdate", xmlRow.getDate("accountdate") == null ? "" : DateUtil.getTimeStr(xmlRow.getDate("accountdate")));
            JDomB9Utils.addChildAndName(data, "posting_date", xmlRow.getDate("posting_date") == null ? "" : DateUtil.getTimeStr(xmlRow.getDate("posting_date")));

            // 分录列表
            Element jelinelist = JDomB9Utils.addChildAndName(data, "jeline-list");
            // 分录列表
            Element jeline = JDomB9Utils.addChildAndName(jelinelist, "jeline");
            JDomB9Utils.addChildAndName(jeline, "accountcode");
            JDomB9Utils.addChildAndName(jeline, "accountname");
            // The placeholder line carries the row's vdescription column, and its account and
            // amount elements stay empty.
            JDomB9Utils.addChildAndName(jeline, "desc", xmlRow.getString("vdescription"));
            JDomB9Utils.addChildAndName(jeline, "costcenter");
            JDomB9Utils.addChildAndName(jeline, "dr");
            JDomB9Utils.addChildAndName(jeline, "cr");


            // 关联单据列表
            Element refbilllist = JDomB9Utils.addChildAndName(data, "refbill-list");
            JDomB9Utils.addChildAndNameForRefbills(refbilllist, "refbill", refBillMap, refBillTypes);

            Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
            String fileName = voucherFileMap.get(id).getName();
            FPYXmlUtils.addFiles(filelist, "file", attaches, id.toString(), fileName);

            // Same serial-number invoice block as the Bill-based overload; this variant takes no
            // external invoice input.
            if (voucherInvoiceMap != null && voucherInvoiceMap.size() > 0 && voucherInvoiceMap.get(id) != null && voucherInvoiceMap.get(id).size() > 0) {
                Element invoicesys = JDomB9Utils.addChildAndName(data, "invoicesys");
                JDomB9Utils.addChildAndName(invoicesys, "invoicesystype", "FPY");
                JDomB9Utils.addChildAndName(invoicesys, "invoicesysip");
                JDomB9Utils.addChildAndName(invoicesys, "invoicesysport");
                Element invoicelist = JDomB9Utils.addChildAndName(data, "invoice-list");
                for (String seqNo : voucherInvoiceMap.get(id)) {
                    Element invoice = invoicelist.addElement("invoice");
                    JDomB9Utils.addChildAndName(invoice, "serialNo", seqNo);
                    JDomB9Utils.addChildAndName(invoice, "invoiceno");
                    JDomB9Utils.addChildAndName(invoice, "invoicecode");
                    JDomB9Utils.addChildAndName(invoice, "downloadurl");
                }


            }
        }

        return FPYXmlUtils.toBase64Str(document);
    }


    /**
     * Writes the source bills linked to vouchers, grouped by bill type. For each type it reads the
     * configured XML fields and the type's display name, then emits one data element per bill,
     * skipping bills listed in errRefBills for that type. Each bill gets its related voucher list,
     * a PDF file named after its type and id, its attachments and its image numbers.
     */
    public static String createVoucherRefBillXml(Map<String, List<BillInfo>> linkUpBillInfos, Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds, Map<Long, List<Attach>> refAttachMap, Map<String, Object> imageMap, String accountBookNo, String accountBookName, String period, String flag, Map<String, Set<Object>> errRefBills, Map<Long, BillInfo> voucherInfoMap) {
        // Maps each bill type to its display name from entity metadata, filled on first use within
        // this call.
        Map<String, String> billTypeAndNameMap = new HashMap<>();

        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        // header
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "srcVoucher");
        JDomB9Utils.addChildAndName(header, "creater", FPYXmlUtils.getSysName());
        JDomB9Utils.addChildAndName(header, "time", FPYXmlUtils.getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);

        // The header desc element is written without a value in this document.
        JDomB9Utils.addChildAndName(header, "desc");

        // datanlist
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");

        int i = 0;

        String invoiceStr = SysParamConfig.get("hasinvoicebill");
        List<String> sysList = new ArrayList<>(3);
        if (StringUtils.isNotEmpty(invoiceStr)) {
            sysList = Arrays.asList(invoiceStr.split(","));
        }

        for (Map.Entry<String, List<BillInfo>> linkUpBillInfo : linkUpBillInfos.entrySet()) {
            String billType = linkUpBillInfo.getKey();
            String idField = ArchiveUtil.getFieldName(billType, "id");
            // fileds is this type's configured XML field list. When it is empty, the bill number
            // and the account book number and name are written instead.
            DynamicObjectCollection fileds = ArchiveUtil.getXmlfileds(billType);

            if (!billTypeAndNameMap.containsKey(billType)) {
                String billTypeName = EntityMetadataCache.getDataEntityType(billType).getDisplayName().toString();
                billTypeAndNameMap.put(billType, billTypeName);
            }

            List<BillInfo> list = linkUpBillInfo.getValue();
            for (BillInfo billInfo : list) {
                // The counter rises before the error check, so a skipped bill still uses up a
                // number. With the second of three bills skipped, the written ids are 1 and 3.
                i++;
                // The error set is consulted only when errRefBills has a non-empty set for this
                // type, and ids are compared by equals with billInfo's id.
                if (!(errRefBills == null || errRefBills.get(billType) == null || errRefBills.get(billType).size() <= 0)) {
                    if (errRefBills.get(billType).contains(billInfo.getBillId())) {
                        continue;
                    }
                }
                // data
                Element data = JDomB9Utils.addChildAndName(datalist, "data");
                JDomB9Utils.addChildAndName(data, "id", i + "");

                // 是否F票云
                if ("er_tripreimbursebill".equals(billType)
                        || "er_dailyreimbursebill".equals(billType)
                        || "ap_finapbill".equals(billType)
                        || "er_publicreimbursebill".equals(billType)
                        || "ap_invoice".equals(billType)
                        || sysList.contains(billType)
                ) {
                    // Same isFPYBill rule as in createCommonBillXml: true only when imageMap's
                    // enable value is "A".
                    if ("A".equals(imageMap.get("enable"))) {
                        JDomB9Utils.addChildAndName(data, "isFPYBill", "true");
                    } else {
                        JDomB9Utils.addChildAndName(data, "isFPYBill", "false");
                    }
                }

                // ap_finapbill again takes the ap_invoice_ prefix, while other types use their own
                // name.
                if ("ap_finapbill".equals(billType)) {
                    JDomB9Utils.addChildAndName(data, "billid", "ap_invoice_" + billInfo.getBillId().toString());
                } else {
                    JDomB9Utils.addChildAndName(data, "billid", billType + "_" + billInfo.getBillId().toString());
                }

                if (fileds.size() > 0) {
                    Map<String, String> fieldMap = billInfo.getFieldMap();
                    // Values are read from billInfo's field map under the same xmlfiled key. The
                    // id field is left out because the id is already in billid.
                    for (DynamicObject filed : fileds) {
                        String xmlfiled = filed.getString("xmlfiled");
                        if (xmlfiled.equals(idField)) {
                            continue;
                        }
                        JDomB9Utils.addChildAndName(data, filed.getString("xmlfiled"), fieldMap.get(filed.getString("xmlfiled")));
                    }
                } else {

                    JDomB9Utils.addChildAndName(data, "billcode", billInfo.getBillNo());
                    JDomB9Utils.addChildAndName(data, "voucherorgnumber", accountBookNo);
                    JDomB9Utils.addChildAndName(data, "voucherorgname", accountBookName);
                }

                // 单据类型名称
                JDomB9Utils.addChildAndName(data, "billtype", billTypeAndNameMap.get(billType));
                // 期间
                JDomB9Utils.addChildAndName(data, "period", dealPeriodNumber(period));

                // 关联单据列表
                Element refbilllist = JDomB9Utils.addChildAndName(data, "refbill-list");
                // The id is converted to Long through its string form so it can key the Long-keyed
                // maps below; a non-numeric id throws NumberFormatException.
                Long billId = Long.valueOf(billInfo.getBillId().toString());
                // When the type has no entry in billAndRefvoucherIds, the loop moves on after
                // refbill-list is added. That data element then has no file-list and no image
                // block.
                if (billAndRefvoucherIds.get(billType) == null) {
                    continue;
                }
                Set<Long> ids = billAndRefvoucherIds.get(billType).get(billId);

                if (ids != null && !ids.isEmpty()) {
                    // Only a non-empty id set is handed to the helper, together with
                    // voucherInfoMap; otherwise refbill-list is left as created.
                    JDomB9Utils.addChildAndNameForRefbills(refbilllist, "refbill", ids, voucherInfoMap);
                }
                Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
                Element file = JDomB9Utils.addChildAndName(filelist, "file");
                // The main file name is built from the type and id, e.g. ap_finapbill_42.pdf for
                // that type, rather than read from a file map.
                String name = billType + "_" + billInfo.getBillId().toString() + ".pdf";
                JDomB9Utils.addChildAndName(file, "name", name);
                JDomB9Utils.addChildAndName(file, "srcname", name);

                // refAttachMap may be null or empty. Attachment names get the billId_ prefix, as
                // in the other builders.
                if (refAttachMap != null && refAttachMap.size() > 0) {
                    List<Attach> attaches = refAttachMap.get(billId);
                    if (attaches != null) {
                        for (Attach attachfile : attaches) {
                            Element attach = filelist.addElement("file");
                            JDomB9Utils.addChildAndName(attach, "name", billId + "_" + attachfile.getFileName());
                            JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
                        }

                    }
                }

                // Same image block as in createCommonBillXml, looked up with the Long billId.
                Map<String, Map<Long, List<String>>> numbermap = (Map<String, Map<Long, List<String>>>) imageMap.get("numbermap");
                if (numbermap != null && numbermap.size() > 0 && numbermap.get(billType) != null &&
                        numbermap.get(billType).get(billId) != null && numbermap.get(billType).get(billId).size() > 0) {
                    Element imagesys = JDomB9Utils.addChildAndName(data, "imagesys");
                    JDomB9Utils.addChildAndName(imagesys, "imagesystype", imageMap.get("imagesystype") == null ? "null" : (String) imageMap.get("imagesystype"));
                    JDomB9Utils.addChildAndName(imagesys, "imagesysip", imageMap.get("imagesysip") == null ? "null" : (String) imageMap.get("imagesysip"));
                    JDomB9Utils.addChildAndName(imagesys, "imagesysport", imageMap.get("imagesysport") == null ? "null" : (String) imageMap.get("imagesysport"));
                    Element imagelist = JDomB9Utils.addChildAndName(data, "image-list");
                    List<String> imagenumbers = numbermap.get(billType).get(billId);
                    for (String imagenumber : imagenumbers) {
                        Element image = JDomB9Utils.addChildAndName(imagelist, "image");
                        JDomB9Utils.addChildAndName(image, "imagenumber", imagenumber);

                    }
                }
            }
        }

        return FPYXmlUtils.toBase64Str(document);
    }


    /**
     * Writes doctype voucher and passes the rows to JDomB9Utils.addData with TRUE, the same flag
     * the detail-ledger method passes.
     */
    public static String createCasRptXml(String desc, List<Map<String, String>> xmlList, String flag) {
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        // header
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "voucher");
        JDomB9Utils.addChildAndName(header, "creater", FPYXmlUtils.getSysName());
        JDomB9Utils.addChildAndName(header, "time", FPYXmlUtils.getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc", desc);
        // datanlist
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");

        JDomB9Utils.addData(datalist, xmlList, Boolean.TRUE);
        return FPYXmlUtils.toBase64Str(document);
    }

    /**
     * Ledger variant with doctype ledger and addData flag FALSE. The four-argument
     * createSubledgerXml with isSub false builds the same document.
     */
    public static String createGeneralledgerXml(String desc, List<Map<String, String>> xmlList, String flag) {
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        // header
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "ledger");
        JDomB9Utils.addChildAndName(header, "creater", FPYXmlUtils.getSysName());
        JDomB9Utils.addChildAndName(header, "time", FPYXmlUtils.getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc", desc);
        // datanlist
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");

        JDomB9Utils.addData(datalist, xmlList, Boolean.FALSE);
        return FPYXmlUtils.toBase64Str(document);
    }

    /**
     * 生成明细账Xml
     *
     * @param desc     创建描述
     * @param xmlInfos 待生成数据
     * @param flag     重新归档标识
     * @return String 生成xml字符串的base64字符串
     */
    public static String createSubledgerXml(String desc, List<Map<String, String>> xmlInfos, String flag) {
        // Gives the same result as the four-argument overload called with isSub true.
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        // header
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "detailb");
        JDomB9Utils.addChildAndName(header, "creater", FPYXmlUtils.getSysName());
        JDomB9Utils.addChildAndName(header, "time", FPYXmlUtils.getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc", desc);
        // datanlist
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");

        JDomB9Utils.addData(datalist, xmlInfos, Boolean.TRUE);
        return FPYXmlUtils.toBase64Str(document);
    }

    /**
     * 生成明细账或总账Xml
     *
     * @param desc     创建描述
     * @param xmlInfos 待生成数据
     * @param flag     重新归档标识
     * @param isSub    true为明细账，false为总账
     * @return String 生成xml字符串的base64字符串
     */
    public static String createSubledgerXml(String desc, List<Map<String, String>> xmlInfos, String flag, boolean isSub) {
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        // header
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");

        // isSub selects both the doctype and the addData flag: true gives detailb with TRUE, and
        // false gives ledger with FALSE.
        JDomB9Utils.addChildAndName(header, "doctype", isSub ? "detailb" : "ledger");
        JDomB9Utils.addChildAndName(header, "creater", FPYXmlUtils.getSysName());
        JDomB9Utils.addChildAndName(header, "time", FPYXmlUtils.getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc", desc);
        // datanlist
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");

        JDomB9Utils.addData(datalist, xmlInfos, isSub);
        return FPYXmlUtils.toBase64Str(document);
    }

    /**
     * cas电子回单归档
     */
    public static String createElecreceiptXml(Map<Long, DynamicObject> receiptDys,
                                              Map<String, Set<Long>> refBilltypeAndIds, Map<String, Map<Long, Set<Long>>> receiptIdMap,
                                              Map<String, Object> imageMap, Map<String, Map<Long, Set<Long>>> billAndRefvoucherIds, String flag, Map<Long, String> recIdUrlMap) {
        // Writes one data element per bank receipt, not per bill. For each bill type and bill id
        // it finds the linked receipt ids, then writes each receipt's fields, the bill's related
        // vouchers and images, and the receipt file. A receipt linked to two bills therefore
        // appears twice.
        Map<String, String> billTypeAndNameMap = new HashMap<>();
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        // header
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "bankReturn");
        JDomB9Utils.addChildAndName(header, "creater", FPYXmlUtils.getSysName());
        JDomB9Utils.addChildAndName(header, "time", FPYXmlUtils.getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc", ResManager.loadKDString("CAS电子回单", "FPYXmlUtils_0", "fi-aef-common", new Object[0]));

        // datanlist
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");

        for (Map.Entry<String, Set<Long>> billReceipt : refBilltypeAndIds.entrySet()) {
            String billType = billReceipt.getKey();
            if (!billTypeAndNameMap.containsKey(billType)) {
                String billTypeName = EntityMetadataCache.getDataEntityType(billType).getDisplayName().toString();
                billTypeAndNameMap.put(billType, billTypeName);
            }
            Set<Long> billList = billReceipt.getValue();
            for (Long billId : billList) {
                // receiptIds starts empty, so a type absent from receiptIdMap writes nothing. A
                // present type with no set for this bill yields null, which the next check also
                // skips.
                Set<Long> receiptIds = new HashSet<>();
                if (receiptIdMap.containsKey(billType)) {
                    receiptIds = receiptIdMap.get(billType).get(billId);
                }
                if (receiptIds != null && receiptIds.size() > 0) {
                    for (Long receiptId : receiptIds) {
                        // data
                        Element data = JDomB9Utils.addChildAndName(datalist, "data");
                        DynamicObject dyo = receiptDys.get(receiptId);
                        // A receipt id missing from receiptDys still gets a data element, but
                        // without its own fields. id and tradeid are read with toString directly
                        // and must be non-null; the other fields fall back to the text null.
                        if (dyo != null) {
                            JDomB9Utils.addChildAndName(data, "billid", dyo.get("id").toString());
                            JDomB9Utils.addChildAndName(data, "tradeid", dyo.get("tradeid").toString());
                            JDomB9Utils.addChildAndName(data, "payeeaccount", dyo.get("payeeaccount") == null ? "null" : dyo.get("payeeaccount").toString());
                            JDomB9Utils.addChildAndName(data, "payeename", dyo.get("payeename") == null ? "null" : dyo.get("payeename").toString());
                            JDomB9Utils.addChildAndName(data, "payeebank", dyo.get("payeebank") == null ? "null" : dyo.get("payeebank").toString());
                            JDomB9Utils.addChildAndName(data, "paymentaccount", dyo.get("paymentaccount") == null ? "null" : dyo.get("paymentaccount").toString());
                            JDomB9Utils.addChildAndName(data, "paymentname", dyo.get("paymentname") == null ? "null" : dyo.get("paymentname").toString());
                            JDomB9Utils.addChildAndName(data, "paymentbank", dyo.get("paymentbank") == null ? "null" : dyo.get("paymentbank").toString());
                            JDomB9Utils.addChildAndName(data, "tradedate",  dyo.get("tradedate") == null ? "null" : dyo.get("tradedate").toString());
                            JDomB9Utils.addChildAndName(data, "currency", dyo.get("currency") == null ? "null" : dyo.get("currency").toString());
                            JDomB9Utils.addChildAndName(data, "amount", dyo.get("amount") == null ? "null" : dyo.get("amount").toString());
                            JDomB9Utils.addChildAndName(data, "postscript", dyo.get("postscript") == null ? "null" : dyo.get("postscript").toString());
                            JDomB9Utils.addChildAndName(data, "ismainbill", "true");
                        }


                        // 关联单据列表
                        Element refbilllist = JDomB9Utils.addChildAndName(data, "refbill-list");
                        // billAndRefvoucherIds must hold an entry for every bill type in
                        // refBilltypeAndIds, because its inner map is read without a null check.
                        Set<Long> ids = billAndRefvoucherIds.get(billType).get(billId);
                        if (ids != null && !ids.isEmpty()) {
                            JDomB9Utils.addChildAndNameForRefbills(refbilllist, "refbill", ids);
                        }

                        // imageMap may be null here, in which case no image block is written.
                        if (imageMap != null) {
                            Map<String, Map<Long, List<String>>> numbermap = (Map<String, Map<Long, List<String>>>) imageMap.get("numbermap");
                            if (numbermap != null && numbermap.size() > 0 && numbermap.get(billType) != null &&
                                    numbermap.get(billType).get(billId) != null && numbermap.get(billType).get(billId).size() > 0) {
                                Element imagesys = JDomB9Utils.addChildAndName(data, "imagesys");
                                JDomB9Utils.addChildAndName(imagesys, "imagesystype", imageMap.get("imagesystype") == null ? "null" : (String) imageMap.get("imagesystype"));
                                JDomB9Utils.addChildAndName(imagesys, "imagesysip", imageMap.get("imagesysip") == null ? "null" : (String) imageMap.get("imagesysip"));
                                JDomB9Utils.addChildAndName(imagesys, "imagesysport", imageMap.get("imagesysport") == null ? "null" : (String) imageMap.get("imagesysport"));
                                Element imagelist = JDomB9Utils.addChildAndName(data, "image-list");
                                List<String> imagenumbers = numbermap.get(billType).get(billId);
                                for (String imagenumber : imagenumbers) {
                                    Element image = JDomB9Utils.addChildAndName(imagelist, "image");
                                    JDomB9Utils.addChildAndName(image, "imagenumber", imagenumber);

                                }
                            }
                        }
                        Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
                        // The file element is added only when recIdUrlMap has content, and its
                        // name comes from ElecreceiptUtils.getFileName applied to this receipt's
                        // URL.
                        if (recIdUrlMap != null && recIdUrlMap.size() > 0) {
                            Element urlFile = JDomB9Utils.addChildAndName(filelist, "file");
                            JDomB9Utils.addChildAndName(urlFile, "name", ElecreceiptUtils.getFileName(recIdUrlMap.get(receiptId)));
                            JDomB9Utils.addChildAndName(urlFile, "srcname", ElecreceiptUtils.getFileName(recIdUrlMap.get(receiptId)));
                        }
                        // year is the current year, taken from the yyyy-MM string (1234-05 gives
                        // 1234), not a year from the receipt.
                        JDomB9Utils.addChildAndName(data, "year", getTimeStr().substring(0, 4));
                    }
                }
            }
        }
        return FPYXmlUtils.toBase64Str(document);
    }

    /**
     * 月度报告xml
     */
    public static String createMRptXml(Map<String, String> rptUrlMap, Map<String, String> rptGetNameMap,
                                       Map<String, String> rptGetOrgMap, String flag, String bcmfyName, String bcmperiodName) {
        // Writes one data element per entry of rptUrlMap. Each key must have at least three
        // underscore-separated parts: for key a_b_c_d, the id is rpt_c, billid is c and the file
        // is a_b_c_d.pdf. Each rptGetOrgMap value must have the form number_name; a value without
        // an underscore makes index 1 throw.
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        // header
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "monthReport");
        JDomB9Utils.addChildAndName(header, "creater", FPYXmlUtils.getSysName());
        JDomB9Utils.addChildAndName(header, "time", FPYXmlUtils.getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc", ResManager.loadKDString("月度财务报告", "FPYXmlUtils_1", "fi-aef-common", new Object[0]));

        // datanlist
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");

        for (Map.Entry<String, String> rptAllUrlMap : rptUrlMap.entrySet()) {
            String rptAllUrlKey = rptAllUrlMap.getKey();
            String allUrl = rptAllUrlMap.getValue();

            Element data = JDomB9Utils.addChildAndName(datalist, "data");

            JDomB9Utils.addChildAndName(data, "id", "rpt_" + rptAllUrlKey.split("_")[2]);
            JDomB9Utils.addChildAndName(data, "billid", rptAllUrlKey.split("_")[2]);
            JDomB9Utils.addChildAndName(data, "voucherorgnumber", rptGetOrgMap.get(rptAllUrlKey) == null ? "null" : rptGetOrgMap.get(rptAllUrlKey).split("_")[0]);
            JDomB9Utils.addChildAndName(data, "voucherorgname", rptGetOrgMap.get(rptAllUrlKey) == null ? "null" : rptGetOrgMap.get(rptAllUrlKey).split("_")[1]);
            JDomB9Utils.addChildAndName(data, "reporttype", rptGetNameMap.get(rptAllUrlKey) == null ? "null" : rptGetNameMap.get(rptAllUrlKey));
            // Every entry shares the one period built from bcmfyName and bcmperiodName.
            JDomB9Utils.addChildAndName(data, "period", FPYXmlUtils.bulidRptPeriod(bcmfyName, bcmperiodName));

            Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
            Element urlFile = JDomB9Utils.addChildAndName(filelist, "file");
            JDomB9Utils.addChildAndName(urlFile, "name", rptAllUrlKey + ".pdf");
            JDomB9Utils.addChildAndName(urlFile, "srcname", rptAllUrlKey + ".pdf");

        }
        return FPYXmlUtils.toBase64Str(document);
    }

    /**
     * 季度报告xml
     */
    public static String createQRptXml(Map<String, String> rptUrlMap, Map<String, String> rptGetNameMap,
                                       Map<String, String> rptGetOrgMap, String flag, String bcmfyName, String bcmperiodName) {
        // Same layout as createMRptXml; only the description resource differs.
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        // header
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "monthReport");
        JDomB9Utils.addChildAndName(header, "creater", FPYXmlUtils.getSysName());
        JDomB9Utils.addChildAndName(header, "time", FPYXmlUtils.getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc", ResManager.loadKDString("季度财务报告", "FPYXmlUtils_2", "fi-aef-common", new Object[0]));

        // datanlist
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");

        for (Map.Entry<String, String> rptAllUrlMap : rptUrlMap.entrySet()) {
            String rptAllUrlKey = rptAllUrlMap.getKey();
            String allUrl = rptAllUrlMap.getValue();

            Element data = JDomB9Utils.addChildAndName(datalist, "data");

            JDomB9Utils.addChildAndName(data, "id", "rpt_" + rptAllUrlKey.split("_")[2]);
            JDomB9Utils.addChildAndName(data, "billid", rptAllUrlKey.split("_")[2]);
            JDomB9Utils.addChildAndName(data, "voucherorgnumber", rptGetOrgMap.get(rptAllUrlKey) == null ? "null" : rptGetOrgMap.get(rptAllUrlKey).split("_")[0]);
            JDomB9Utils.addChildAndName(data, "voucherorgname", rptGetOrgMap.get(rptAllUrlKey) == null ? "null" : rptGetOrgMap.get(rptAllUrlKey).split("_")[1]);
            JDomB9Utils.addChildAndName(data, "reporttype", rptGetNameMap.get(rptAllUrlKey) == null ? "null" : rptGetNameMap.get(rptAllUrlKey));
            JDomB9Utils.addChildAndName(data, "period", FPYXmlUtils.bulidRptPeriod(bcmfyName, bcmperiodName));

            Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
            Element urlFile = JDomB9Utils.addChildAndName(filelist, "file");
            JDomB9Utils.addChildAndName(urlFile, "name", rptAllUrlKey + ".pdf");
            JDomB9Utils.addChildAndName(urlFile, "srcname", rptAllUrlKey + ".pdf");

        }
        return FPYXmlUtils.toBase64Str(document);
    }

    /**
     * 年度报告xml
     */
    public static String createARptXml(Map<String, String> rptUrlMap, Map<String, String> rptGetNameMap,
                                       Map<String, String> rptGetOrgMap, String flag, String bcmfyName, String bcmperiodName) {
        // Same as createMRptXml, plus year (the first four characters of bcmfyName) and a fixed
        // barcode. bcmfyName must be at least four characters long, or substring throws.
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        // header
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "monthReport");
        JDomB9Utils.addChildAndName(header, "creater", FPYXmlUtils.getSysName());
        JDomB9Utils.addChildAndName(header, "time", FPYXmlUtils.getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc", ResManager.loadKDString("年度财务报告", "FPYXmlUtils_3", "fi-aef-common", new Object[0]));

        // datanlist
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");

        for (Map.Entry<String, String> rptAllUrlMap : rptUrlMap.entrySet()) {
            String rptAllUrlKey = rptAllUrlMap.getKey();
            String allUrl = rptAllUrlMap.getValue();

            Element data = JDomB9Utils.addChildAndName(datalist, "data");

            JDomB9Utils.addChildAndName(data, "id", "rpt_" + rptAllUrlKey.split("_")[2]);
            JDomB9Utils.addChildAndName(data, "billid", rptAllUrlKey.split("_")[2]);
            JDomB9Utils.addChildAndName(data, "voucherorgnumber", rptGetOrgMap.get(rptAllUrlKey) == null ? "null" : rptGetOrgMap.get(rptAllUrlKey).split("_")[0]);
            JDomB9Utils.addChildAndName(data, "voucherorgname", rptGetOrgMap.get(rptAllUrlKey) == null ? "null" : rptGetOrgMap.get(rptAllUrlKey).split("_")[1]);
            JDomB9Utils.addChildAndName(data, "reporttype", rptGetNameMap.get(rptAllUrlKey) == null ? "null" : rptGetNameMap.get(rptAllUrlKey));
            JDomB9Utils.addChildAndName(data, "period", FPYXmlUtils.bulidRptPeriod(bcmfyName, bcmperiodName));
            JDomB9Utils.addChildAndName(data, "year", bcmfyName.substring(0, 4));
            JDomB9Utils.addChildAndName(data, "barcode", "001");

            Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
            Element urlFile = JDomB9Utils.addChildAndName(filelist, "file");
            JDomB9Utils.addChildAndName(urlFile, "name", rptAllUrlKey + ".pdf");
            JDomB9Utils.addChildAndName(urlFile, "srcname", rptAllUrlKey + ".pdf");

        }
        return FPYXmlUtils.toBase64Str(document);
    }

    /**
     * 生成电子对账单xml
     *
     * @return String 生成xml字符串的base64字符串
     */
    public static String createElecXml(DataSet set, Map<Long, String> billFileNameMap, String billName,
                                       Map<Long, List<Attach>> attachMap, String billType, Map<Long, List<DynamicObject>> entryRows, String flag) {
        // Writes one data element per statement row of set. Each statement's entry rows are
        // scanned twice: first by getDecimalValue for totals and counts, then again to write one
        // jeline per transaction. entryRows must hold a list for every row id, because both passes
        // dereference it.
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        // header
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "elecstatement");
        JDomB9Utils.addChildAndName(header, "creater", FPYXmlUtils.getSysName());
        JDomB9Utils.addChildAndName(header, "time", FPYXmlUtils.getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);
        JDomB9Utils.addChildAndName(header, "desc", billName);
        // datanlist
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");

        for (Row row : set) {

            // The row id keys entryRows, billFileNameMap and attachMap.
            Long billId = row.getLong("id");
            List<DynamicObject> entrys = entryRows.get(billId);

            Set<String> tradetypeSet = new HashSet<>(2);
            // 下标0为借方，下标1为贷方
            BigDecimal[] amounts = {BigDecimal.ZERO, BigDecimal.ZERO};
            // nums counts entries by direction in the same slots: index 0 for tradetype "0", and
            // index 1 for every other value, including null.
            int[] nums = {0, 0};

            // Fills amounts, nums and tradetypeSet in place. For example, entries with tradetypes
            // 0, 0 and 1 give nums {2, 1} and a set of two values.
            FPYXmlUtils.getDecimalValue(amounts, nums, entrys, tradetypeSet);
            BigDecimal debitBigDecimal = amounts[0];
            BigDecimal creditBigDecimal = amounts[1];
            int debitnum = nums[0];
            int creditnum = nums[1];

            // The label defaults to the all-directions text. It narrows only when exactly one
            // distinct tradetype occurs: to the debit text for "0" and to the credit text for any
            // other single value, including null. A statement with no entries keeps the default.
            String tradetypeString = ResManager.loadKDString("全部", "FPYXmlUtils_4", "fi-aef-common", new Object[0]);
            if (tradetypeSet.size() == 1) {
                if ("0".equals(tradetypeSet.iterator().next())) {
                    tradetypeString = ResManager.loadKDString("借", "FPYXmlUtils_5", "fi-aef-common", new Object[0]);
                } else {
                    tradetypeString = ResManager.loadKDString("贷", "FPYXmlUtils_6", "fi-aef-common", new Object[0]);
                }
            }

            //档案列表
            Element data = JDomB9Utils.addChildAndName(datalist, "data");
            JDomB9Utils.addChildAndName(data, "billid", row.getString("id"));
            JDomB9Utils.addChildAndName(data, "accountdate", DateUtil.getShortStr(row.getDate("period"))); //记账日期取值期间
            JDomB9Utils.addChildAndName(data, "tradetype", tradetypeString);
            JDomB9Utils.addChildAndName(data, "period", DateUtil.getShortStr(row.getDate("period")));
            JDomB9Utils.addChildAndName(data, "accountname", row.getString("accountname"));
            JDomB9Utils.addChildAndName(data, "accountno", row.getString("accountno"));
            JDomB9Utils.addChildAndName(data, "currency", row.getString("currency"));
            JDomB9Utils.addChildAndName(data, "debitamount", debitBigDecimal.toString()); // 借贷方总金额
            JDomB9Utils.addChildAndName(data, "creditamount", creditBigDecimal.toString());
            JDomB9Utils.addChildAndName(data, "debitnum", debitnum + "");  //借方笔数
            JDomB9Utils.addChildAndName(data, "creditnum", creditnum + ""); //贷方笔数


            //交易流水列表
            Element jlinelist = JDomB9Utils.addChildAndName(data, "jeline-list");
            // tradetypeString is reused for each line. The line amount takes debitamount when the
            // line's tradetype is "0" and creditamount otherwise, and each defaults to 0 when
            // missing.
            if (entrys.size() > 0) {
                for (DynamicObject dyn : entrys) {
                    Element jline = jlinelist.addElement("jeline");
                    JDomB9Utils.addChildAndName(jline, "accounttime", dyn.getString("accounttime") == null ? "" : dyn.getString("accounttime"));//  交易时间
                    tradetypeString = dyn.getString("tradetype");
                    JDomB9Utils.addChildAndName(jline, "tradetype", tradetypeString == null ? "" : tradetypeString);    //  借贷方向
                    JDomB9Utils.addChildAndName(jline, "amount",
                            "0".equals(tradetypeString) ? (dyn.getString("debitamount") == null ? "0" : dyn.getString("debitamount")) : (dyn.getString("creditamount") == null ? "0" : dyn.getString("creditamount")));    //  交易金额
                    JDomB9Utils.addChildAndName(jline, "accountbalance", dyn.getString("accountbalance") == null ? "0" : dyn.getString("accountbalance"));    //  余额
                    JDomB9Utils.addChildAndName(jline, "oppositeaccount", dyn.getString("oppositeaccount") == null ? "" : dyn.getString("oppositeaccount"));    //  对方账号
                    JDomB9Utils.addChildAndName(jline, "oppositename", dyn.getString("oppositename") == null ? "" : dyn.getString("oppositename"));    //  对方户名
                    JDomB9Utils.addChildAndName(jline, "abstract", dyn.getString("abstract") == null ? "" : dyn.getString("abstract"));    //  摘要
                    JDomB9Utils.addChildAndName(jline, "voucherNum", dyn.getString("voucherNum") == null ? "" : dyn.getString("voucherNum"));    //  凭证编号
                    JDomB9Utils.addChildAndName(jline, "tradeid", dyn.getString("tradeid") == null ? "" : dyn.getString("tradeid"));    //  回单ID
                }
            }

            // file list
            Element filelist = JDomB9Utils.addChildAndName(data, "file-list");
            Element file = JDomB9Utils.addChildAndName(filelist, "file");
            // A missing or empty file name is written as empty text instead of failing.
            String name = billFileNameMap.get(billId);
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(name)) {
                name = "";
            }
            JDomB9Utils.addChildAndName(file, "name", name);
            JDomB9Utils.addChildAndName(file, "srcname", name);

            // Attachments follow the main file, with billId_ prefixes as in the other builders; a
            // null list adds nothing.
            List<Attach> attaches = attachMap.get(billId);
            if (attaches != null) {
                for (Attach attachfile : attaches) {
                    Element attach = filelist.addElement("file");
                    JDomB9Utils.addChildAndName(attach, "name", billId + "_" + attachfile.getFileName());
                    JDomB9Utils.addChildAndName(attach, "srcname", attachfile.getFileName());
                }

            }
        }
        return FPYXmlUtils.toBase64Str(document);
    }

    /**
     * Accumulates into the caller's arrays. Both debitamount and creditamount are added for every
     * entry whatever its direction, with null amounts counted as zero; only the counts depend on
     * tradetype. An empty list leaves everything at its starting values.
     */
    private static void getDecimalValue(BigDecimal[] amounts, int[] nums, List<DynamicObject> entrys, Set<String> tradetypeSet) {
        for (DynamicObject dynamicObject : entrys) {
            tradetypeSet.add(dynamicObject.getString("tradetype"));
            if ("0".equals(dynamicObject.getString("tradetype"))) {
                nums[0]++;
            } else {
                nums[1]++;
            }
            amounts[0] = amounts[0].add(dynamicObject.getBigDecimal("debitamount") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("debitamount"));
            amounts[1] = amounts[1].add(dynamicObject.getBigDecimal("creditamount") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("creditamount"));
        }
    }

    /**
     * 构建报告归档期间
     */
    public static String bulidRptPeriod(String bcmfyName, String bcmperiodName) {
        // Drops the last character of each name and joins the results with a hyphen, padding a
        // two-character period name with a leading zero. 1234X with 3X gives 1234-03, and with 11X
        // gives 1234-11. If either name is null or empty, the result is empty text.
        String rptPeriod = "";
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(bcmfyName) && !kd.bos.dataentity.utils.StringUtils.isEmpty(bcmperiodName)) {
            String periodString = "";
            if (bcmperiodName.length() == 2) {
                periodString = "0" + bcmperiodName.substring(0, bcmperiodName.length() - 1);
            } else {
                periodString = bcmperiodName.substring(0, bcmperiodName.length() - 1);
            }
            rptPeriod = bcmfyName.substring(0, bcmfyName.length() - 1) + "-" + periodString;
        }
        return rptPeriod;
    }

    /**
     * Splits only a six-character value into four and two characters joined by a hyphen, e.g.
     * 123405 becomes 1234-05. Null, empty and other-length values are returned as given.
     */
    public static String dealPeriodNumber(String periodNumber) {
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(periodNumber) && periodNumber.length() == 6) {
            periodNumber = periodNumber.substring(0, 4) + "-" + periodNumber.substring(4, 6);
        }
        return periodNumber;
    }

    /**
     * Writes the main file first, then each attachment with voucherId_ prefixed to its name:
     * voucher 42 and a.pdf give name 42_a.pdf and srcname a.pdf. A null or empty attaches list
     * adds nothing after the main file.
     */
    public static void addFiles(Element filelist, String fileNodeName, List<Attach> attaches, String voucherId, String fileName) {
        Element mainfile = filelist.addElement(fileNodeName);
        JDomB9Utils.addChildAndName(mainfile, "name", fileName);
        JDomB9Utils.addChildAndName(mainfile, "srcname", fileName);
        if (attaches != null && !attaches.isEmpty()) {
            for (Attach attach : attaches) {
                String name = attach.getFileName();
                Element file = filelist.addElement(fileNodeName);
                JDomB9Utils.addChildAndName(file, "name", voucherId + "_" + name);
                JDomB9Utils.addChildAndName(file, "srcname", name);
            }
        }
    }

    /**
     * Localized creator name, written to the header of every document.
     */
    private static String getSysName() {
        return ResManager.loadKDString("苍穹", "FPYXmlUtils_7", "fi-aef-common", new Object[0]);
    }

    /**
     * Current year and month as yyyy-MM. A new formatter is made on each call because
     * SimpleDateFormat is not thread-safe.
     */
    private static String getTimeStr() {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM");
        return simpleDateFormat.format(date);
    }

    /**
     * Header timestamp to the second, also formatted with a new formatter on each call for the
     * same reason.
     */
    private static String getLongTimeStr() {
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(date);
    }

    /**
     * Writes the tree with dom4j's XMLWriter into memory and Base64-encodes the bytes; an
     * IOException becomes a KDBizException. Both streams are closed in finally, and an IOException
     * while closing is only logged, so it does not replace the returned value or the exception
     * already thrown.
     */
    private static String toBase64Str(Document document) {
        ByteArrayOutputStream byteOut = null;
        XMLWriter xmlWriter = null;
        try {
            byteOut = new ByteArrayOutputStream();
            xmlWriter = new XMLWriter(byteOut);
            xmlWriter.write(document);
            return Base64.getEncoder().encodeToString(byteOut.toByteArray());
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("Documen转化为byte[]失败。", "CreateXmlUtil_1", "fi-aef-common", new Object[0]));
        } finally {
            if (byteOut != null) {
                try {
                    byteOut.close();
                } catch (IOException e) {
                    LogUtil.printLog(logger, ResManager.loadKDString("关闭流失败", "FPYXmlUtils_8", "fi-aef-common", new Object[0]));
                }
            }
            if (xmlWriter != null) {
                try {
                    xmlWriter.close();
                } catch (IOException e) {
                    LogUtil.printLog(logger, ResManager.loadKDString("关闭流失败", "FPYXmlUtils_8", "fi-aef-common", new Object[0]));
                }
            }
        }
    }

    /**
     * 生成固定资产卡片xml。
     */
    public static String createFacardfinXml(ArchiveContext context, List<Bill> list, String desc,
                                            Map<Object, FileDesc> billFileMap, Map<Object, List<Attach>> attachMap, String flag, Set<Object> errIds) {
        // Asset-card document. Its header puts desc before rearchflag, unlike the other builders,
        // and the data rows are written by addFaChildAndName.
        Document document = DocumentHelper.createDocument();
        Element docinfo = document.addElement("docinfo");
        Element header = JDomB9Utils.addChildAndName(docinfo, "header");
        JDomB9Utils.addChildAndName(header, "doctype", "assetscard");
        JDomB9Utils.addChildAndName(header, "creater", FPYXmlUtils.getSysName());
        JDomB9Utils.addChildAndName(header, "time", FPYXmlUtils.getLongTimeStr());
        JDomB9Utils.addChildAndName(header, "desc", desc);
        JDomB9Utils.addChildAndName(header, "rearchflag", flag);

        // datanlist
        Element datalist = JDomB9Utils.addChildAndName(docinfo, "data-list");

        FPYXmlUtils.addFaChildAndName(datalist, list, billFileMap, attachMap, errIds);

        return FPYXmlUtils.toBase64Str(document);
    }


    /**
     * Numbers each bill before the error check, so the ids skip over bills in errIds: with the
     * first of two bills excluded, only id 2 is written. billFileMap must have every id that is
     * not excluded; a null attachMap gives null attachments.
     */
    private static void addFaChildAndName(Element datalist, List<Bill> list, Map<Object, FileDesc> billFileMap
            , Map<Object, List<Attach>> attachMap, Set<Object> errIds) {
        int i = 0;
        for (Bill bill : list) {
            i++;
            Object billId = bill.getBillId();
            if (errIds != null && errIds.size() > 0) {
                if (errIds.contains(billId)) {
                    continue;
                }
            }
            // addFaData receives the running number, id, period, org number and name, field
            // values, the main file name and the bill's attachment list, which may be null.
            JDomB9Utils.addFaData(datalist, i, billId, bill.getPeriodNumber(), bill.getOrgNo(), bill.getOrgName(), bill.getField2ValueMap(),
                    billFileMap.get(billId).getName(), attachMap == null ? null : attachMap.get(billId));
        }


    }
}
