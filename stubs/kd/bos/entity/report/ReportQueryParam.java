package kd.bos.entity.report;
/* Stand-in for the host platform (kd.bos): the parameters of a report query. */

public class ReportQueryParam {
    private final FilterInfo filter;

    public ReportQueryParam(FilterInfo filter) {
        this.filter = filter;
    }

    public FilterInfo getFilter() {
        return filter;
    }
}
