package kd.bos.form;
/* Stand-in for the host platform (kd.bos): the parameters a form is opened with; createView builds and registers its view. */

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

public class FormShowParameter {
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private String formId;
    private FormConfig formConfig;
    private boolean initializing;

    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setFormConfig(FormConfig formConfig) {
        this.formConfig = formConfig;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public String getPageId() {
        return pageId;
    }

    public Object createView() {
        if (initializing) {
            throw new IllegalStateException("createView before endInit");
        }
        FormView view = newView();
        SessionManager.getCurrent().register(pageId, view);
        return view;
    }

    protected FormView newView() {
        return new FormView();
    }

    public static String toJsonString(FormShowParameter parameter) {
        JSONObject json = new JSONObject(new LinkedHashMap<>());
        json.put("formId", parameter.formId);
        json.put("pageId", parameter.pageId);
        json.put("showType", String.valueOf(parameter.openStyle.getShowType()));
        json.put("customParams", parameter.customParams);
        return json.toJSONString();
    }
}
