package kd.bos.db.tx;

/* Stand-in for the host platform (kd.bos): opens transaction scopes. */
public class TX {
    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }

    public static TXHandle required(String name) {
        return new TXHandle();
    }

    public static TXHandle required() {
        return new TXHandle();
    }
}
