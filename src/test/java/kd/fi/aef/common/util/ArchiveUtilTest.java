/*
 * Tests ArchiveUtil.getLinkUpBillInfos against an in-memory entity store holding one organization
 * and one payment-apply bill.
 */
package kd.fi.aef.common.util;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.orm.EntityStore;
import kd.fi.aef.entity.BillInfo;

public class ArchiveUtilTest {

    /** Without a field mapping the bill number is selected as billno, whatever the bill's own number field. */
    @Test
    public void linkedBillWithoutMappingKeepsItsNumber() {
        RequestContext.set("tenant", "account", 1L, "admin");
        EntityStore.clear();
        // The bill entity declares number as its bill-number field, so PA-0007 must reach
        // getBillNo although no field is called billno.
        EntityStore.load("{\"entities\": {\"ap_payapply\": {\"billNo\": \"number\", \"refs\": {\"org\": \"bos_org\"}}},"
                + " \"data\": {\"bos_org\": [{\"id\": 100, \"number\": \"ORG01\", \"name\": \"Demo Company\"}],"
                + " \"ap_payapply\": [{\"id\": 7, \"number\": \"PA-0007\", \"org\": 100}]}}");
        // Input and output are both keyed by bill type; the input set holds the single bill id 7.
        List<BillInfo> bills = ArchiveUtil.getLinkUpBillInfos(Collections.singletonMap("ap_payapply", Collections.singleton(7L))).get("ap_payapply");
        assertEquals(1, bills.size());
        assertEquals(7L, bills.get(0).getBillId().longValue());
        assertEquals("PA-0007", bills.get(0).getBillNo());
    }
}
