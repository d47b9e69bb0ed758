package kd.bos.servicehelper.dispatch;
/* Stand-in for the host platform (fi/cas JournalRptDataService): prints the rows of the journal report entity named by
 * "formid" (cas_bankjournalformrpt / cas_cashjournalformrpt) that match the params' org list and period range (when a
 * row has org / period) to one PDF in the temp file cache; returns its URL (no rows: no URL). */

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.Values;
import kd.bos.print.service.PrintRenderer;

public class JournalRptDataService {
    public static Set<String> getJournalRptDataFileUrl(Map<String, Object> param) {
        String entity = (String) param.get("formid");
        Object org = param.get("org");
        Collection<?> orgs = org instanceof Collection ? (Collection<?>) org : org == null ? null : Collections.singleton(org);
        Object begin = param.get("beginperiod");
        Object end = param.get("endperiod");
        List<String> lines = new ArrayList<>();
        for (DynamicObject row : EntityStore.load(entity, null)) {
            Map<String, Object> v = row.getValues();
            if (orgs != null && v.containsKey("org") && orgs.stream().noneMatch(o -> Values.same(o, v.get("org")))) {
                continue;
            }
            if (v.containsKey("period") && ((begin != null && Values.compare(v.get("period"), begin) < 0)
                    || (end != null && Values.compare(v.get("period"), end) > 0))) {
                continue;
            }
            lines.addAll(PrintRenderer.describe(row));
            lines.add("");
        }
        Set<String> urls = new HashSet<>();
        if (!lines.isEmpty()) {
            urls.add(PrintRenderer.saveToTemp(entity + ".pdf", PrintRenderer.pdf(entity + " org " + orgs + " period " + begin + "-" + end, lines)));
        }
        return urls;
    }
}
