package kd.bos.form;
/* Stand-in for the host platform (kd.bos): a form view kept in the session by its page id. */

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {
    String getPageId();

    IDataModel getModel();
}
