package kd.bos.report;
/* Stand-in for the host platform (kd.bos): the list of a report. A query keeps the store rows of the entity named like
 * the report form whose values match the filter's, for each filter value the row has a property of that name
 * (a row's "period" must lie in the filter's startperiod..endperiod). */

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.orm.EntityStore;
import kd.bos.orm.Values;

public class ReportList {
    private final String formId;
    private final ReportListModel model = new ReportListModel();
    private boolean asynQuery;

    public ReportList(String formId) {
        this.formId = formId;
    }

    public void setAsynQuery(boolean asynQuery) {
        this.asynQuery = asynQuery;
    }

    /** Runs the query (at once, also when asynchronous); the selected object is already part of the filter. */
    public void submitTask(ReportQueryParam param, Object selected) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : EntityStore.load(formId, null)) {
            if (matches(row, param.getFilter().getValues())) {
                rows.add(row);
            }
        }
        model.setRows(rows);
    }

    public Object getReportModel() {
        return model;
    }

    private static boolean matches(DynamicObject row, Map<String, Object> filter) {
        for (Map.Entry<String, Object> f : filter.entrySet()) {
            Collection<Object> wanted = ids(f.getValue());
            Object period = row.getValues().get("period");
            // a row of one period meets the filter's period range
            if (period != null && wanted.size() == 1 && !row.getValues().containsKey(f.getKey())
                    && ("startperiod".equals(f.getKey()) || "endperiod".equals(f.getKey()))) {
                int c = Values.compare(Values.plain(period), wanted.iterator().next());
                if ("startperiod".equals(f.getKey()) ? c < 0 : c > 0) {
                    return false;
                }
                continue;
            }
            if (wanted.isEmpty() || !row.getValues().containsKey(f.getKey())) {
                continue;
            }
            boolean hit = false;
            for (Object have : ids(row.getValues().get(f.getKey()))) {
                for (Object w : wanted) {
                    hit |= Values.same(have, w);
                }
            }
            if (!hit) {
                return false;
            }
        }
        return true;
    }

    /** The plain values of a field value: the ids of a multi-select collection, the id of a reference. */
    private static Collection<Object> ids(Object v) {
        if (v instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) v) {
                ids.add(Values.plain(r.getValues().get("id")));
            }
            return ids;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        return v == null ? Collections.emptyList() : Collections.singletonList(Values.plain(v));
    }
}
