/* Stand-in for the host platform (kd.bos): calls an OpenAPI by posting the params as JSON. */
package kd.bos.openapi.common.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.url.UrlService;
import kd.bos.util.HttpUtils;

public class OpenApiSdkUtil {
    /** Reply JSON fields status, errorCode, message, data fill the result; a failed request gives status false. */
    public static OpenApiResult invoke(String url, Map<String, Object> params) {
        String full = url.startsWith("http://") || url.startsWith("https://") ? url
                : UrlService.getDomainContextUrl() + (url.startsWith("/") ? "" : "/") + url;
        Map<String, String> headers = new HashMap<>(2);
        headers.put("Content-Type", "application/json;charset=UTF-8");
        OpenApiResult result = new OpenApiResult();
        try {
            JSONObject reply = JSON.parseObject(HttpUtils.post(full, headers, JSON.toJSONString(params), false));
            if (reply == null) {
                throw new IllegalStateException("empty reply from " + full);
            }
            result.setStatus(reply.getBooleanValue("status"));
            result.setErrorCode(reply.getString("errorCode"));
            result.setMessage(reply.getString("message"));
            result.setData(reply.get("data"));
        } catch (RuntimeException e) {
            result.setStatus(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }
}
