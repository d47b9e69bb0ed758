package kd.bos.print.api;
/* Stand-in for the host platform (kd.bos): the print language, taken from the request context. */

import kd.bos.context.RequestContext;

public class PrintContext {
    private static final PrintContext CURRENT = new PrintContext();

    public static PrintContext get() {
        return CURRENT;
    }

    public String getLang() {
        return RequestContext.get().getLang().name();
    }
}
