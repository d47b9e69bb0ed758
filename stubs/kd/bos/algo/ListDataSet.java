/* Stand-in for the host platform (kd.bos): a DataSet over a list of rows, each row a map keyed by field name. */
package kd.bos.algo;

import kd.bos.orm.Values;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class ListDataSet implements DataSet {
    private final List<Map<String, Object>> rows;
    private int pos;

    public ListDataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MapRow(rows.get(pos++));
    }

    /** An independent cursor over the rows not yet read. */
    @Override
    public DataSet copy() {
        return new ListDataSet(rows.subList(pos, rows.size()));
    }

    @Override
    public DataSet[] splitByGroup(String[] fields) {
        Map<List<Object>, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        while (hasNext()) {
            Map<String, Object> row = rows.get(pos++);
            List<Object> key = new ArrayList<>();
            for (String f : fields) {
                key.add(Values.plain(MapRow.value(row, f)));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        List<DataSet> result = new ArrayList<>();
        for (List<Map<String, Object>> g : groups.values()) {
            result.add(new ListDataSet(g));
        }
        return result.toArray(new DataSet[0]);
    }

    @Override
    public void close() {
        pos = rows.size();
    }

    static final class MapRow implements Row {
        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        /** Field names are matched exactly, else ignoring case. */
        static Object value(Map<String, Object> row, String field) {
            if (row.containsKey(field)) {
                return row.get(field);
            }
            for (Map.Entry<String, Object> e : row.entrySet()) {
                if (e.getKey().equalsIgnoreCase(field)) {
                    return e.getValue();
                }
            }
            throw new IllegalArgumentException("no field " + field + " in " + row.keySet());
        }

        @Override
        public Object get(String field) {
            return value(values, field);
        }

        @Override
        public String getString(String field) {
            return Values.str(get(field));
        }

        @Override
        public Long getLong(String field) {
            Long v = Values.toLong(get(field));
            return v == null ? 0L : v;
        }

        @Override
        public Date getDate(String field) {
            return Values.date(get(field));
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            return Values.decimal(get(field));
        }

        @Override
        public Boolean getBoolean(String field) {
            return Boolean.TRUE.equals(Values.bool(get(field)));
        }
    }
}
