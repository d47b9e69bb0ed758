package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class EntityStoreTest {
    @Before
    public void setUp() {
        EntityStore.clear();
        EntityStore.load("{\"entities\": {\"gl_voucher\": {\"refs\": {\"org\": \"bos_org\", \"period\": \"bd_period\"},"
                + " \"entries\": {\"entries\": {\"refs\": {\"account\": \"bd_accountview\"}}}}},"
                + " \"data\": {\"bos_org\": [{\"id\": 100, \"number\": \"O1\", \"name\": \"Org 1\"},"
                + " {\"id\": 200, \"number\": \"O2\", \"name\": \"Org 2\"}],"
                + " \"bd_accountview\": [{\"id\": 5001, \"number\": \"1001\", \"name\": \"Cash\"}],"
                + " \"gl_voucher\": [{\"id\": 1, \"billno\": \"V1\", \"org\": 100, \"period\": 7, \"bizperiod\": 7,"
                + " \"bookeddate\": \"2024-01-31\", \"status\": \"1\", \"entries\": [{\"id\": 11, \"seq\": 2, \"account\": 5001},"
                + " {\"id\": 12, \"seq\": 1, \"account\": 5001, \"debitlocal\": 10.5}]},"
                + " {\"id\": 2, \"billno\": \"V2\", \"org\": 200, \"period\": 7, \"bizperiod\": 8,"
                + " \"bookeddate\": \"2024-02-01 08:00:00\", \"status\": \"0\"}]}}");
    }

    private static List<Row> rows(DataSet ds) {
        List<Row> rows = new ArrayList<>();
        try (DataSet d = ds) {
            for (Row r : d) {
                rows.add(r);
            }
        }
        return rows;
    }

    private static DynamicObject voucher(String billno, long org) {
        DynamicObject v = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        v.set("billno", billno);
        v.set("org_id", org);
        return v;
    }

    @Test
    public void savedRowsAreQueriedThroughDottedSelectAndInFilter() {
        DynamicObject a = voucher("S1", 100L);
        DynamicObject b = voucher("S2", 200L);
        DynamicObject c = voucher("S3", 100L);
        SaveServiceHelper.save(new DynamicObject[] {a, b, c});
        assertTrue(a.getLong("id") != 0 && a.getLong("id") != b.getLong("id"));
        a.set("billno", "changed after save");
        List<Row> rows = rows(QueryServiceHelper.queryDataSet("t", "gl_voucher", "id, billno,org.name  orgname, org.id",
                new QFilter("id", QCP.in, Arrays.asList(a.getLong("id"), b.getLong("id"))).toArray(), "billno desc"));
        assertEquals(2, rows.size());
        assertEquals("S2", rows.get(0).getString("billno"));
        assertEquals("Org 2", rows.get(0).getString("orgname"));
        assertEquals(Long.valueOf(200L), rows.get(0).getLong("org.id"));
        assertEquals("S1", rows.get(1).getString("billno"));
        assertEquals("Org 1", rows.get(1).getString("orgname"));
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(c.getLong("id"), "gl_voucher");
        assertEquals("O1", loaded.getDynamicObject("org").getString("number"));
    }

    @Test
    public void entryPathsGiveOneRowPerEntryRow() {
        List<Row> rows = rows(QueryServiceHelper.queryDataSet("t", "gl_voucher",
                "id, entries.id, entries.account.name as acct, entries.debitlocal", null, "id,entries.seq"));
        assertEquals(3, rows.size());
        assertEquals(Long.valueOf(12L), rows.get(0).getLong("entries.id"));
        assertEquals(Long.valueOf(11L), rows.get(1).getLong("entries.id"));
        assertEquals("Cash", rows.get(0).getString("acct"));
        assertEquals("10.5", rows.get(0).getBigDecimal("entries.debitlocal").toString());
        assertEquals(Long.valueOf(2L), rows.get(2).getLong("id"));
        assertEquals(null, rows.get(2).get("entries.id"));
        DynamicObjectCollection entries = BusinessDataServiceHelper.loadSingle(1L, "gl_voucher").getDynamicObjectCollection("entries");
        assertEquals(2, entries.size());
        assertEquals(5001L, entries.get(0).getLong("account.id"));
    }

    @Test
    public void filtersAndInPlaceFieldToFieldAndDates() throws Exception {
        QFilter f = new QFilter("org.number", QCP.equals, "O1");
        f.and(new QFilter("status", QCP.equals, '0'));
        assertFalse(QueryServiceHelper.exists("gl_voucher", f.toArray()));
        assertTrue(QueryServiceHelper.exists("gl_voucher", new QFilter("status", QCP.equals, 1L).toArray()));

        DynamicObjectCollection same = QueryServiceHelper.query("gl_voucher", "billno", new QFilter[] {QFilter.of("bizperiod.id = period.id")});
        assertEquals(1, same.size());
        assertEquals("V1", same.get(0).getString("billno"));

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        QFilter[] january = {new QFilter("bookeddate", QCP.large_equals, fmt.parse("2024-01-01")),
            new QFilter("bookeddate", QCP.less_than, fmt.parse("2024-02-01"))};
        DynamicObjectCollection found = QueryServiceHelper.query("gl_voucher", "billno,bookeddate", january);
        assertEquals(1, found.size());
        assertEquals(fmt.parse("2024-01-31"), found.get(0).getDate("bookeddate"));
    }

    @Test
    public void deleteRemovesMatchingRows() {
        assertEquals(1, DeleteServiceHelper.delete("gl_voucher", new QFilter("billno", QCP.in, Arrays.asList("V2", "X")).toArray()));
        assertEquals(1, EntityStore.rows("gl_voucher").size());
        assertEquals("V1", EntityStore.rows("gl_voucher").get(0).getString("billno"));
        assertEquals(0, DeleteServiceHelper.delete("gl_voucher", new QFilter("billno", QCP.equals, "V2").toArray()));
    }
}
