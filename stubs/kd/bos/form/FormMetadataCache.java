package kd.bos.form;
/* Stand-in for the host platform (kd.bos): gives the configuration of a form by id. */

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(formId);
    }
}
