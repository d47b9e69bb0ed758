/* Stand-in for the host platform (kd.bos): one row of a query result, read by field name. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {
    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    Date getDate(String field);

    BigDecimal getBigDecimal(String field);

    Boolean getBoolean(String field);
}
