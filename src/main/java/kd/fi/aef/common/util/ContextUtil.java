package kd.fi.aef.common.util;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;

/**
 * Names of the XBRL files of invoices, receipts and statements: one folder per document,
 * "&lt;ticketType&gt;_&lt;key&gt;", holding "&lt;ticketType&gt;_&lt;key&gt;.xml". The key is the first
 * non-blank of the document's seqNo, receiptno, billid, id and sourcebillno, so the name keeps the
 * ticket type ("bker_receiver" → "…receiver…", which callers turn into the issuer file's name).
 */
public class ContextUtil {
    private static final String[] KEY_FIELDS = {"seqNo", "receiptno", "billid", "id", "sourcebillno"};

    public static String createXBRLFilename(String ticketType, JSONObject json) {
        return createXBRLPath(ticketType, json) + ".xml";
    }

    public static String createXBRLPath(String ticketType, JSONObject json) {
        // "0" is used when every key field is blank, so all such documents of one ticket type
        // share one name.
        String key = "0";
        for (String field : KEY_FIELDS) {
            if (StringUtils.isNotBlank(json.getString(field))) {
                key = json.getString(field);
                break;
            }
        }
        // Backslash, slash, colon, *, ?, quote, <, >, | and whitespace become "_" in both parts.
        // For example, ticket "inv" with key "A/1 2" gives "inv_A_1_2".
        return (ticketType + "_" + key).replaceAll("[\\\\/:*?\"<>|\\s]", "_");
    }
}
