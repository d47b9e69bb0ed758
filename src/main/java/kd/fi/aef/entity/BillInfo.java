package kd.fi.aef.entity;

import java.util.Map;

/**
 * A referenced bill or voucher: id, number and the XML field values written for it.
 */
public class BillInfo {
    private Long billId;
    private String billNo;
    /**
     * No default value, so it is null until setFieldMap is called; the map is stored and returned
     * by reference.
     */
    private Map<String, String> fieldMap;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }

    public void setFieldMap(Map<String, String> fieldMap) {
        this.fieldMap = fieldMap;
    }
}
