package kd.bos.report.filter;
/* Stand-in for the host platform (kd.bos): the filter panel of a report; search runs the report's query. */

import kd.bos.mvc.report.ReportView;

public class ReportFilter {
    private final ReportView view;

    public ReportFilter(ReportView view) {
        this.view = view;
    }

    public void search() {
        view.search();
    }
}
