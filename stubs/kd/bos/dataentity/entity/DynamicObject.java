/* Stand-in for the host platform (kd.bos): a data row as a map of properties.
 * A reference holds the referenced row's id (resolved on get) or an embedded DynamicObject;
 * an entry holds a DynamicObjectCollection. "xxx_id" and "xxx.id" name the raw id of reference xxx. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.Values;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** Live map of the stored values (references as ids or embedded objects). */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        Object v = raw(name);
        String ref = type.getRefs().get(name);
        if (ref != null && v != null && !(v instanceof DynamicObject)) {
            return EntityStore.find(ref, v);
        }
        return v;
    }

    /** The value without resolving a reference id; dotted names go through references. */
    private Object raw(String name) {
        if (values.containsKey(name)) {
            Object v = values.get(name);
            return v == null && type.getEntries().containsKey(name) ? collection(name) : v;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object h = values.get(head);
            if ("id".equals(rest) && !(h instanceof DynamicObjectCollection)) {
                return Values.plain(h);
            }
            Object o = get(head);
            return o instanceof DynamicObject ? ((DynamicObject) o).raw(rest) : null;
        }
        if (name.endsWith("_id")) {
            return Values.plain(values.get(name.substring(0, name.length() - 3)));
        }
        return type.getEntries().containsKey(name) ? collection(name) : null;
    }

    private DynamicObjectCollection collection(String name) {
        DynamicObjectCollection c = new DynamicObjectCollection(type.getEntries().get(name));
        values.put(name, c);
        return c;
    }

    public void set(String name, Object value) {
        if (value instanceof Character) {
            value = value.toString();
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            value = ((Number) value).longValue();
        }
        if (!values.containsKey(name)) {
            int dot = name.indexOf('.');
            if (dot > 0 && "id".equals(name.substring(dot + 1))) {
                values.put(name.substring(0, dot), value);
                return;
            }
            if (dot > 0) {
                Object o = get(name.substring(0, dot));
                if (o instanceof DynamicObject) {
                    ((DynamicObject) o).set(name.substring(dot + 1), value);
                    values.put(name.substring(0, dot), o);
                    return;
                }
            }
            if (name.endsWith("_id")) {
                values.put(name.substring(0, name.length() - 3), value);
                return;
            }
        }
        values.put(name, value);
    }

    public String getString(String name) {
        return Values.str(raw(name));
    }

    public long getLong(String name) {
        Long v = Values.toLong(raw(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.decimal(raw(name));
    }

    public Date getDate(String name) {
        return Values.date(raw(name));
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(Values.bool(raw(name)));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = raw(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : collection(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
