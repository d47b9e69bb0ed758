package kd.bos.entity.report;
/* Stand-in for the host platform (kd.bos): the filter values of a report query (copied from the filter model). */

import java.util.LinkedHashMap;
import java.util.Map;

public class FilterInfo {
    private final Map<String, Object> values;

    public FilterInfo(Map<String, Object> values) {
        this.values = new LinkedHashMap<>(values);
    }

    public Object getValue(String name) {
        return values.get(name);
    }

    public Map<String, Object> getValues() {
        return values;
    }
}
