/* Stand-in for the host platform (kd.bos): a cursor over query rows. */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    DataSet copy();

    DataSet[] splitByGroup(String[] fields);

    @Override
    void close();
}
