package kd.bos.mvc.form;
/* Stand-in for the host platform (kd.bos): controller of a view; release closes the page. */

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

public class FormController {
    private final IFormView view;

    public FormController(IFormView view) {
        this.view = view;
    }

    public void release(Map<String, Object> params) {
        SessionManager.getCurrent().remove(view.getPageId());
    }
}
