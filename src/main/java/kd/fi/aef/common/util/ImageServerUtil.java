package kd.fi.aef.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class ImageServerUtil {

    /** The configured archive server (aef_serviceconfig), or null when none is configured. */
    public static DynamicObject getImageDynamicObject() {
        // With no filter and several config rows, which row comes back is up to the query.
        return QueryServiceHelper.queryOne("aef_serviceconfig", "id,serviceip,serviceport,username,password,uploadway,requestway", null);
    }
}
