/*
 * Builds an aef_errorlog record describing an archive failure and returns it without saving it.
 */
package kd.fi.aef.logic.common;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class LoggerUtils {

    /**
     * errorInfo must be non-null; text longer than 500 characters is cut to its first 500, so a
     * 700-character message keeps characters 0 to 499.
     */
    public static DynamicObject generateArchiveErrorLog(String billType, Object billId, Long schemeId, String type, String traceId, String errorInfo) {
    	DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("aef_errorlog");
        obj.set("billtype",billType);//单据
        obj.set("billId", billId);//单据id
        obj.set("schemeid",schemeId);//schemeid
        obj.set("type",type);//异常类型
        obj.set("traceid",traceId);//traceid
        if (errorInfo.length() > 500) {//异常信息
            obj.set("errorinfo", errorInfo.substring(0, 500));
        } else {
            obj.set("errorinfo", errorInfo);
        }
        // The creator is the current request user and the creation time is the moment this method
        // runs.
        obj.set("creatorid",RequestContext.get().getCurrUserId());
        obj.set("creattime",new Date());
		return obj;
    }

}
