/*
 * Runs ArchiveExample with VOUCHERS or BILL plus serviceconfig.uploadway=N. For each way it checks
 * where the files went: the image server, the file service paths, the e-archive server, the
 * collector rows in eafc_collect_file or the GX server. It also checks that every saved aef_acelre
 * record carries that way. Between two runs in one test, the example server is stopped. VOUCHERS,
 * HANDLER, stopAll and again are shared with ReportTaxArchiveTest and ReverseFilingOpServiceTest.
 */
package kd.fi.aef.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

import example.ArchiveExample;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.EntityStore;
import kd.fi.aef.common.util.DowJonesVideoImp;
import kd.fi.aef.logic.output.impl.GXDocumentServerHandler;
import kd.fi.aef.logic.output.impl.OutDocumentServerHandler;

/** Vouchers on schedule and one payable bill from the page, through each of the other upload ways. */
public class UploadWayTest {

    /**
     * isFromIntellexec=true makes this the scheduled run, for period 202401 of org 100 and book
     * type 10.
     */
    static final String[] VOUCHERS = {"example/vouchers.json", "schemes=1", "archivetype=finance", "org=100", "booktype=10",
            "startperiod=202401", "endperiod=202401", "app_id=gl", "period=202401", "isFromIntellexec=true"};
    /**
     * A page run on one selected payable bill, 2001.
     */
    private static final String[] BILL = {"example/bills.json", "schemes=2", "archivetype=selected", "ids=2001", "org=100", "app_id=ap"};
    /**
     * A handler class name appended to this key chooses the way-4 handler.
     */
    static final String HANDLER = "sysparam.ext_handleimpl_path=";

    @After
    public void stopServers() {
        stopAll();
    }

    /**
     * The image and GX servers are checked for null before stopping; the main server is stopped
     * without a check.
     */
    static void stopAll() {
        ArchiveExample.server.stop();
        if (ArchiveExample.imageServer != null) {
            ArchiveExample.imageServer.stop();
        }
        if (ArchiveExample.gxServer != null) {
            ArchiveExample.gxServer.stop();
        }
    }

    /** Runs the example on the data with the extra arguments; the run must succeed. */
    private static OperationResult archive(String[] data, String... more) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(data));
        args.addAll(Arrays.asList(more));
        OperationResult result = ArchiveExample.run(args.toArray(new String[0]));
        assertTrue(String.valueOf(result.getAllErrorInfo()), result.isSuccess());
        return result;
    }

    /** Archives again on the store as the last run left it, with that run's key=value arguments. */
    static OperationResult again(List<String> args) {
        OperateOption option = OperateOption.create();
        List<Long> schemes = new ArrayList<>();
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            if ("schemes".equals(pair[0])) {
                Arrays.stream(pair[1].split(",")).forEach(id -> schemes.add(Long.valueOf(id)));
            } else if (pair.length == 2) {
                option.setVariableValue(pair[0], pair[1]);
            }
        }
        return new ArchiveOpService().archive(schemes, option);
    }

    /** The bills of the saved archive records, each saved with the upload way. */
    private static String records(String uploadWay) {
        Set<Long> ids = new TreeSet<>();
        for (DynamicObject record : EntityStore.rows("aef_acelre")) {
            // Fails as soon as any record carries another way, so a run must not leave records
            // from an earlier way behind.
            assertEquals(uploadWay, record.getString("uploadway"));
            ids.add(record.getLong("billid"));
        }
        return ids.toString();
    }

    private static void assertLines(List<String> lines, String... parts) {
        for (String part : parts) {
            // Each part only needs to appear inside some line. Order is ignored, and one line may
            // match several parts.
            assertTrue(part + " in " + lines, lines.stream().anyMatch(line -> line.contains(part)));
        }
    }

    private static List<String> column(String entity, String field) {
        List<String> values = new ArrayList<>();
        for (DynamicObject row : EntityStore.rows(entity)) {
            values.add(row.getString(field));
        }
        return values;
    }

    @Test
    public void way1ImageSystem() throws Exception {
        archive(VOUCHERS, "serviceconfig.uploadway=1");
        assertEquals("[1001, 1002, 1003]", records("1"));
        assertLines(ArchiveExample.imageServer.received(), "upload gl_voucher gl_voucher1001/gl_voucher1001.pdf",
                "gl_voucher1001/1001_receipt-1001.txt", "gl_voucher1002/gl_voucher1002.pdf", "gl_voucher1003/gl_voucher1003.pdf");
        // Once archived, the image server gives a view URL for the voucher. After deleteBillInfo
        // the URL comes back empty.
        assertTrue(DowJonesVideoImp.GetBillIAttachmentViewUrl("gl_voucher", "1002").endsWith("/gl_voucher1002/gl_voucher1002.pdf"));
        assertTrue(DowJonesVideoImp.deleteBillInfo("gl_voucher", 1002L));
        assertEquals("", DowJonesVideoImp.GetBillIAttachmentViewUrl("gl_voucher", "1002"));
        // Both servers are stopped before the bill run.
        ArchiveExample.imageServer.stop();
        ArchiveExample.server.stop();
        archive(BILL, "serviceconfig.uploadway=1");
        assertEquals("[2001]", records("1"));
        assertLines(ArchiveExample.imageServer.received(), "upload ap_finapbill ap_finapbill2001/ap_finapbill2001.pdf",
                "ap_finapbill2001/2001_apbill-2001-a.txt", "ap_finapbill2001/2001_apbill-2001-b.txt");
    }

    @Test
    public void way2FileService() throws Exception {
        archive(VOUCHERS, "serviceconfig.uploadway=2");
        assertEquals("[1001, 1002, 1003]", records("2"));
        List<String> paths = column("aef_archieve_imagepath", "imagepath");
        // Four distinct paths: three voucher PDFs and the receipt attached to 1001.
        assertEquals(4, new TreeSet<>(paths).size());
        assertLines(paths, "/gl_voucher/gl_voucher_1001.pdf", "/gl_voucher/1001_receipt-1001.txt", "/gl_voucher/gl_voucher_1003.pdf");
        for (String path : paths) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Each saved path must download from the attachment file service with at least one
            // byte.
            FileServiceFactory.getAttachmentFileService().download(path, out, null);
            assertTrue(path, out.size() > 0);
        }
        ArchiveExample.server.stop();
        archive(BILL, "serviceconfig.uploadway=2");
        assertEquals("[2001]", records("2"));
        assertLines(column("aef_archieve_imagepath", "imagepath"), "/ap_finapbill/PayableAP-2001.pdf", "/ap_finapbill/2001/PayableAP-2001apbill-2001-a.txt");
        ArchiveExample.server.stop();
        // a receivable without an applicable print template is neither archived nor reported, nor is its attachment kept
        OperationResult result = archive(new String[] {"example/bills.json", "schemes=5", "archivetype=selected", "ids=2101,2102", "org=100",
                "app_id=ar"}, "serviceconfig.uploadway=2");
        // Only 2101 succeeds. 2102 gets no record and no image path.
        assertEquals("[2101]", result.getSuccessPkIds().toString());
        assertEquals("[2101]", records("2"));
        assertEquals("[2101, 2101]", column("aef_archieve_imagepath", "billid").stream().sorted().collect(Collectors.toList()).toString());
        ArchiveExample.server.stop();
        // asset cards from the page keep their period on the record
        result = archive(new String[] {"example/bills.json", "schemes=1", "archivetype=finance", "isFa=true", "app_id=fa", "fadepreuse=1",
                "org=100", "startperiod=202401", "endperiod=202401"}, "serviceconfig.uploadway=2");
        assertEquals("[3001, 3002]", result.getSuccessPkIds().stream().sorted().collect(Collectors.toList()).toString());
        // Each asset card record keeps 202401 as its filing period.
        assertEquals("[202401, 202401]", column("aef_acelre", "filingperiod").toString());
        ArchiveExample.server.stop();
        result = archive(new String[] {"example/ledgers.json", "schemes=1", "archivetype=finance", "org=100", "booktype=10", "app_id=gl",
                "startperiod=202401", "endperiod=202401", "period=202401"}, "serviceconfig.uploadway=2");
        // A ledger succeeds under its period id, and its record is keyed org-booktype-period.
        assertEquals("[202401]", result.getSuccessPkIds().toString());
        assertEquals("[100-10-202401]", column("aef_acelre", "uniquekey").toString());
        assertEquals("[/tenant/account/rptimage/gl_rpt_generalledger/gl_rpt_generalledger-100-202401.pdf]", column("aef_archieve_imagepath", "imagepath").toString());
    }

    @Test
    public void way5OpenApi() throws Exception {
        archive(VOUCHERS, "serviceconfig.uploadway=5", "sysparam.archivebyfilepath=true");
        assertEquals("[1001, 1002, 1003]", records("5"));
        // With archivebyfilepath the server logs the files "by path", and no apptoken line
        // appears.
        assertLines(ArchiveExample.server.received(), "/gl_voucher_1001.pdf 1232 by path", "/1001_receipt-1001.txt 31 by path", "notice 1 ");
        assertFalse(ArchiveExample.server.received().stream().anyMatch(line -> line.startsWith("apptoken")));
        ArchiveExample.server.stop();
        archive(BILL, "serviceconfig.uploadway=5");
        assertEquals("[2001]", records("5"));
        // Without the flag, the bill's files go up with a description file and notice type 3, and
        // no line ends in "by path".
        assertLines(ArchiveExample.server.received(), "/ap_finapbill_2001.pdf 1029", "/2001_0_apbill-2001-a.txt", ".xml", "notice 3 ");
        assertFalse(ArchiveExample.server.received().stream().anyMatch(line -> line.endsWith("by path")));
    }

    @Test
    public void way3InProcessCollector() throws Exception {
        archive(VOUCHERS, "serviceconfig.uploadway=3", "sysparam.archivetoxinghan=true");
        assertEquals("[1001, 1002, 1003]", records("3"));
        assertLines(column("eafc_collect_file", "filename"), "gl_voucher_1001.pdf", "1001_receipt-1001.txt", "gl_voucher_1003.pdf", ".xml");
        // Every collected file, description file included, ends in the status "analysed".
        assertEquals(Collections.singleton("analysed"), new TreeSet<>(column("eafc_collect_file", "status")));
        // Way 3 sends nothing to the e-archive server.
        assertTrue(ArchiveExample.server.received().isEmpty());
        ArchiveExample.server.stop();
        archive(BILL, "serviceconfig.uploadway=3", "sysparam.archivetoxinghan=true");
        assertEquals("[2001]", records("3"));
        assertLines(column("eafc_collect_file", "filename"), "ap_finapbill_2001.pdf", "2001_0_apbill-2001-b.txt");
        // sent again: the collector withdraws the archived files
        List<String> reverse = new ArrayList<>(Arrays.asList(BILL));
        // again reuses BILL, so the data file entry is dropped and isReverse=2 becomes an option
        // variable.
        reverse.add("isReverse=2");
        assertTrue(again(reverse).isSuccess());
        for (DynamicObject file : EntityStore.rows("eafc_collect_file")) {
            // Description files stay "analysed", while every other collected file turns
            // "reversed".
            assertEquals(file.getString("filename"), file.getString("filename").endsWith(".xml") ? "analysed" : "reversed", file.getString("status"));
        }
    }

    @Test
    public void way4Gx() throws Exception {
        archive(VOUCHERS, "serviceconfig.uploadway=4", HANDLER + GXDocumentServerHandler.class.getName());
        assertEquals("[1001, 1002, 1003]", records("4"));
        List<String> received = ArchiveExample.gxServer.received();
        assertLines(received, "ftp /gl_voucher/", "/gl_voucher_1001.pdf", "/gl_voucher_1003.pdf", "/Info.xml", "/UploadEnd.txt", "/ProcEnd.txt");
        // The last GX call tells the server it can parse the voucher folder.
        assertTrue(received.get(received.size() - 1), received.get(received.size() - 1).matches("notice tellCanParsing /gl_voucher/.* 0"));
    }

    @Test
    public void way4Out() throws Exception {
        archive(VOUCHERS, "serviceconfig.uploadway=4", HANDLER + OutDocumentServerHandler.class.getName());
        assertEquals("[1001, 1002, 1003]", records("4"));
        // The out handler sends nothing to the e-archive server and saves no image paths, yet it
        // still saves the records with way 4.
        assertTrue(ArchiveExample.server.received().isEmpty());
        assertTrue(EntityStore.rows("aef_archieve_imagepath").isEmpty());
        ArchiveExample.server.stop();
        archive(BILL, "serviceconfig.uploadway=4", HANDLER + OutDocumentServerHandler.class.getName());
        assertEquals("[2001]", records("4"));
    }

    @Test
    public void way4WithoutHandlerFails() throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(VOUCHERS));
        // No handler argument is given for way 4. The pageId keeps this run's counters apart from
        // those of the others.
        args.addAll(Arrays.asList("serviceconfig.uploadway=4", "pageId=way4-without-handler"));
        OperationResult result = ArchiveExample.run(args.toArray(new String[0]));
        assertFalse(result.isSuccess());
        // The failure leaves no archive record behind.
        assertTrue(EntityStore.rows("aef_acelre").isEmpty());
        // The first error must carry exactly this message, compared as text.
        assertEquals("第三方文档处理器获取失败。", result.getAllErrorInfo().get(0).getMessage());
    }
}
