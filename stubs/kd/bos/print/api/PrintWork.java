package kd.bos.print.api;
/* Stand-in for the host platform (kd.bos): one print job (language, export type and its tasks). */

import java.util.ArrayList;
import java.util.List;

public class PrintWork {
    private String pageId;
    private String printLang;
    private String expType;
    private final List<PrintTask> tasks = new ArrayList<>();

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setPrintLang(String printLang) {
        this.printLang = printLang;
    }

    public void setExpType(String expType) {
        this.expType = expType;
    }

    public void add(PrintTask task) {
        tasks.add(task);
    }

    public List<PrintTask> getTasks() {
        return tasks;
    }
}
