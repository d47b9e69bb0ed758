/*
 * Runs voucher archiving end to end through ArchiveExample and its upload server, then checks the
 * records saved in aef_acelre and the lines the server received. It compares a run from the page
 * with a scheduled run (isFromIntellexec=true). It also covers a selection holding an id that does
 * not exist, a store with its server config removed, and a scheduled ledger run whose split fails.
 * The example server is stopped after each test.
 */
package kd.fi.aef.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;

import example.ArchiveExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;

public class ArchiveOpServiceTest {

    /**
     * Arguments shared by the voucher runs: the data file comes first, then key=value settings,
     * with a range of the single period 202401.
     */
    private static final String[] VOUCHERS = {"example/vouchers.json", "schemes=1", "archivetype=finance", "org=100", "booktype=10",
            "startperiod=202401", "endperiod=202401", "app_id=gl", "period=202401"};

    @After
    public void stopServer() {
        ArchiveExample.server.stop();
    }

    /**
     * Collects the bill ids of all archive records in sorted order, and fails if any record's type
     * is not "1".
     */
    private static Set<Long> recordedBillIds() {
        Set<Long> ids = new TreeSet<>();
        for (DynamicObject record : EntityStore.rows("aef_acelre")) {
            assertEquals("1", record.getString("type"));
            ids.add(record.getLong("billid"));
        }
        return ids;
    }

    /**
     * Each suffix must appear in some "upload " line, and at least one received line must start
     * with "notice 1 ".
     */
    private static void assertReceived(String... fileSuffixes) {
        List<String> received = ArchiveExample.server.received();
        for (String suffix : fileSuffixes) {
            assertTrue(suffix + " in " + received, received.stream().anyMatch(line -> line.startsWith("upload ") && line.contains(suffix)));
        }
        assertTrue(received.stream().anyMatch(line -> line.startsWith("notice 1 ")));
    }

    @Test
    public void archivesVouchersFromThePage() throws Exception {
        OperationResult result = ArchiveExample.run(VOUCHERS);
        assertTrue(result.isSuccess());
        // Every bill reported as a success has a record, and no record exists for a bill that was
        // not reported.
        assertEquals(new TreeSet<>(result.getSuccessPkIds()), new TreeSet<Object>(recordedBillIds()));
        assertEquals("[1001, 1002, 1003]", recordedBillIds().toString());
        // A page run names the voucher's attachment with "_0_" before the file name, as in
        // "1001_0_receipt-1001.txt".
        assertReceived("/gl_voucher_1001.pdf", "/gl_voucher_1002.pdf", "/gl_voucher_1003.pdf", "/1001_0_receipt-1001.txt", ".xml");
        BillArchiveTest.assertDescribedAsReceived();
    }

    @Test
    public void archivesVouchersOnSchedule() throws Exception {
        String[] args = java.util.Arrays.copyOf(VOUCHERS, VOUCHERS.length + 1);
        args[VOUCHERS.length] = "isFromIntellexec=true";
        OperationResult result = ArchiveExample.run(args);
        assertTrue(result.isSuccess());
        assertEquals("[1001, 1002, 1003]", recordedBillIds().toString());
        // The scheduled run sends the same attachment without the "_0_", as
        // "1001_receipt-1001.txt".
        assertReceived("/gl_voucher_1001.pdf", "/gl_voucher_1003.pdf", "/1001_receipt-1001.txt");
        BillArchiveTest.assertDescribedAsReceived();
    }

    @Test
    public void describesTheImagesOfAReceiptBillThatIsAlsoAReferenceBill() throws Exception {
        // scheme 2 prints payment 5001 of voucher 1002 as a reference bill; it has image IMG-5001 and receipt R-5001
        OperationResult result = ArchiveExample.run("example/out.json", "schemes=2", "archivetype=finance", "org=100", "booktype=10",
                "startperiod=202401", "endperiod=202401", "app_id=gl", "period=202401", "isFromIntellexec=true", "serviceconfig.uploadway=6");
        assertTrue(result.isSuccess());
        assertReceived("/cas_paybill_5001.pdf", "/receipt-1001.txt");
        String receipts = BillArchiveTest.serverFile("bankReturn_");
        // The server's bankReturn_ file must carry both the image system type and the image number
        // IMG-5001 of payment 5001.
        assertTrue(receipts, receipts.contains("<imagesystype>FPY</imagesystype>") && receipts.contains("<imagenumber>IMG-5001</imagenumber>"));
    }

    @Test
    public void reportsAChosenVoucherThatDoesNotExistAndArchivesTheOthers() throws Exception {
        OperationResult result = ArchiveExample.run("example/vouchers.json", "schemes=2", "archivetype=selected", "org=100", "booktype=10",
                "app_id=gl", "period=202401", "ids=1001,1002,9999");
        assertFalse(result.isSuccess());
        // Only id 9999 is missing, so exactly one error is reported, and its message names that
        // id.
        assertEquals(1, result.getAllErrorInfo().size());
        assertTrue(result.getAllErrorInfo().get(0).getMessage().contains("9999"));
        assertEquals("[1001, 1002]", recordedBillIds().toString());
        // scheme 2 archives no attachments: 1001's is neither sent nor described
        assertFalse(ArchiveExample.server.received().toString().contains("receipt-1001"));
        BillArchiveTest.assertDescribedAsReceived();
    }

    @Test
    public void refusesToRunWithoutAServerConfig() throws Exception {
        // The first run loads the example store and leaves three records, which the later attempt
        // must not add to.
        ArchiveExample.run(VOUCHERS);
        EntityStore.delete("aef_serviceconfig", null);
        OperationResult result = new ArchiveOpService().archive(java.util.Collections.singletonList(1L), kd.bos.dataentity.OperateOption.create());
        assertFalse(result.isSuccess());
        // Still three records, so the failed attempt saved nothing.
        assertEquals(3, EntityStore.rows("aef_acelre").size());
    }

    @Test
    public void returnsAFailedSplitAsTheError() throws Exception {
        // a scheduled ledger run without period=
        OperationResult result = ArchiveExample.run("example/ledgers.json", "schemes=1", "archivetype=finance", "org=100", "booktype=10",
                "startperiod=202401", "endperiod=202402", "app_id=gl", "isFromIntellexec=true");
        assertFalse(result.isSuccess());
        // Since the split failed, not a single record is saved.
        assertTrue(EntityStore.rows("aef_acelre").isEmpty());
    }
}
