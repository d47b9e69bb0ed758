/*
 * Names six kinds of context data, each carrying the fixed string key that getDataType returns.
 */
package kd.fi.aef.logic.enums;

public enum CONTEXTDATATYPE {

    MAIN("main"),
    ATTACH("attach"),
    BILLFORMMAP("billformmap"),
    IMAGEMAP("imageMap"),
    ERRORIDS("errIds"),
    UPLOADFILE("uploadfile");

    private CONTEXTDATATYPE(String dataTypeString){
        this.dataType = dataTypeString;
    }

    private String dataType;

    public String getDataType() {
        return dataType;
    }

}
