package kd.bos.mvc.report;
/* Stand-in for the host platform (kd.bos): a report form: its filter control, query parameters and list of rows. */

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;

public class ReportView extends FormView {
    private ReportList reportList;
    private ReportQueryParam queryParam;

    @Override
    public void initialize(FormShowParameter parameter) {
        super.initialize(parameter);
        reportList = new ReportList(getFormId());
        addControl("reportfilterap", new ReportFilter(this));
    }

    /** Runs the query with the filter model's current values (what pressing search does). */
    public void search() {
        queryParam = new ReportQueryParam(new FilterInfo(getModel().getDataEntity().getValues()));
        reportList.submitTask(queryParam, null);
    }

    public ReportList getReportList() {
        return reportList;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }
}
