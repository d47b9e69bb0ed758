/* Stand-in for the host platform (kd.bos): new ids. */
package kd.bos.servicehelper;

import kd.bos.orm.EntityStore;

import java.util.UUID;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return EntityStore.newId();
    }

    public static String genStringId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
