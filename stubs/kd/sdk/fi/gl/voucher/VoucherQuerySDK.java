package kd.sdk.fi.gl.voucher;
/* Stand-in for the host platform (gl SDK): queries gl_voucher rows by id through the query service. */

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class VoucherQuerySDK {
    public static DataSet queryByIds(Set<Long> ids, QFilter[] filters, String select, String orderBy) {
        List<QFilter> all = new ArrayList<>();
        all.add(new QFilter("id", "in", ids));
        if (filters != null) {
            all.addAll(Arrays.asList(filters));
        }
        return QueryServiceHelper.queryDataSet("VoucherQuerySDK", "gl_voucher", select, all.toArray(new QFilter[0]), orderBy);
    }
}
