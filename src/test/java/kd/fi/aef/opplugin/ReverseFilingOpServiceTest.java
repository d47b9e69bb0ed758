/*
 * Tests reversal of archive records. Most tests archive through ArchiveExample.run with
 * reverse=<entity> and reason=wrong period appended, then check each record's type and reason and
 * what the servers were told to delete or destroy. Two tests call ReverseFilingOpService.reverse
 * directly with record ids and an OperateOption that carries the reason. The tests borrow the
 * voucher arguments, the handler key and stopAll from UploadWayTest. Records left alone read "1
 * null"; reversed records read "2 wrong period" under way 6, and under ways 1, 2 and 4 with the GX
 * handler no records remain.
 */
package kd.fi.aef.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

import example.ArchiveExample;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.fi.aef.logic.output.impl.GXDocumentServerHandler;
import kd.fi.aef.logic.output.impl.OutDocumentServerHandler;

public class ReverseFilingOpServiceTest {

    /**
     * Shared with UploadWayTest, so both classes archive the same three vouchers, 1001 to 1003.
     */
    private static final String[] VOUCHERS = UploadWayTest.VOUCHERS;
    private static final String HANDLER = UploadWayTest.HANDLER;

    @After
    public void stopServers() {
        UploadWayTest.stopAll();
    }

    /** Archives with the example's arguments, then reverses the records of the entity that the run saved ("wrong period"). */
    private static OperationResult reverse(String entity, String[] data, String... more) throws Exception {
        // Unlike the other helpers, this one does not assert success: the way-4 out handler makes
        // the run return null.
        List<String> args = new ArrayList<>(Arrays.asList(data));
        args.addAll(Arrays.asList(more));
        args.add("reverse=" + entity);
        args.add("reason=wrong period");
        return ArchiveExample.run(args.toArray(new String[0]));
    }

    /** key field -> "type reason" of each record of the entity. */
    private static String states(String entity, String key) {
        Map<String, String> states = new TreeMap<>();
        for (DynamicObject record : EntityStore.rows(entity)) {
            // A null reason joins as text, so an untouched record reads "1 null".
            states.put(record.getString(key), record.getString("type") + " " + record.getString("reason"));
        }
        return states.toString();
    }

    /** The e-archive server's delete calls, in order of text. */
    private static List<String> deletes() {
        // Sorted, so the order of the delete calls does not matter.
        return ArchiveExample.server.received().stream().filter(line -> line.startsWith("delete ")).sorted().collect(Collectors.toList());
    }

    @Test
    public void reversesArchivedVouchersAndReportsAMissingRecord() throws Exception {
        // Archives without reverse= first, so the reversal below starts from saved records.
        ArchiveExample.run("example/vouchers.json", "schemes=1", "archivetype=finance", "org=100", "booktype=10",
                "startperiod=202401", "endperiod=202401", "app_id=gl", "period=202401");
        List<Long> ids = new ArrayList<>();
        for (DynamicObject record : EntityStore.rows("aef_acelre")) {
            ids.add(record.getLong("id"));
        }
        // 42 is an id that has no record, which makes the reversal report one error.
        ids.add(42L);
        OperateOption option = OperateOption.create();
        // The reason travels as an option variable and ends up in each reversed record.
        option.setVariableValue("reason", "wrong period");

        OperationResult result = new ReverseFilingOpService().reverse("aef_acelre", ids, option);

        // One missing id fails the whole result, but the three real records are still reversed.
        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorInfo().size());
        assertTrue(result.getAllErrorInfo().get(0).getMessage().contains("42"));
        assertEquals(3, result.getSuccessPkIds().size());
        for (DynamicObject record : EntityStore.rows("aef_acelre")) {
            assertEquals("2", record.getString("type"));
            assertEquals("wrong period", record.getString("reason"));
        }
        // After reversal, no PDF remains anywhere under the server's folder. The walk stream is
        // closed by try-with-resources.
        try (Stream<Path> files = Files.walk(ArchiveExample.server.getFolder().toPath())) {
            assertFalse(files.anyMatch(file -> file.toString().endsWith(".pdf")));
        }
    }

    @Test
    public void way6Ledger() throws Exception {
        OperationResult result = reverse("aef_acelre", new String[] {"example/ledgers.json", "schemes=1", "archivetype=finance", "org=100",
                "booktype=10", "app_id=gl", "startperiod=202401", "endperiod=202402", "period=202401"});
        assertTrue(String.valueOf(result.getAllErrorInfo()), result.isSuccess());
        // Ledgers are keyed org-booktype-period, with one record per period from 202401 to 202402.
        assertEquals("{100-10-202401=2 wrong period, 100-10-202402=2 wrong period}", states("aef_acelre", "uniquekey"));
        // One delete call per period, each removing one file.
        assertEquals("[delete 202401 removed 1, delete 202402 removed 1]", deletes().toString());
    }

    @Test
    public void way6ReportForm() throws Exception {
        Map<Long, String> periods = new HashMap<>();
        periods.put(1L, "1月");
        OperationResult result = reverse("aef_acelre_rpt", new String[] {"example/reports.json", "schemes=2", "archivetype=reportform",
                "bcmscene=1", "bcmfy=2024", "bcmsceneType=MRpt", "bcmfyName=2024年", "bcmperiod=" + SerializationUtils.serializeToBase64(periods)});
        assertTrue(String.valueOf(result.getAllErrorInfo()), result.isSuccess());
        // 804 was archived by an earlier batch and is not chosen
        assertEquals("{801=2 wrong period, 802=2 wrong period, 803=2 wrong period, 804=1 null}", states("aef_acelre_rpt", "billid"));
        // each report's PDF
        assertEquals("[delete 801,802 removed 2, delete 803 removed 1]", deletes().toString());
    }

    @Test
    public void way1ReportForm() throws Exception {
        Map<Long, String> periods = new HashMap<>();
        periods.put(1L, "1月");
        OperationResult result = reverse("aef_acelre_rpt", new String[] {"example/reports.json", "schemes=2", "archivetype=reportform",
                "bcmscene=1", "bcmfy=2024", "bcmsceneType=MRpt", "bcmfyName=2024年", "bcmperiod=" + SerializationUtils.serializeToBase64(periods)},
                "serviceconfig.uploadway=1");
        assertTrue(String.valueOf(result.getAllErrorInfo()), result.isSuccess());
        // Way 1 destroys each report's PDF on the image server.
        assertEquals("[destroy aef_rpt801/aef_rpt801.pdf 1, destroy aef_rpt802/aef_rpt802.pdf 1, destroy aef_rpt803/aef_rpt803.pdf 1]",
                ArchiveExample.imageServer.received().stream().filter(line -> line.startsWith("destroy ")).sorted().collect(Collectors.toList()).toString());
        // their records go with them; 804 of an earlier batch stays
        assertEquals("[804]", EntityStore.rows("aef_acelre_rpt").stream().map(record -> record.getString("billid")).collect(Collectors.toList()).toString());
    }

    @Test
    public void way6TaxBill() throws Exception {
        OperationResult result = reverse("aef_acelre_tax", new String[] {"example/reports.json", "schemes=3", "archivetype=tax", "org=100",
                "startdate=2024-01-01", "enddate=2024-01-31", "app_id=taxc"});
        assertTrue(String.valueOf(result.getAllErrorInfo()), result.isSuccess());
        // 5002 from the earlier batch stays as it was, while 5001 and 6001 are reversed.
        assertEquals("{5001=2 wrong period, 5002=1 null, 6001=2 wrong period}", states("aef_acelre_tax", "billid"));
        assertEquals("[delete taxc_stampbill_6001 removed 1, delete taxc_vatbill_5001 removed 1]", deletes().toString());
    }

    @Test
    public void way2FileService() throws Exception {
        OperationResult result = reverse("aef_acelre", VOUCHERS, "serviceconfig.uploadway=2");
        assertTrue(String.valueOf(result.getAllErrorInfo()), result.isSuccess());
        // Way 2 removes the records and their image paths instead of marking them as reversed.
        assertEquals("{}", states("aef_acelre", "billid"));
        assertTrue(EntityStore.rows("aef_archieve_imagepath").isEmpty());
        // The removed files include the voucher attachment 1001_receipt-1001.txt as well as the
        // three PDFs.
        assertEquals("[/tenant/account/billimage/gl_voucher/1001_receipt-1001.txt, /tenant/account/billimage/gl_voucher/gl_voucher_1001.pdf, "
                + "/tenant/account/billimage/gl_voucher/gl_voucher_1002.pdf, /tenant/account/billimage/gl_voucher/gl_voucher_1003.pdf]",
                ArchiveExample.removedFiles.stream().sorted().collect(Collectors.toList()).toString());
    }

    @Test
    public void way1ImageSystem() throws Exception {
        OperationResult result = reverse("aef_acelre", VOUCHERS, "serviceconfig.uploadway=1");
        assertTrue(String.valueOf(result.getAllErrorInfo()), result.isSuccess());
        assertEquals("{}", states("aef_acelre", "billid"));
        assertEquals("[destroy gl_voucher1001/gl_voucher1001.pdf 1, destroy gl_voucher1002/gl_voucher1002.pdf 1, destroy gl_voucher1003/gl_voucher1003.pdf 1]",
                ArchiveExample.imageServer.received().stream().filter(line -> line.startsWith("destroy ")).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    public void way4Gx() throws Exception {
        OperationResult result = reverse("aef_acelre", VOUCHERS, "serviceconfig.uploadway=4", HANDLER + GXDocumentServerHandler.class.getName());
        assertTrue(String.valueOf(result.getAllErrorInfo()), result.isSuccess());
        assertEquals("{}", states("aef_acelre", "billid"));
        List<String> received = ArchiveExample.gxServer.received();
        // The last GX call asks for re-archiving of all three vouchers, as one comma list.
        assertEquals("notice sendReArchive gl_voucher 1001,1002,1003 0", received.get(received.size() - 1));
    }

    @Test
    public void way4OutGivesNoResultAndKeepsTheRecords() throws Exception {
        // With the out handler, the reversal gives no result at all, and every record stays of
        // type 1.
        assertNull(reverse("aef_acelre", VOUCHERS, "serviceconfig.uploadway=4", HANDLER + OutDocumentServerHandler.class.getName()));
        assertEquals("{1001=1 null, 1002=1 null, 1003=1 null}", states("aef_acelre", "billid"));
        // with a missing record too: the start's error is the result
        List<Long> ids = Arrays.asList(EntityStore.rows("aef_acelre").get(0).getLong("id"), 42L);
        OperationResult result = new ReverseFilingOpService().reverse("aef_acelre", ids, OperateOption.create());
        assertFalse(result.isSuccess());
        // The error for the missing id comes back as the result, naming 42.
        assertTrue(result.getAllErrorInfo().get(0).getMessage().contains("42"));
    }
}
