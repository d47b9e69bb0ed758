/*
 * Stand-in for the host platform (kd.bos): a logger writing to System.err; errors always, info only when
 * the system property "aef.log.info" is true. "{}" takes the next argument; a trailing Throwable is printed.
 */
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg) {
        info(msg, new Object[0]);
    }

    public void info(String msg, Object... args) {
        if (Boolean.getBoolean("aef.log.info")) {
            write("INFO", format(msg, args), last(args));
        }
    }

    public void error(String msg) {
        write("ERROR", msg, null);
    }

    public void error(String msg, Object... args) {
        write("ERROR", format(msg, args), last(args));
    }

    public void error(Throwable e) {
        write("ERROR", String.valueOf(e), e);
    }

    public void error(String msg, Throwable e) {
        write("ERROR", msg, e);
    }

    private static Throwable last(Object[] args) {
        return args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    }

    private static String format(String msg, Object[] args) {
        StringBuilder sb = new StringBuilder();
        String text = String.valueOf(msg);
        int from = 0;
        for (int i = 0, at; i < args.length && (at = text.indexOf("{}", from)) >= 0; i++, from = at + 2) {
            sb.append(text, from, at).append(args[i]);
        }
        return sb.append(text.substring(from)).toString();
    }

    private void write(String level, String text, Throwable e) {
        synchronized (System.err) {
            System.err.println(level + ' ' + name + " - " + text);
            if (e != null) {
                e.printStackTrace();
            }
        }
    }
}
