package kd.bos.db.tx;

/* Stand-in for the host platform (kd.bos): a transaction scope; the in-memory store writes at once and does not roll back. */
public class TXHandle implements AutoCloseable {
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
