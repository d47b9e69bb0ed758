package kd.bos.form;
/* Stand-in for the host platform (kd.bos): how a form is shown. */

public enum ShowType {
    MainNewTabPage
}
