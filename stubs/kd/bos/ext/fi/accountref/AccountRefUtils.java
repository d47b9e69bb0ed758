package kd.bos.ext.fi.accountref;
/* Stand-in for the host platform (fi extension): the chart of accounts an account book uses, from the store's
 * gl_accountbook row of the org and book type; else the first bd_accounttable; else 0. */

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AccountRefUtils {
    public static long getCurPeriodAccountTableId(long org, long bookType, long period) {
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accounttable",
                new QFilter[] {new QFilter("org", "=", org), new QFilter("bookstype", "=", bookType)});
        if (book != null && book.getLong("accounttable") != 0L) {
            return book.getLong("accounttable");
        }
        DynamicObject table = QueryServiceHelper.queryOne("bd_accounttable", "id", null);
        return table == null ? 0L : table.getLong("id");
    }
}
