/*
 * Tests the receipt lookups in ElecreceiptUtils over two stub receipt rows whose json column holds
 * a receipt id and a URL.
 */
package kd.fi.aef.common.util;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.bos.orm.EntityStore;

public class ElecreceiptUtilsTest {

    @Test
    public void findsTheReceiptsOfBillsAndTheirUrls() {
        EntityStore.clear();
        EntityStore.load("{\"data\": {\"aef_stub_ticket\": ["
                + "{\"id\": 1, \"billtype\": \"cas_paybill\", \"billid\": 5, \"json\": \"{\\\"receiptId\\\": 77, \\\"url\\\": \\\"/r/77.pdf\\\"}\"},"
                + "{\"id\": 2, \"billtype\": \"cas_paybill\", \"billid\": 6, \"json\": \"{\\\"receiptId\\\": 78, \\\"url\\\": \\\"/r/78.pdf\\\"}\"}]}}");
        // Only bill 5 is asked for, so receipt 78 of bill 6 must not appear.
        Map<String, Set<Long>> bills = Collections.singletonMap("cas_paybill", new HashSet<>(Collections.singletonList(5L)));

        // The first lookup maps bill type to bill id to receipt ids; the second maps bill type to
        // receipt id to URLs.
        assertEquals("{cas_paybill={5=[77]}}", ElecreceiptUtils.findReceiptByIds(bills).toString());
        assertEquals("{cas_paybill={77=[/r/77.pdf]}}", ElecreceiptUtils.findReceiptUrlByIds("page1", bills).toString());
    }
}
