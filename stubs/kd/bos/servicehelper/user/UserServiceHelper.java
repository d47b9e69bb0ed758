/* Stand-in for the host platform (kd.bos): the current user, read from the store entity bos_user. */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The bos_user row of the current user; without a row, an object carrying the context's user name. */
    public static DynamicObject getCurrentUser(String selectFields) {
        RequestContext ctx = RequestContext.get();
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", selectFields,
                new QFilter[]{new QFilter("id", QCP.equals, ctx.getCurrUserId())});
        if (user == null) {
            user = new DynamicObject(new DynamicObjectType("bos_user"));
            user.set("id", ctx.getCurrUserId());
            user.set("name", ctx.getUserName());
            user.set("number", ctx.getUserName());
            user.set("username", ctx.getUserName());
        }
        return user;
    }
}
