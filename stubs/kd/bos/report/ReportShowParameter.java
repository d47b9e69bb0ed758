package kd.bos.report;
/* Stand-in for the host platform (kd.bos): show parameters of a report form; its view is a ReportView. */

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.report.ReportView;

public class ReportShowParameter extends FormShowParameter {
    @Override
    protected FormView newView() {
        return new ReportView();
    }
}
