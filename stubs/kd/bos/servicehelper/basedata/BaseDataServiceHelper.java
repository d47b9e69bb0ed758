/* Stand-in for the host platform (kd.bos): base data of an org; the single-org store shares all base data, so the filter passes every row. */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("id", "!=", null);
    }
}
