package kd.fi.aef.helper;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.aef.common.util.FieldMappingUtil;

public class QueryFinanceBillHelper {

    /** The bill-number field of the bill entity, as its metadata declares it. */
    public static String getBillNo(String billType) {
        return EntityMetadataCache.getDataEntityType(billType).getBillNo();
    }

    /**
     * The period field of the bill type, as FieldMappingUtil.getPeriodFiledByBill gives it for
     * that type.
     */
    public static String getPeriodField(String billType) {
        return FieldMappingUtil.getPeriodFiledByBill(billType);
    }
}
