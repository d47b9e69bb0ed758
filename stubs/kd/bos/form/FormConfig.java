package kd.bos.form;
/* Stand-in for the host platform (kd.bos): the configuration of a form (its id). */

public class FormConfig {
    private final String formId;

    public FormConfig(String formId) {
        this.formId = formId;
    }
}
