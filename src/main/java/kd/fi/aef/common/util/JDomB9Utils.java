package kd.fi.aef.common.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.fi.aef.entity.BillInfo;
import kd.fi.aef.logic.model.Attach;

import org.dom4j.Element;

/**
 * Builds the archive descriptor XML (dom4j).
 */
public class JDomB9Utils {
    private static final String[] FA_FIELDS = {"assetcode", "assetname", "assettype", "usedept", "usestarttime", "depreciation", "originalvalue", "currency"};

    public static Element addChildAndName(Element parent, String name) {
        return parent.addElement(name);
    }

    /** A child with the text; a null text gives an empty element. */
    public static Element addChildAndName(Element parent, String name, String text) {
        Element child = parent.addElement(name);
        // A null text still adds the element, so readers find the node whether or not it has a
        // value.
        if (text != null) {
            child.setText(text);
        }
        return child;
    }

    /**
     * One node (billid, billtype) per non-zero bill id of the allowed types; null types allow all.
     */
    public static void addChildAndNameForRefbills(Element parent, String node, Map<String, Set<Long>> refBillMap, Set<String> refBillTypes) {
        if (refBillMap == null) {
            return;
        }
        // A null refBillTypes lets every bill type through; ids that are null or 0 are never
        // written.
        refBillMap.forEach((billType, ids) -> {
            if (refBillTypes == null || refBillTypes.contains(billType)) {
                for (Long id : ids) {
                    if (id != null && id != 0L) {
                        addRefbill(parent, node, id, billType);
                    }
                }
            }
        });
    }

    /** One node per voucher, with its bill number and fields from voucherInfoMap when known. */
    public static void addChildAndNameForRefbills(Element parent, String node, Set<Long> voucherIds, Map<Long, BillInfo> voucherInfoMap) {
        // voucherIds must be non-null. Without a BillInfo for an id, only billid and billtype are
        // written.
        for (Long id : voucherIds) {
            Element refbill = addRefbill(parent, node, id, "gl_voucher");
            BillInfo info = voucherInfoMap == null ? null : voucherInfoMap.get(id);
            if (info != null) {
                addChildAndName(refbill, "billno", info.getBillNo());
                if (info.getFieldMap() != null) {
                    info.getFieldMap().forEach((k, v) -> addChildAndName(refbill, k, v));
                }
            }
        }
    }

    /** One node per voucher id. */
    public static void addChildAndNameForRefbills(Element parent, String node, Set<Long> ids) {
        addChildAndNameForRefbills(parent, node, ids, null);
    }

    private static Element addRefbill(Element parent, String node, Long id, String billType) {
        Element refbill = parent.addElement(node);
        addChildAndName(refbill, "billid", String.valueOf(id));
        addChildAndName(refbill, "billtype", billType);
        return refbill;
    }

    /**
     * One data node per ledger row, a child per key; the "file" value goes into its file-list.
     * isSubledger tells detail-ledger (TRUE) from general-ledger rows (FALSE); both share this layout.
     */
    public static void addData(Element datalist, List<Map<String, String>> rows, Boolean isSubledger) {
        for (Map<String, String> row : rows) {
            Element data = addChildAndName(datalist, "data");
            row.forEach((k, v) -> {
                // The "file" value is not written as a child; it is moved into the row's
                // file-list.
                if (!"file".equals(k)) {
                    addChildAndName(data, k, v);
                }
            });
            // A row without "file" gets an empty file-list, because a null main file name adds
            // nothing.
            addFiles(addChildAndName(data, "file-list"), "file", null, null, row.get("file"));
        }
    }

    /** Fixed-asset card data nodes from the card rows, skipping errIds; ids keep the row position. */
    public static void addFaChildAndName(Element datalist, DataSet rows, Map<Long, String> billFileNameMap, Map<Long, List<Attach>> attachMap, Set<Long> errIds) {
        int i = 0;
        for (Row row : rows) {
            // The counter moves before the errIds check, so skipped cards leave gaps. For example,
            // rows 1, 2 and 3 with row 2 in errIds give ids 1 and 3.
            i++;
            Long billId = row.getLong("id");
            if (errIds != null && errIds.contains(billId)) {
                continue;
            }
            Map<String, Object> fields = new LinkedHashMap<>(16);
            for (String field : FA_FIELDS) {
                // usestarttime is written as yyyy-MM-dd, and every other field as the row's string
                // value.
                fields.put(field, "usestarttime".equals(field) ? DateUtil.getTimeStr(row.getDate(field)) : row.getString(field));
            }
            // billFileNameMap must be non-null; a card missing from it gets no main file.
            addFaData(datalist, i, billId, row.getString("periodnumber"), row.getString("orgnumber"), row.getString("orgname"),
                    fields, billFileNameMap.get(billId), attachMap == null ? null : attachMap.get(billId));
        }
    }

    /** One fixed-asset card data node with its fields and its file-list. */
    public static void addFaData(Element datalist, int i, Object billId, String periodNumber, String orgNo, String orgName,
                                 Map<String, Object> fields, String fileName, List<Attach> attaches) {
        Element data = addChildAndName(datalist, "data");
        addChildAndName(data, "id", String.valueOf(i));
        // billId must be non-null, because toString is called on it.
        addChildAndName(data, "billid", billId.toString());
        addChildAndName(data, "period", CreateXmlUtil.dealPeriodNumber(periodNumber));
        addChildAndName(data, "voucherorgnumber", orgNo);
        addChildAndName(data, "voucherorgname", orgName);
        // A null field value gives an empty element rather than the text "null".
        fields.forEach((k, v) -> addChildAndName(data, k, v == null ? null : v.toString()));
        Element filelist = addChildAndName(data, "file-list");
        addFiles(filelist, "file", null, null, fileName);
        if (attaches != null) {
            // cards upload their attachments as <billid>_<name>
            for (Attach attach : attaches) {
                // Card attachments are named without the size part that addFiles inserts, so each
                // name must match how the file was uploaded.
                addFile(filelist, "file", billId + "_" + attach.getFileName(), attach.getFileName());
            }
        }
    }

    /**
     * The main file (when named), then one node per attachment named "&lt;billIdOrNo&gt;_&lt;size&gt;_&lt;name&gt;", as the page units upload them.
     */
    public static void addFiles(Element filelist, String node, List<Attach> attaches, String billIdOrNo, String mainFileName) {
        if (mainFileName != null) {
            // The main file keeps the same name and srcname.
            addFile(filelist, node, mainFileName, mainFileName);
        }
        if (attaches != null) {
            for (Attach attach : attaches) {
                // For example, bill "100", size 2048 and "a.pdf" give "100_2048_a.pdf", while
                // srcname stays "a.pdf".
                addFile(filelist, node, billIdOrNo + "_" + attach.getFileSize() + "_" + attach.getFileName(), attach.getFileName());
            }
        }
    }

    private static void addFile(Element filelist, String node, String name, String srcName) {
        Element file = filelist.addElement(node);
        addChildAndName(file, "name", name);
        addChildAndName(file, "srcname", srcName);
    }
}
