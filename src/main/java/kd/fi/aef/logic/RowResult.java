package kd.fi.aef.logic;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Result of handling one row: whether it still needs handling, its key (bill id) and its archive record.
 */
public class RowResult {
    /**
     * Starts true, so a row counts as needing handling until a handler sets this to false.
     */
    private boolean needHandle = true;
    /**
     * Left null until set.
     */
    private Object currenKey;
    private DynamicObject archiveObject;

    public boolean isNeedHandle() {
        return needHandle;
    }

    public void setNeedHandle(boolean needHandle) {
        this.needHandle = needHandle;
    }

    public Object getCurrenKey() {
        return currenKey;
    }

    public void setCurrenKey(Object currenKey) {
        this.currenKey = currenKey;
    }

    public DynamicObject getArchiveObject() {
        return archiveObject;
    }

    public void setArchiveObject(DynamicObject archiveObject) {
        this.archiveObject = archiveObject;
    }
}
