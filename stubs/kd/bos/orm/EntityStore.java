/* Stand-in for the host platform (kd.bos): the in-memory entity store behind the query and persistence services.
 * Rows keep references as ids (or embedded objects) and entries as collections. */
package kd.bos.orm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EntityStore {
    private static final Map<String, BillEntityType> TYPES = new HashMap<>();
    /**
     * Entities and rows live only in these static maps in process memory, shared by every caller
     * and lost on restart or clear(), unlike the platform, which keeps them in its database.
     */
    private static final Map<String, List<DynamicObject>> DATA = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000L);
    private static final Pattern CONCAT = Pattern.compile("concat\\s*\\((.*)\\)", Pattern.CASE_INSENSITIVE);

    private EntityStore() {
    }

    /** Adds the entities and rows of a data file's text: {"entities": {...}, "data": {entity: [rows]}}. */
    public static synchronized void load(String jsonText) {
        JSONObject root = JSON.parseObject(jsonText);
        JSONObject entities = root.getJSONObject("entities");
        if (entities != null) {
            for (String name : entities.keySet()) {
                JSONObject e = entities.getJSONObject(name);
                MainEntityType t = type(name);
                if (e.containsKey("name")) {
                    t.setDisplayName(new LocaleString(e.getString("name")));
                }
                if (e.containsKey("mainOrg")) {
                    t.setMainOrg(e.getString("mainOrg"));
                }
                if (e.containsKey("billNo")) {
                    t.setBillNo(e.getString("billNo"));
                }
                declare(t, e);
            }
        }
        JSONObject data = root.getJSONObject("data");
        if (data != null) {
            for (String name : data.keySet()) {
                for (Object row : data.getJSONArray(name)) {
                    put(toObject(type(name), (JSONObject) row));
                }
            }
        }
    }

    public static void loadFile(String path) {
        try {
            load(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void clear() {
        TYPES.clear();
        DATA.clear();
    }

    /** The live rows of an entity. */
    public static synchronized List<DynamicObject> rows(String entity) {
        return DATA.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public static synchronized MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity, BillEntityType::new);
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static void declare(DynamicObjectType t, JSONObject e) {
        JSONObject refs = e.getJSONObject("refs");
        if (refs != null) {
            for (String p : refs.keySet()) {
                t.getRefs().put(p, refs.getString(p));
            }
        }
        JSONObject entries = e.getJSONObject("entries");
        if (entries != null) {
            for (String p : entries.keySet()) {
                declare(t.getEntries().computeIfAbsent(p, DynamicObjectType::new), entries.getJSONObject(p));
            }
        }
    }

    private static DynamicObject toObject(DynamicObjectType t, JSONObject json) {
        DynamicObject o = new DynamicObject(t);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String p = e.getKey();
            Object v = e.getValue();
            if (v instanceof JSONArray) {
                DynamicObjectCollection c = new DynamicObjectCollection(t.getEntries().computeIfAbsent(p, DynamicObjectType::new));
                for (Object r : (JSONArray) v) {
                    c.add(toObject(c.getDynamicObjectType(), (JSONObject) r));
                }
                v = c;
            } else if (v instanceof JSONObject) {
                String ref = t.getRefs().get(p);
                v = toObject(ref == null ? new DynamicObjectType(p) : type(ref), (JSONObject) v);
            } else if (v instanceof Integer || v instanceof Long) {
                v = ((Number) v).longValue();
            } else if (v instanceof Number) {
                v = new BigDecimal(v.toString());
            }
            o.getValues().put(p, v);
        }
        return o;
    }

    /** Stores a copy of a row (replacing the row with the same id); gives it and its entry rows ids first. */
    public static synchronized void put(DynamicObject o) {
        // A save here changes the stored rows at once, with no transaction to roll it back, unlike
        // the platform, where a failed database transaction undoes it.
        assignIds(o);
        String entity = o.getDataEntityType().getName();
        DynamicObject copy = copy(o, true);
        int i = indexOf(entity, o.get("id"));
        if (i < 0) {
            rows(entity).add(copy);
        } else {
            rows(entity).set(i, copy);
        }
    }

    private static void assignIds(DynamicObject o) {
        if (Values.isEmptyId(o.getValues().get("id"))) {
            o.set("id", newId());
        }
        for (Object v : o.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    assignIds(r);
                }
            }
        }
    }

    /** Deep copy; for storing, a reference to a store entity is kept as its id and declared on the type. */
    public static DynamicObject copy(DynamicObject o, boolean forStore) {
        DynamicObjectType t = o.getDataEntityType();
        DynamicObject c = new DynamicObject(t);
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection dst = new DynamicObjectCollection(src.getDynamicObjectType());
                for (DynamicObject r : src) {
                    dst.add(copy(r, forStore));
                }
                v = dst;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                String refEntity = ref.getDataEntityType().getName();
                if (forStore && ref.getDataEntityType() instanceof MainEntityType && indexOf(refEntity, ref.get("id")) >= 0) {
                    t.getRefs().putIfAbsent(e.getKey(), refEntity);
                    v = ref.get("id");
                } else {
                    v = copy(ref, forStore);
                }
            }
            c.getValues().put(e.getKey(), v);
        }
        return c;
    }

    /** A copy of the row of the entity with that id, or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        int i = indexOf(entity, id);
        return i < 0 ? null : copy(rows(entity).get(i), false);
    }

    private static synchronized int indexOf(String entity, Object id) {
        Object key = Values.key(id);
        List<DynamicObject> rows = rows(entity);
        for (int i = 0; key != null && i < rows.size(); i++) {
            if (key.equals(Values.key(rows.get(i).get("id")))) {
                return i;
            }
        }
        return -1;
    }

    /** Copies of the rows that pass all filters (null entries are skipped). */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject r : rows(entity)) {
            if (test(new View(r, null, null), filters)) {
                result.add(copy(r, false));
            }
        }
        return result;
    }

    /** Removes the rows that pass all filters; returns how many. */
    public static synchronized int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (Iterator<DynamicObject> it = rows(entity).iterator(); it.hasNext(); ) {
            if (test(new View(it.next(), null, null), filters)) {
                it.remove();
                n++;
            }
        }
        return n;
    }

    /**
     * Runs a query: select items "path", "path alias", "path as alias", "concat(p1,p2) as alias";
     * a path through an entry gives one row per entry row. Rows are keyed by alias, else by the path.
     */
    public static synchronized List<Map<String, Object>> query(String entity, String select, QFilter[] filters, String orderBy) {
        Map<String, String[]> items = new LinkedHashMap<>();
        for (String item : splitTopLevel(select)) {
            String[] parts = item.trim().split("\\s+(?i:as\\s+)?(?=[^\\s)]+$)");
            String expr = parts[0].trim();
            Matcher m = CONCAT.matcher(expr);
            items.put(parts.length > 1 ? parts[1].trim() : expr, m.matches() ? splitTopLevel(m.group(1)).toArray(new String[0]) : new String[] {expr});
        }
        List<String[]> order = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String o : orderBy.split(",")) {
                order.add(o.trim().split("\\s+"));
            }
        }
        List<String> paths = new ArrayList<>();
        for (String[] exprs : items.values()) {
            paths.addAll(Arrays.asList(exprs));
        }
        for (String[] o : order) {
            paths.add(o[0]);
        }
        List<View> views = new ArrayList<>();
        for (DynamicObject r : rows(entity)) {
            String entry = null;
            for (String p : paths) {
                String head = p.trim().split("\\.")[0];
                if (entry == null && p.contains(".") && (r.getValues().get(head) instanceof DynamicObjectCollection
                        || r.getDataEntityType().getEntries().containsKey(head))) {
                    entry = head;
                }
            }
            DynamicObjectCollection entries = entry == null ? null : (DynamicObjectCollection) r.get(entry);
            if (entries == null || entries.isEmpty()) {
                views.add(new View(r, entry, null));
            } else {
                for (DynamicObject e : entries) {
                    views.add(new View(r, entry, e));
                }
            }
        }
        views.removeIf(v -> !test(v, filters));
        Comparator<View> cmp = (a, b) -> 0;
        for (String[] o : order) {
            Comparator<View> c = (a, b) -> Values.compare(first(a.apply(o[0])), first(b.apply(o[0])));
            cmp = cmp.thenComparing(o.length > 1 && "desc".equalsIgnoreCase(o[1]) ? c.reversed() : c);
        }
        views.sort(cmp);
        List<Map<String, Object>> result = new ArrayList<>();
        for (View v : views) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (Map.Entry<String, String[]> item : items.entrySet()) {
                String[] exprs = item.getValue();
                Object value;
                if (exprs.length == 1) {
                    value = Values.plain(first(v.apply(exprs[0])));
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (String p : exprs) {
                        String s = Values.str(first(v.apply(p.trim())));
                        sb.append(s == null ? "" : s);
                    }
                    value = sb.toString();
                }
                row.put(item.getKey(), value);
            }
            result.add(row);
        }
        return result;
    }

    private static List<String> splitTopLevel(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            } else if (ch == ',' && depth == 0) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        parts.removeIf(p -> p.trim().isEmpty());
        return parts;
    }

    private static Object first(Object v) {
        if (v instanceof List) {
            List<?> l = (List<?>) v;
            return l.isEmpty() ? null : l.get(0);
        }
        return v;
    }

    private static boolean test(View v, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(v)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** One header row, bound to one row of one of its entries (or none); gives the value of a path. */
    private static final class View implements java.util.function.Function<String, Object> {
        private final DynamicObject head;
        private final String entry;
        private final DynamicObject entryRow;

        View(DynamicObject head, String entry, DynamicObject entryRow) {
            this.head = head;
            this.entry = entry;
            this.entryRow = entryRow;
        }

        @Override
        public Object apply(String path) {
            if (entry != null && path.startsWith(entry + ".")) {
                return entryRow == null ? null : value(entryRow, path.substring(entry.length() + 1));
            }
            return value(head, path);
        }

        /** A path through an unbound entry gives the list of the entry rows' values. */
        private static Object value(DynamicObject o, String path) {
            int dot = path.indexOf('.');
            if (dot > 0 && !o.getValues().containsKey(path)) {
                Object h = o.get(path.substring(0, dot));
                if (h instanceof Collection) {
                    List<Object> all = new ArrayList<>();
                    for (DynamicObject r : (DynamicObjectCollection) h) {
                        Object v = value(r, path.substring(dot + 1));
                        if (v instanceof Collection) {
                            all.addAll((Collection<?>) v);
                        } else {
                            all.add(v);
                        }
                    }
                    return all;
                }
                if (h instanceof DynamicObject && !"id".equals(path.substring(dot + 1))) {
                    return value((DynamicObject) h, path.substring(dot + 1));
                }
            }
            // property names in filters and selects are case-insensitive ("uploadWay" finds uploadway)
            if (dot < 0 && !o.getValues().containsKey(path)) {
                for (String k : o.getValues().keySet()) {
                    if (k.equalsIgnoreCase(path)) {
                        path = k;
                        break;
                    }
                }
            }
            return o.getDataEntityType().getRefs().containsKey(path) ? Values.plain(o.getValues().get(path)) : o.get(path);
        }
    }
}
