/*
 * Tests archiving of report forms and tax bills through ArchiveExample.run. Each test builds a
 * key=value argument list with a data file in front, then checks the ids that succeeded, what the
 * example e-archive server received, the archive records saved in EntityStore and the counters in
 * the archive cache. runReports and runTax fill in the scheme and the period or date range. run
 * keeps the last argument list in the static field all, so a test can replay it through
 * UploadWayTest.again after changing the store.
 */
package kd.fi.aef.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import example.ArchiveExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;

public class ReportTaxArchiveTest {

    /**
     * Runs after every test, including leavesOutTheReportAndTheTaxBillAlreadyArchived, which also
     * stops the server itself between its two runs.
     */
    @After
    public void stopServer() {
        ArchiveExample.server.stop();
    }

    /** Report forms of BCM period 1 ("1月" of "2024年", a Base64 Map<Long,String> as the page passes it). */
    private static OperationResult runReports(String pageId, String... more) throws Exception {
        Map<Long, String> periods = new HashMap<>();
        periods.put(1L, "1月");
        // The extra arguments in more are appended after these by run. pageId becomes the prefix
        // of the cache counter keys, so "rpt-schedule" is read back through the key
        // "rpt-scheduleallcount".
        return run(more, "schemes=2", "archivetype=reportform", "bcmscene=1", "bcmfy=2024", "bcmsceneType=MRpt", "bcmfyName=2024年",
                "bcmperiod=" + SerializationUtils.serializeToBase64(periods), "pageId=" + pageId);
    }

    /**
     * Every tax run covers org 100 from 2024-01-01 to 2024-01-31. The tests pick the bill kind
     * through the scheme: 3 gives VAT and stamp bills, 4 the declaration and 5 a print that yields
     * no file.
     */
    private static OperationResult runTax(String scheme, String pageId, String... more) throws Exception {
        return run(more, "schemes=" + scheme, "archivetype=tax", "org=100", "startdate=2024-01-01", "enddate=2024-01-31",
                "app_id=taxc", "pageId=" + pageId);
    }

    /** The arguments of the last run. */
    private static List<String> all;

    private static OperationResult run(String[] more, String... args) throws Exception {
        // The list is kept in all rather than only passed on, so
        // archivesTheTccitDeclarationOnSchedule can copy it and replay it. For example,
        // runTax("3", "tax-page") leaves ["example/reports.json", "schemes=3", ...,
        // "pageId=tax-page"].
        all = new java.util.ArrayList<>(Arrays.asList(args));
        // The data file goes first, ahead of every key=value pair.
        all.add(0, "example/reports.json");
        all.addAll(Arrays.asList(more));
        OperationResult result = ArchiveExample.run(all.toArray(new String[0]));
        // The failure message lists all error info, so a failed run shows why instead of a bare
        // false.
        assertTrue(String.valueOf(result.getAllErrorInfo()), result.isSuccess());
        return result;
    }

    private static String ids(OperationResult result) {
        // A TreeSet sorts the ids, so the comparison with text like "[801, 802, 803]" does not
        // depend on the order of success.
        return new TreeSet<>(result.getSuccessPkIds()).toString();
    }

    /** Archived records of an entity: key field -> value field. */
    private static Map<String, String> records(String entity, String key, String value) {
        // A TreeMap makes toString list the keys in sorted order. A later record with the same key
        // replaces the earlier value.
        Map<String, String> map = new TreeMap<>();
        for (DynamicObject record : EntityStore.rows(entity)) {
            // Every record must still be of type "1". ReverseFilingOpServiceTest shows that
            // reversed records turn to type "2".
            assertEquals("1", record.getString("type"));
            map.put(record.getString(key), record.getString(value));
        }
        return map;
    }

    private static List<String> received(String prefix) {
        return ArchiveExample.server.received().stream().filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
    }

    private static String uploaded() {
        // Strips the "upload " word, the batch folder and the trailing size, then sorts. For
        // example, "upload B/301_701_801.pdf 120" becomes "301_701_801.pdf".
        return received("upload ").stream().map(line -> line.replaceAll("^upload [^/]*/| \\d+$", "")).sorted()
                .collect(Collectors.toList()).toString();
    }

    /** The description file of the batch that received the file. */
    private static String descriptor(String file) throws IOException {
        // Splitting "upload B/DEC-202401B.pdf 99" on space or slash gives ["upload", "B",
        // "DEC-202401B.pdf", "99"], so index 1 is the batch. get() throws if no upload carried the
        // file.
        String batch = received("upload ").stream().filter(line -> line.contains("/" + file + " ")).findFirst().get().split("[ /]")[1];
        File[] xml = new File(ArchiveExample.server.getFolder(), batch).listFiles((dir, name) -> name.endsWith(".xml"));
        // The batch folder on the server must hold exactly one description file.
        assertEquals(1, xml.length);
        return new String(Files.readAllBytes(xml[0].toPath()), StandardCharsets.UTF_8);
    }

    /** A new VAT declaration of org 100 for January 2024. */
    private static void declaration(long id, String billno) {
        // Adds one row to bdtaxr_declare in the running store, inside the January range that
        // runTax asks for.
        EntityStore.load("{\"data\": {\"bdtaxr_declare\": [{\"id\": " + id + ", \"billno\": \"" + billno + "\", \"org\": 100, "
                + "\"templatetype\": \"vat\", \"period\": \"2024-01\", \"startdate\": \"2024-01-01\", \"enddate\": \"2024-01-31\"}]}}");
    }

    private static String counter(String key) {
        return CacheHelper.getDistributeCache(CacheModule.archive).get(key);
    }

    @Test
    public void archivesReportFormsOnSchedule() throws Exception {
        OperationResult result = runReports("rpt-schedule", "isFromIntellexec=true");
        // 804 does not succeed, yet it has a record below: it belongs to an earlier batch, as
        // leavesOutTheReportAndTheTaxBillAlreadyArchived checks.
        assertEquals("[801, 802, 803]", ids(result));
        String uploaded = uploaded();
        assertTrue(uploaded, uploaded.contains("301_701_801.pdf, 301_702_802.pdf") && uploaded.contains("302_701_803.pdf"));
        // Two description files: one for the reports keyed 301_ and one for those keyed 302_.
        assertEquals(uploaded, 2, received("upload ").stream().filter(line -> line.contains(".xml ")).count());
        // one description file and notice per entity, monthly reports (business type 10)
        assertEquals(2, received("notice 10 ").size());
        assertEquals("{301_701_801=801, 301_702_802=802, 302_701_803=803, 302_702_804=804}",
                records("aef_acelre_rpt", "uniquekey", "billid").toString());
        // Every report record points at BCM period id 1, the only key of the serialized period
        // map.
        assertEquals("[1]", new TreeSet<>(records("aef_acelre_rpt", "uniquekey", "bcmperiod.id").values()).toString());
        // The all-count equals the three reports that succeeded, not the four records.
        assertEquals("3", counter("rpt-scheduleallcount"));
    }

    @Test
    public void archivesTaxBillsOfTwoKindsFromThePage() throws Exception {
        OperationResult result = runTax("3", "tax-page");
        // 5002 has a record but does not succeed, so only two bills count.
        assertEquals("[5001, 6001]", ids(result));
        assertEquals(2, result.getBillCount());
        String uploaded = uploaded();
        assertTrue(uploaded, uploaded.contains("taxc_stampbill_6001.pdf") && uploaded.contains("taxc_vatbill_5001.pdf"));
        // The description files are named after the company, then the period, then further text.
        assertEquals(uploaded, 2, received("upload ").stream().filter(line -> line.matches(".*/Demo Company_2024-01_.*\\.xml \\d+")).count());
        // Tax runs send notice type 16, where monthly reports send 10.
        assertEquals(2, received("notice 16 ").size());
        assertEquals("{5001=taxc_vatbill, 5002=taxc_vatbill, 6001=taxc_stampbill}",
                records("aef_acelre_tax", "billid", "billtype").toString());
        assertEquals("{5001=bill, 5002=bill, 6001=bill}", records("aef_acelre_tax", "billid", "taxarchivedata").toString());
    }

    @Test
    public void archivesTheTccitDeclarationOnSchedule() throws Exception {
        OperationResult result = runTax("4", "tccit-schedule", "isFromIntellexec=true");
        assertEquals("[8001]", ids(result));
        String uploaded = uploaded();
        // The declaration's PDF is named by its bill number, and the batch's description file
        // sorts after it.
        assertTrue(uploaded, uploaded.startsWith("[DEC-202401.pdf, Demo Company_2024-01_") && uploaded.endsWith(".xml]"));
        assertEquals(1, received("notice 16 ").size());
        DynamicObject record = EntityStore.rows("aef_acelre_tax").stream().filter(r -> r.getLong("billid") == 8001L).findFirst().get();
        assertEquals("tccit", record.getString("taxarchivedata"));
        assertEquals("DEC-202401", record.getString("billno"));
        // The record keeps extra data as JSON text in otherdata_tag.
        assertTrue(record.getString("otherdata_tag"), record.getString("otherdata_tag").contains("\"taxticcttype\":\"vat\""));
        assertEquals("1", counter("tccit-schedulehasarchievecount"));

        // a new declaration in the range, the earlier ones archived: only the new one is archived and described,
        // from the page, then on schedule
        declaration(8002L, "DEC-202401B");
        // A copy of the schedule arguments without isFromIntellexec=true, which replays the same
        // query as a page run. all itself stays unchanged for the second replay.
        List<String> page = new java.util.ArrayList<>(all);
        page.remove("isFromIntellexec=true");
        result = UploadWayTest.again(page);
        assertEquals("[8002]", ids(result));
        String xml = descriptor("DEC-202401B.pdf");
        // The new batch's description names only declaration 8002, not the one archived earlier.
        assertTrue(xml, xml.contains("bdtaxr_declare_8002") && !xml.contains("bdtaxr_declare_8001"));
        declaration(8003L, "DEC-202401C");
        // all still holds isFromIntellexec=true, so this replay runs on schedule.
        result = UploadWayTest.again(all);
        assertEquals("[8003]", ids(result));
        xml = descriptor("DEC-202401C.pdf");
        assertTrue(xml, xml.contains("bdtaxr_declare_8003") && !xml.contains("bdtaxr_declare_8002"));
    }

    @Test
    public void logsAndSkipsTheTaxBillsWhosePrintFailsFromThePage() throws Exception {
        // scheme 5 prints with print type 0, which gives no file
        OperationResult result = runTax("5", "tax-print-fails");
        // No bill succeeds, yet run has already asserted that the result counts as a success. The
        // failure shows only as one error log row.
        assertEquals("[]", ids(result));
        assertEquals(1, EntityStore.rows("aef_errorlog").size());
    }

    @Test
    public void archivesReportFormsByWay2FromThePage() throws Exception {
        // 804 was archived by way 6
        assertEquals("[801, 802, 803, 804]", ids(runReports("rpt-way2", "serviceconfig.uploadway=2")));
        // Way 2 archives 804 again even though way 6 archived it earlier, so all four records now
        // carry upload way 2.
        assertEquals(4, EntityStore.rows("aef_acelre_rpt").stream().filter(record -> "2".equals(record.getString("uploadway"))).count());
        assertEquals(4, EntityStore.rows("aef_archieve_imagepath").size());
    }

    @Test
    public void leavesOutTheReportAndTheTaxBillAlreadyArchived() throws Exception {
        OperationResult result = runReports("rpt-page");
        assertEquals("[801, 802, 803]", ids(result));
        assertFalse(uploaded(), uploaded().contains("804"));
        // The left-out report keeps its earlier batch code.
        assertEquals("earlier-batch", records("aef_acelre_rpt", "uniquekey", "batchcode").get("302_702_804"));
        assertEquals("3", counter("rpt-pagehasarchievecount"));
        assertEquals("3", counter("rpt-pageallcount"));
        ArchiveExample.server.stop();

        // tax bills on schedule: ArchiveOpService gives the run its date slices
        result = runTax("3", "tax-left-out", "isFromIntellexec=true");
        // The bill archived earlier does not succeed again, and its file is not uploaded.
        assertFalse(ids(result), result.getSuccessPkIds().contains(5002L));
        assertFalse(uploaded(), uploaded().contains("5002"));
        assertEquals("earlier-batch", records("aef_acelre_tax", "billid", "batchcode").get("5002"));
    }
}
