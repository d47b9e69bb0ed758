/*
 * Archives vouchers and e-statements through ArchiveExample, then packs the download folder into a
 * receiver zip with FileUtils.exportNew. It reads the zip back with its inner zips and checks
 * their entries. It also checks the DAP relation query and the view URLs served by a local image
 * system. Since the download folder lies under user.home, each test points user.home at a fresh
 * temporary folder and restores it afterwards. The example server is stopped only when a test ran
 * an archive, and the image server only when one was started.
 */
package kd.fi.aef.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import example.ArchiveExample;
import kd.bos.context.RequestContext;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.EntityStore;
import kd.fi.aef.common.util.DowJonesVideoImp;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.logic.output.impl.OutDocumentServerHandler;
import kd.fi.aef.logicunit.out.OutGlvoucherWithVATinvoice;
import server.ImageSystemServer;

/** Receiver XBRL of vouchers (with their invoices and receipts) and of e-statements, exported as a zip; the image system's view URL. */
public class OutExportTest {

    /**
     * Passed to exportNew, and the zip it writes must be named "receiver_" followed by this code
     * and "_".
     */
    private static final String CODE = "91310000MA1FL0000X";
    private String home;
    private ImageSystemServer imageServer;
    /**
     * Set by archive so that restore stops the example server only in tests that ran the example.
     */
    private boolean ran;

    @Before
    public void pointUserHomeElsewhere() throws IOException {
        // The old value is kept for restore. The temporary home keeps exports apart from the real
        // home and from other tests.
        home = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("aef-home").toString());
    }

    @After
    public void restore() {
        System.setProperty("user.home", home);
        if (ran) {
            ArchiveExample.server.stop();
        }
        if (imageServer != null) {
            imageServer.stop();
        }
    }

    /** Runs the example; returns the ids of the bills the out unit wrote XBRL for. */
    private String archive(String... args) throws Exception {
        ran = true;
        OperationResult result = ArchiveExample.run(args);
        assertTrue(String.valueOf(result.getAllErrorInfo()), result.isSuccess());
        // Sorted through a TreeSet so the ids compare as a fixed string such as "[1001, 1002]".
        return new TreeSet<>(result.getSuccessPkIds()).toString();
    }

    /** Entry name to content of the exported zip, inner zips read as "outer/inner". */
    private static Map<String, String> exported() throws IOException {
        Map<String, String> result = FileUtils.exportNew(CODE);
        File zip = new File(result.get("fileName"));
        // The zip must sit directly in AEFDOWNLOAD under the home. The account1 folder beside it
        // must be gone once the export is done.
        assertEquals(new File(System.getProperty("user.home"), "AEFDOWNLOAD"), zip.getParentFile());
        assertTrue(zip.getName(), zip.getName().startsWith("receiver_" + CODE + "_"));
        assertFalse(new File(zip.getParentFile(), "account1").exists());
        Map<String, String> entries = new TreeMap<>();
        try (InputStream in = Files.newInputStream(zip.toPath())) {
            read(in, "", entries);
        }
        return entries;
    }

    private static void read(InputStream in, String prefix, Map<String, String> entries) throws IOException {
        // This ZipInputStream is not closed, since closing it would close the stream the caller
        // still owns and reads.
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            // Reads only the current entry, up to its end. An entry ending in ".zip" is read again
            // as a zip, and its entries are named "outer.zip/inner", e.g.
            // "bker_receiver_R-5001.zip/receipt-1001.txt".
            byte[] bytes = IOUtils.toByteArray(zip);
            if (entry.getName().endsWith(".zip")) {
                read(new ByteArrayInputStream(bytes), prefix + entry.getName() + "/", entries);
            } else {
                entries.put(prefix + entry.getName(), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void voucherInvoicesAndReceiptsExported() throws Exception {
        // voucher 1003 has neither invoice nor receipt
        assertEquals("[1001, 1002]", archive("example/out.json", "schemes=1", "archivetype=finance", "org=100", "booktype=10", "startperiod=202401",
                "endperiod=202401", "app_id=gl", "period=202401"));
        Map<String, String> entries = exported();
        // TreeMap keys are sorted, so this list is in name order: one inner zip for receipt R-5001
        // and one for invoice INV-0001, each with its XML and a second file.
        assertEquals(Arrays.asList("bker_receiver_R-5001.zip/bker_receiver_R-5001.xml", "bker_receiver_R-5001.zip/receipt-1001.txt",
                "inv_ele_receiver_INV-0001.zip/inv_ele_issuer_INV-0001.xml", "inv_ele_receiver_INV-0001.zip/inv_ele_receiver_INV-0001.xml"),
                new ArrayList<>(entries.keySet()));
        String invoice = entries.get("inv_ele_receiver_INV-0001.zip/inv_ele_receiver_INV-0001.xml");
        assertTrue(invoice, invoice.contains("<inv_ele_receiver:InvoiceNumber>0001<") && invoice.contains(">JZ-0001<")
                && invoice.contains("<inv_ele_receiver:TaxPeriodOfInvoiceDeduction>2024-01<"));
        // The issuer XML is the invoice attachment itself, unchanged.
        assertEquals(new String(Files.readAllBytes(new File("example/attachments/invoice-0001.xml").toPath()), StandardCharsets.UTF_8),
                entries.get("inv_ele_receiver_INV-0001.zip/inv_ele_issuer_INV-0001.xml"));
        String receipt = entries.get("bker_receiver_R-5001.zip/bker_receiver_R-5001.xml");
        // The receipt XBRL names voucher JZ-0002 and holds no path into the attachments folder.
        assertTrue(receipt, receipt.contains(">JZ-0002<") && !receipt.contains("/attachments/"));
        assertTrue(entries.get("bker_receiver_R-5001.zip/receipt-1001.txt").length() > 0);
    }

    /** The DAP relation of the bills asked for, whatever ids the unit runs for. */
    @Test
    public void dapRelationOfTheBillsAskedFor() {
        RequestContext.set("tenant", "account", 1L, "admin");
        EntityStore.clear();
        // The store holds a single DAP tracker row, which ties voucher 1001 to payable 2001.
        EntityStore.load("{\"data\": {\"ai_daptracker\": [{\"id\": 1, \"voucherid\": 1001, \"billtype\": \"ap_finapbill\", \"sourcebillid\": 2001}]}}");
        Map<Long, List<Long>> relation = new OutGlvoucherWithVATinvoice() {
            Map<Long, List<Long>> relation() {
                // The anonymous subclass reaches the unit's ids field and getDapRelation. With ids
                // set to voucher 1001, payable 2001 maps to [1001].
                ids = Collections.singleton(1001L);
                return getDapRelation("ap_finapbill", Collections.singleton(2001L));
            }
        }.relation();
        assertEquals("{2001=[1001]}", relation.toString());
    }

    @Test
    public void statementsExported() throws Exception {
        assertEquals("[4001, 4002]", archive("example/bills.json", "schemes=4", "archivetype=bill", "org=100", "startdate=2024-01-01", "enddate=2024-01-31",
                "app_id=bei", "serviceconfig.uploadway=4", "sysparam.ext_handleimpl_path=" + OutDocumentServerHandler.class.getName()));
        Map<String, String> entries = exported();
        assertEquals(Arrays.asList("bkrs_BKRS-4001.zip/bkrs_BKRS-4001.xml", "bkrs_BKRS-4002.zip/bkrs_BKRS-4002.xml"), new ArrayList<>(entries.keySet()));
        assertTrue(entries.get("bkrs_BKRS-4002.zip/bkrs_BKRS-4002.xml").contains("<bkrs:BusinessSerialNumber>T4002-2<"));
    }

    /** A file of the download folder that cannot be read fails the export and the folder stays; the receipts' working folder is no file to pack. */
    @Test
    public void exportFailsOnAnUnreadableFileAndSkipsTheReceiptFolder() throws Exception {
        archive("example/bills.json", "schemes=4", "archivetype=bill", "org=100", "startdate=2024-01-01", "enddate=2024-01-31",
                "app_id=bei", "serviceconfig.uploadway=4", "sysparam.ext_handleimpl_path=" + OutDocumentServerHandler.class.getName());
        // The parent of the receipts' working folder is account1, which is the only folder in
        // AEFDOWNLOAD and holds the zips the export packs.
        File folder = new File(FileUtils.getElecLastDir()).getParentFile();
        File unreadable = new File(folder, "bkrs_BKRS-4009.zip");
        // A symbolic link to a zip that does not exist is listed in the folder yet cannot be read.
        Files.createSymbolicLink(unreadable.toPath(), new File(folder, "missing.zip").toPath());
        try {
            FileUtils.exportNew(CODE);
            fail("exported with an unreadable file");
        } catch (KDBizException expected) {
            // the half-written zip is gone, the folder is not
        }
        // After the failure, AEFDOWNLOAD still holds nothing but account1, so no partial receiver
        // zip is left behind.
        assertEquals(Arrays.asList("account1"), Arrays.asList(folder.getParentFile().list()));
        assertTrue(new File(folder, "bkrs_BKRS-4001.zip").isFile());
        Files.delete(unreadable.toPath());
        // Once the link is deleted, the same export succeeds with the two statement zips alone.
        assertEquals(Arrays.asList("bkrs_BKRS-4001.zip/bkrs_BKRS-4001.xml", "bkrs_BKRS-4002.zip/bkrs_BKRS-4002.xml"), new ArrayList<>(exported().keySet()));
    }

    @Test
    public void viewUrlFromTheImageSystem() throws Exception {
        File folder = Files.createTempDirectory("image-system").toFile();
        imageServer = ImageSystemServer.start(folder);
        EntityStore.clear();
        // The service config points at the local image server with upload way 1.
        EntityStore.load("{\"data\": {\"aef_serviceconfig\": [{\"id\": 1, \"serviceip\": \"127.0.0.1\", \"serviceport\": \""
                + imageServer.getPort() + "\", \"uploadway\": \"1\"}]}}");
        // The bill's files sit in a folder named by bill type and id run together, and its print
        // is named the same with ".pdf".
        File bill = new File(folder, "ap_finapbill2001");
        assertTrue(bill.mkdirs());
        Files.write(new File(bill, "ap_finapbill2001.pdf").toPath(), "pdf".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(bill, "a.txt").toPath(), "text".getBytes(StandardCharsets.UTF_8));
        // With no file name, the URL is the print's URL, and fetching it returns the stored bytes.
        String pdf = DowJonesVideoImp.GetBillIAttachmentViewUrl("ap_finapbill", "2001");
        assertTrue(pdf, pdf.endsWith("/view/ap_finapbill2001/ap_finapbill2001.pdf"));
        assertEquals("pdf", IOUtils.toString(new URL(pdf), StandardCharsets.UTF_8));
        assertEquals("text", IOUtils.toString(new URL(DowJonesVideoImp.GetBillIAttachmentViewUrl("ap_finapbill", "2001", "a.txt")), StandardCharsets.UTF_8));
        // A file the bill lacks, or a bill with no folder, yields an empty string instead of a
        // URL.
        assertEquals("", DowJonesVideoImp.GetBillIAttachmentViewUrl("ap_finapbill", "2001", "b.txt"));
        assertEquals("", DowJonesVideoImp.GetBillIAttachmentViewUrl("ap_finapbill", "2002"));
        List<String> received = imageServer.received();
        // The last request the image server saw is the view URL lookup for the print of bill 2002.
        assertEquals("viewurl ap_finapbill2002/ap_finapbill2002.pdf 0", received.get(received.size() - 1));
    }
}
