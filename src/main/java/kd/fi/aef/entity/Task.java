package kd.fi.aef.entity;

import kd.bos.servicehelper.DBServiceHelper;

public class Task {
    /**
     * The class holds only a static method, so it is never instantiated.
     */
    private Task() {
    }

    /** A fresh task (page) id. */
    public static String createTaskId() {
        return DBServiceHelper.genStringId();
    }
}
