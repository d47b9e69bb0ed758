package kd.bos.servicehelper.dispatch;
/* Stand-in for the host platform (fi/bcm ReportPrintMsService): reports are rows of the store entity "bcm_reportentity"
 * (id, model, entity = org member, template, scenario, fy, period). Prints each report of the query's model, orgs,
 * templates, scenario, year and period, with its template row, to a PDF in the temp file cache. Answers "org_template_report" -> URL relative
 * to the host's context URL, plus "type_0" -> the file type. */

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.print.service.PrintRenderer;
import kd.bos.url.UrlService;

public class ReportPrintMsService {
    public static Map<String, String> getPrintUrls(Map<String, Object> param) {
        Map<String, String> urls = new HashMap<>();
        String domain = UrlService.getDomainContextUrl() + "/";
        QFilter[] filters = {new QFilter("model", "=", param.get("modelId")), new QFilter("entity", "in", ((Map<?, ?>) param.get("orgs")).keySet()),
                new QFilter("template", "in", param.get("templateIds")), new QFilter("scenario", "=", param.get("scenarioId")),
                new QFilter("fy", "=", param.get("fyId")), new QFilter("period", "=", param.get("periodId"))};
        for (DynamicObject report : EntityStore.load("bcm_reportentity", filters)) {
            DynamicObject template = EntityStore.find("bcm_templateentity", report.getString("template.id"));
            String key = report.getString("entity.id") + "_" + report.getString("template.id") + "_" + report.getString("id");
            List<String> lines = new ArrayList<>(PrintRenderer.describe(report));
            lines.addAll(template == null ? new ArrayList<String>() : PrintRenderer.describe(template));
            for (String p : new String[] {"currencyId", "dataUnit"}) {
                lines.add(p + ": " + Values.str(param.get(p)));
            }
            String url = PrintRenderer.saveToTemp(key + ".pdf", PrintRenderer.pdf("Report " + key, lines));
            urls.put(key, url.startsWith(domain) ? url.substring(domain.length()) : url);
        }
        urls.put("type_0", "pdf");
        return urls;
    }
}
