package kd.bos.logging;

/* Stand-in for the host platform (kd.bos): gives a logger per class. */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
