package kd.bos.servicehelper.dispatch;
/* Stand-in for the host platform (fi/bcm ReportPrintMsService): for each org of "orgs" and each template of
 * "templateIds" found in the store's bcm_templateentity, prints the template row and the query (model, scenario, year,
 * period, currency, unit) to a PDF in the temp file cache. Answers "org_model_template" -> URL relative to the host's
 * context URL, plus "type_0" -> the file type. */

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.Values;
import kd.bos.print.service.PrintRenderer;
import kd.bos.url.UrlService;

public class ReportPrintMsService {
    public static Map<String, String> getPrintUrls(Map<String, Object> param) {
        Map<String, String> urls = new HashMap<>();
        String domain = UrlService.getDomainContextUrl() + "/";
        for (Object org : ((Map<?, ?>) param.get("orgs")).keySet()) {
            for (Object templateId : (Collection<?>) param.get("templateIds")) {
                DynamicObject template = EntityStore.find("bcm_templateentity", templateId);
                if (template == null) {
                    continue;
                }
                String key = Values.str(org) + "_" + Values.str(param.get("modelId")) + "_" + Values.str(templateId);
                List<String> lines = new ArrayList<>(PrintRenderer.describe(template));
                for (String p : new String[] {"modelId", "scenarioId", "fyId", "periodId", "currencyId", "dataUnit"}) {
                    lines.add(p + ": " + Values.str(param.get(p)));
                }
                String url = PrintRenderer.saveToTemp(key + ".pdf", PrintRenderer.pdf("Report " + key + " org " + org, lines));
                urls.put(key, url.startsWith(domain) ? url.substring(domain.length()) : url);
            }
        }
        urls.put("type_0", "pdf");
        return urls;
    }
}
