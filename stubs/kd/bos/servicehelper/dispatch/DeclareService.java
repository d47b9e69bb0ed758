package kd.bos.servicehelper.dispatch;
/* Stand-in for the host platform (taxc/bdtaxr ArchiveService): tax declarations are rows of the store entity
 * "bdtaxr_declare" (id, billno, org, templatetype, period "yyyy-MM", startdate, enddate, taxcode, taxname,
 * taxpayername, taxnumber). Prints each declaration of the org and template type inside the date range to a PDF in the
 * temp file cache; answers the JSON list of {id, billno, filename, period, startdate, enddate, tax fields, url}. */

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.print.service.PrintRenderer;

public class DeclareService {
    public static String createDeclareTempFile(Object orgId, String startDate, String endDate, String templateType) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", orgId));
        filters.add(new QFilter("startdate", ">=", startDate));
        filters.add(new QFilter("enddate", "<=", endDate));
        if (templateType != null) {
            filters.add(new QFilter("templatetype", "=", templateType));
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        List<Map<String, Object>> files = new ArrayList<>();
        for (DynamicObject d : EntityStore.load("bdtaxr_declare", filters.toArray(new QFilter[0]))) {
            Date start = d.getDate("startdate");
            String billno = d.getString("billno");
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("id", d.getLong("id"));
            file.put("billno", billno);
            file.put("filename", billno + ".pdf");
            file.put("period", d.getString("period") != null ? d.getString("period") : new SimpleDateFormat("yyyy-MM").format(start));
            file.put("startdate", day.format(start));
            file.put("enddate", day.format(d.getDate("enddate")));
            for (String p : new String[] {"taxcode", "taxname", "taxpayername", "taxnumber"}) {
                file.put(p, d.getString(p));
            }
            file.put("url", PrintRenderer.saveToTemp(billno + ".pdf", PrintRenderer.pdf("Declaration " + billno, PrintRenderer.describe(d))));
            files.add(file);
        }
        // ids as long literals (123L) so that they read back as Long
        return JSON.toJSONString(files).replaceAll("\"id\":(-?\\d+)", "\"id\":$1L");
    }
}
