package kd.bos.form;
/* Stand-in for the host platform (kd.bos): the open style of a form. */

public class OpenStyle {
    private ShowType showType;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public ShowType getShowType() {
        return showType;
    }
}
