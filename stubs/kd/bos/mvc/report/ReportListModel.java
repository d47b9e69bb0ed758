package kd.bos.mvc.report;
/* Stand-in for the host platform (kd.bos): the rows a report query found. */

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ReportListModel {
    private List<DynamicObject> rows = new ArrayList<>();

    public int getRowCount() {
        return rows.size();
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
    }
}
