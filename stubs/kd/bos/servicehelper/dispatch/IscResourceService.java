package kd.bos.servicehelper.dispatch;
/* Stand-in for the host platform (isc/iscb IscResourceService, the API center): imports API scripts as rows of the store
 * entity isc_apic_script (number, name, script = the JSON) and runs one: the HTTP request its call parameters describe
 * (url, method, charset, data, headers, cookies, timeout; the script's own values are the defaults), sent for real. */

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class IscResourceService {
    private static final String ENTITY = "isc_apic_script";

    /** Stores the script under the "number" of its JSON; null means imported. */
    public static Object importResourceWithPattern(String json) {
        JSONObject script = JSON.parseObject(json);
        String number = script.getString("number");
        if (number == null || number.isEmpty()) {
            throw new KDBizException("API script without number");
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache(ENTITY, new QFilter("number", "=", number).toArray());
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        }
        row.set("number", number);
        row.set("name", script.getString("name"));
        row.set("script", json);
        SaveServiceHelper.save(new DynamicObject[] {row});
        return null;
    }

    /** Runs script "number" (stored, else resources/number.dts on the class path); returns the response body. */
    public static String execute(String app, String number, Map<String, Object> call) {
        DynamicObject row = BusinessDataServiceHelper.loadSingleFromCache(ENTITY, new QFilter("number", "=", number).toArray());
        String script = row == null ? resource(number) : row.getString("script");
        if (script == null) {
            throw new KDBizException(String.format("No API script %s of app %s.", number, app));
        }
        Map<String, Object> req = new HashMap<>(JSON.parseObject(script));
        req.putAll(call);
        String url = (String) req.get("url");
        String charset = req.get("charset") == null ? "utf-8" : req.get("charset").toString();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(req.get("method") == null ? "POST" : req.get("method").toString().toUpperCase());
            int timeout = req.get("timeout") == null ? 10000 : Integer.parseInt(req.get("timeout").toString());
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            for (Map.Entry<String, Object> h : map(req.get("headers")).entrySet()) {
                c.setRequestProperty(h.getKey(), String.valueOf(h.getValue()));
            }
            StringBuilder cookies = new StringBuilder();
            for (Map.Entry<String, Object> k : map(req.get("cookies")).entrySet()) {
                cookies.append(cookies.length() == 0 ? "" : "; ").append(k.getKey()).append('=').append(k.getValue());
            }
            if (cookies.length() > 0) {
                c.setRequestProperty("Cookie", cookies.toString());
            }
            Object data = req.get("data");
            if (data != null && !"GET".equals(c.getRequestMethod())) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(data.toString().getBytes(charset));
                }
            }
            int code = c.getResponseCode();
            try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
                return in == null ? "" : new String(IOUtils.toByteArray(in), charset);
            }
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("APIC_HTTP", number + ": request to " + url + " failed"));
        }
    }

    private static String resource(String number) {
        try (InputStream in = IscResourceService.class.getClassLoader().getResourceAsStream("resources/" + number + ".dts")) {
            if (in == null) {
                return null;
            }
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("APIC_SCRIPT", "cannot read script " + number));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new HashMap<>();
    }
}
