package kd.fi.aef.elec.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class XbrlArchieveUtil {
    /**
     * Ticket types (VAT ordinary, special and toll invoices) whose XBRL needs the supplementary
     * details of the digital archive; fully digital invoices carry everything themselves.
     */
    public static final Set<String> NEED_FIND_VOICEINFO_TICKETTYPRS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "inv_ord_receiver", "inv_spcl_receiver", "inv_tlf_receiver")));

    /**
     * Supplementary details of the bills' invoices of those ticket types, keyed by the invoice's
     * signature number (seqNo): aef_invoicedetail rows (seqno, detail_tag = JSON object of XBRL
     * fields). Invoices without a row are absent.
     */
    public static Map<String, JSONObject> getSeqNoAndJson(Map<Long, List<JSONObject>> billInvoices) {
        Set<String> seqNos = new HashSet<>(16);
        for (List<JSONObject> invoices : billInvoices.values()) {
            for (JSONObject invoice : invoices) {
                // Only invoices of these ticket types with a non-blank seqNo are looked up. All
                // other invoices never appear in the result.
                if (NEED_FIND_VOICEINFO_TICKETTYPRS.contains(invoice.getString("tickettype"))
                        && StringUtils.isNotBlank(invoice.getString("seqNo"))) {
                    seqNos.add(invoice.getString("seqNo"));
                }
            }
        }
        Map<String, JSONObject> result = new HashMap<>(seqNos.size());
        // When no invoice qualifies, the empty mutable map is returned without running a query.
        if (seqNos.isEmpty()) {
            return result;
        }
        for (DynamicObject row : QueryServiceHelper.query("aef_invoicedetail", "seqno,detail_tag",
                new QFilter("seqno", QCP.in, seqNos).toArray())) {
            // Rows with a blank detail_tag are left out. If several rows share a seqno, the last
            // one read wins.
            if (StringUtils.isNotBlank(row.getString("detail_tag"))) {
                // JSON.parseObject throws when detail_tag is not a JSON object.
                result.put(row.getString("seqno"), JSON.parseObject(row.getString("detail_tag")));
            }
        }
        return result;
    }
}
