/*
 * Bundles the output of one cash-journal report run: a description, a flag, the XML rows as
 * string-to-string maps, and one upload item. GeneralledgerOutputData reuses it unchanged.
 */
package kd.fi.aef.logic.output.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.aef.logic.model.FileUploadItem;

/**
 * Output of a cash-journal report run; flag is "addnew" or "delete".
 */
public class CasRptOutputData {
    private String desc;
    private String flag;
    /**
     * Starts as an empty list so rows can be added without a null check. setXmlInfos swaps in the
     * caller's own list object.
     */
    private List<Map<String, String>> xmlInfos = new ArrayList<>();
    private FileUploadItem fileUploadItem;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public List<Map<String, String>> getXmlInfos() {
        return xmlInfos;
    }

    public void setXmlInfos(List<Map<String, String>> xmlInfos) {
        this.xmlInfos = xmlInfos;
    }

    public FileUploadItem getFileUploadItem() {
        return fileUploadItem;
    }

    public void setFileUploadItem(FileUploadItem fileUploadItem) {
        this.fileUploadItem = fileUploadItem;
    }
}
