/*
 * Finds which field holds the accounting period for a bill type, using the enabled
 * aef_fieldmapping record and falling back to a fixed list when no such record exists.
 */
package kd.fi.aef.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FieldMappingUtil {

    /**
     * These are the bill types assumed to have a field named "period" when no mapping record
     * exists.
     */
    private static final Set<String> HAVE_PERIOD_FIELD_BILL_SET = new HashSet<>(Arrays.asList("cas_balanceadjust", "cas_bankstatement"));

    /**
     * When a mapping record exists, the fieldnumber of the last entry row whose xmlfiled is
     * "period" wins, and null is returned if no row matches. With no record the result is "period"
     * for the listed types and "" otherwise, so null and "" mean different things.
     */
    public static String getPeriodFiledByBill(String billType) {
        String periodField = null;
        QFilter qFilter = new QFilter("billtype", "=", billType);
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("aef_fieldmapping",
                                                                     qFilter.toArray());
        if (Objects.nonNull(dynamicObject)) {
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) dynamicObject.get("entryentity");
            for (DynamicObject dyn : dynamicObjectCollection) {
                if ("period".equals(dyn.getString("xmlfiled"))) {
                    periodField = dyn.getString("fieldnumber");
                }
            }
        } else {
            if (HAVE_PERIOD_FIELD_BILL_SET.contains(billType)) {
                periodField = "period";
            } else {
                periodField = "";
            }
        }
        return periodField;
    }

}
