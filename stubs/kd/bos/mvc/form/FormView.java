package kd.bos.mvc.form;
/* Stand-in for the host platform (kd.bos): a form view: page id, services, controls and a DynamicObject-backed model. */

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class FormView implements IFormView {
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final Map<String, Object> controls = new HashMap<>();
    private String pageId;
    private String formId;
    private IDataModel model;

    public void addService(Class<?> type, Object service) {
        services.put(type, service);
    }

    public void initialize(FormShowParameter parameter) {
        pageId = parameter.getPageId();
        formId = parameter.getFormId();
        model = new Model(formId);
    }

    public Object getControl(String key) {
        return controls.get(key);
    }

    protected void addControl(String key, Object control) {
        controls.put(key, control);
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    public String getFormId() {
        return formId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    private static class Model implements IDataModel {
        private final DynamicObjectType type;
        private DynamicObject data;

        Model(String formId) {
            type = new DynamicObjectType(formId);
            createNewData();
        }

        @Override
        public void setValue(String name, Object value) {
            // A multi-select field given as ids (array or list) holds one row per id, as the platform's does.
            if (value instanceof Object[] || (value instanceof Collection && !(value instanceof DynamicObjectCollection))) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (Object id : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value) {
                    rows.addNew().set("id", id);
                }
                value = rows;
            }
            // The value is only stored and no events are fired, unlike the platform's model, whose
            // setValue raises propertyChanged in the form's plugins.
            data.set(name, value);
        }

        @Override
        public void createNewData() {
            data = new DynamicObject(type);
        }

        @Override
        public DynamicObject getDataEntity() {
            return data;
        }
    }
}
