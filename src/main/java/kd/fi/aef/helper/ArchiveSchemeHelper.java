package kd.fi.aef.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.aef.entity.PrintIdandType;
import kd.fi.aef.entity.PrintTemplate;
import kd.fi.aef.logic.common.LogicUtils;

/**
 * Print templates and archive ranges of archive schemes. A template condition and a scheme range
 * are JSON objects {"field": value, ...}: each pair must hold for the bill (a JSON array value
 * means "one of"), fields as in the bill entity's filters, e.g. {"billstatus": "C", "org.number": ["1001", "1002"]}.
 */
public class ArchiveSchemeHelper {

    /**
     * The print template id: print type 1 = form template id by number; otherwise the bos_print_meta
     * id of that number, or the given value itself when it is no print-meta number (already an id).
     */
    public static String queryPrintId(String numberOrSampleId, int printType) {
        String id = LogicUtils.queryPrintId(numberOrSampleId, printType);
        // For print type 1 the looked-up id is returned even when it is empty. For other types, a
        // null or empty lookup falls back to the given value. For example, printType 2 with an
        // unknown number returns that number unchanged.
        return printType == 1 || StringUtils.isNotEmpty(id) ? id : numberOrSampleId;
    }

    /** Per bill, the print template of the first enabled template whose condition the bill meets; bills without one are absent. */
    public static Map<Long, PrintIdandType> getBillIdAndPrintId(List<PrintTemplate> templates, String billType, Set<Long> billIds) {
        Map<Long, PrintIdandType> result = new HashMap<>(billIds.size());
        // These are the bills still without a template. Each later template queries only these, so
        // the first template that matches a bill wins.
        Set<Long> left = new HashSet<>(billIds);
        for (PrintTemplate template : getTemplateStatusMap(templates)) {
            // Stops querying once every bill has a template.
            if (left.isEmpty()) {
                break;
            }
            // A template without a condition matches every remaining bill, so no later template is
            // reached.
            Set<Long> matched = new HashSet<>(left);
            QFilter condition = getCustomQFilter(billType, template.getCondition());
            if (condition != null) {
                matched.clear();
                try (DataSet rows = QueryServiceHelper.queryDataSet("ArchiveSchemeHelper.getBillIdAndPrintId", billType, "id",
                        new QFilter[] {new QFilter("id", QCP.in, left), condition}, null)) {
                    for (Row row : rows) {
                        matched.add(row.getLong("id"));
                    }
                }
            }
            if (!matched.isEmpty()) {
                // All bills matched by this template share one PrintIdandType, so changing it for
                // one bill changes it for all of them.
                PrintIdandType printIdandType = new PrintIdandType();
                printIdandType.setPrintId(queryPrintId(template.getTemplateNumber(), template.getPrintType()));
                printIdandType.setPrintType(template.getPrintType());
                for (Long id : matched) {
                    result.put(id, printIdandType);
                }
                left.removeAll(matched);
            }
        }
        return result;
    }

    /** The enabled templates, in order: status unset, or anything but "0"/"false". */
    public static List<PrintTemplate> getTemplateStatusMap(List<PrintTemplate> templates) {
        List<PrintTemplate> enabled = new ArrayList<>(templates == null ? 0 : templates.size());
        if (templates != null) {
            for (PrintTemplate template : templates) {
                String status = template.getStatus();
                // "0" is compared case-sensitively and "false" case-insensitively, so "" or "no"
                // still counts as enabled.
                if (!"0".equals(status) && !"false".equalsIgnoreCase(status)) {
                    enabled.add(template);
                }
            }
        }
        return enabled;
    }

    /** The filter of a scheme range / template condition JSON; null when it is blank or has no pair. */
    public static QFilter getCustomQFilter(String billType, String archiveRangeJson) {
        if (StringUtils.isBlank(archiveRangeJson)) {
            return null;
        }
        QFilter filter = null;
        for (Map.Entry<String, Object> pair : JSON.parseObject(archiveRangeJson).entrySet()) {
            // A JSON array is a Collection in fastjson and becomes IN. Every other value,
            // including a nested object, becomes equals.
            QFilter f = new QFilter(pair.getKey(), pair.getValue() instanceof Collection ? QCP.in : QCP.equals, pair.getValue());
            // Pairs are joined by AND, and an object with no pairs leaves the filter null.
            filter = filter == null ? f : filter.and(f);
        }
        return filter;
    }
}
