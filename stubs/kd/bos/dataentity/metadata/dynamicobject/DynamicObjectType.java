/* Stand-in for the host platform (kd.bos): type of a DynamicObject: name, references (property to entity) and entries. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DynamicObjectType {
    private final String name;
    private ILocaleString displayName;
    private final Map<String, String> refs = new ConcurrentHashMap<>();
    private final Map<String, DynamicObjectType> entries = new ConcurrentHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
    }

    public String getName() {
        return name;
    }

    public ILocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(ILocaleString displayName) {
        this.displayName = displayName;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** Live map: reference property to referenced entity name. */
    public Map<String, String> getRefs() {
        return refs;
    }

    /** Live map: entry property to entry row type. */
    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }
}
