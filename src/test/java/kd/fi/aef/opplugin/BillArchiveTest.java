/*
 * Archives the bills of example/bills.json through ArchiveExample and checks the aef_acelre
 * records, the error log and the statuses written back onto bills. Payables, receivables and their
 * attachments are covered. The helpers compare the server's kept files by name and read their text
 * by name prefix. assertDescribedAsReceived checks that the description XMLs list exactly the
 * other files, and ArchiveOpServiceTest uses it too. Every run here adds bills.json and org=100 to
 * its arguments and must succeed.
 */
package kd.fi.aef.opplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import example.ArchiveExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;

/** Asset cards, common bills with write-back and e-statements with their XBRL (example/bills.json, upload way 6). */
public class BillArchiveTest {

    /**
     * Settings shared by the date-ranged runs: bill archiving over January 2024.
     */
    private static final String[] BILLS = {"archivetype=bill", "startdate=2024-01-01", "enddate=2024-01-31"};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void stopServer() {
        ArchiveExample.server.stop();
    }

    /**
     * Joins the data file and org, then the shared arguments, then the test's own, in that order.
     * It fails with the run's error info as the message if the run did not succeed.
     */
    private static OperationResult run(String[] common, String... args) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList("example/bills.json", "org=100"));
        all.addAll(Arrays.asList(common));
        all.addAll(Arrays.asList(args));
        OperationResult result = ArchiveExample.run(all.toArray(new String[0]));
        assertTrue(String.valueOf(result.getAllErrorInfo()), result.isSuccess());
        return result;
    }

    /** billtype:billid of each saved archive record. */
    private static String records() {
        // Fails if any record's type is not "1". A TreeSet keeps the keys sorted and unique, so
        // the result compares as a fixed string such as "[fa_card_fin:3001, fa_card_fin:3002]".
        Set<String> keys = new TreeSet<>();
        for (DynamicObject record : EntityStore.rows("aef_acelre")) {
            assertEquals("1", record.getString("type"));
            keys.add(record.getString("billtype") + ":" + record.getString("billid"));
        }
        return keys.toString();
    }

    /** The files kept at the server, by name (batch folder left out). */
    private static List<Path> serverFiles() throws IOException {
        // Walks every folder below the server's folder and keeps only regular files. The stream is
        // closed by try-with-resources because Files.walk keeps directories open until it is
        // closed.
        try (Stream<Path> files = Files.walk(ArchiveExample.server.getFolder().toPath())) {
            return files.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    private static String names() throws IOException {
        // Cuts a 36-character run of lowercase hex digits and dashes before ".xml" so generated
        // names compare stably. "fa_card_fin_ORG01_2024-01_<36 chars>.xml" becomes
        // "fa_card_fin_ORG01_2024-01_.xml". The list is sorted again after this rewrite.
        return serverFiles().stream().map(f -> f.getFileName().toString().replaceAll("[0-9a-f-]{36}\\.xml$", ".xml")).sorted()
                .collect(Collectors.toList()).toString();
    }

    /** The text of the server's files whose name starts so, one after the other. */
    static String serverFile(String name) throws IOException {
        // Matching files are read as UTF-8 in walk order and appended. The assertion fails,
        // listing all names, when no file matched or every match was empty.
        StringBuilder text = new StringBuilder();
        for (Path file : serverFiles()) {
            if (file.getFileName().toString().startsWith(name)) {
                text.append(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            }
        }
        assertTrue(name + " in " + names(), text.length() > 0);
        return text.toString();
    }

    /** The description XMLs at the server list exactly the other files it received. */
    static void assertDescribedAsReceived() throws IOException {
        List<String> listed = new ArrayList<>();
        List<String> received = new ArrayList<>();
        for (Path file : serverFiles()) {
            String name = file.getFileName().toString();
            if (name.endsWith(".xml")) {
                Matcher names = Pattern.compile("<file><name>([^<]+)</name>").matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                while (names.find()) {
                    listed.add(names.group(1));
                }
            } else {
                received.add(name);
            }
        }
        Collections.sort(listed);
        Collections.sort(received);
        // Both lists are sorted, so only which names occur and how often matters, not their order.
        assertEquals(received, listed);
    }

    private static String archiveStatus(String billType, long id) {
        // Reads the archivestatus field of the bill's own row, where archiving writes its status
        // back.
        return EntityStore.find(billType, id).getString("archivestatus");
    }

    @Test
    public void archivesAssetCardsFromThePage() throws Exception {
        archivesAssetCards();
    }

    /** FA-0003 has no print template that applies: it is logged, and neither sent nor described. */
    @Test
    public void archivesAssetCardsOnSchedule() throws Exception {
        archivesAssetCards("isFromIntellexec=true");
        // The first error log row names card 3003, the card left out of the success ids.
        assertEquals("fa_card_fin 3003", EntityStore.rows("aef_errorlog").get(0).getString("billtype") + " "
                + EntityStore.rows("aef_errorlog").get(0).getString("billId"));
    }

    private static void archivesAssetCards(String... more) throws Exception {
        // Asset cards run as finance archiving with isFa=true over the single period 202401.
        OperationResult result = run(new String[] {"schemes=1", "archivetype=finance", "isFa=true", "app_id=fa", "fadepreuse=1",
                "startperiod=202401", "endperiod=202401", "period=202401"}, more);
        // Cards 3001 and 3002 succeed, and only 3001 sends an attachment; card 3003 is neither
        // recorded nor sent.
        assertEquals("[3001, 3002]", new TreeSet<>(result.getSuccessPkIds()).toString());
        assertEquals("[fa_card_fin:3001, fa_card_fin:3002]", records());
        assertEquals("[3001_facard-3001.txt, fa_card_fin_3001.pdf, fa_card_fin_3002.pdf, fa_card_fin_ORG01_2024-01_.xml]", names());
        assertDescribedAsReceived();
        String xml = serverFile("fa_card_fin_ORG01_2024-01_");
        assertTrue(xml, xml.contains("<doctype>assetscard</doctype>") && xml.contains("<assetname>Printer</assetname>")
                && xml.contains("<name>fa_card_fin_3001.pdf</name>"));
        // The run must also send the server a line starting with "notice 7 ".
        assertTrue(ArchiveExample.server.received().stream().anyMatch(line -> line.startsWith("notice 7 ")));
    }

    @Test
    public void archivesPayablesWithAttachmentsOnScheduleAndWritesTheStatusBack() throws Exception {
        run(BILLS, "schemes=2", "app_id=ap", "isFromIntellexec=true");
        assertEquals("[ap_finapbill:2001, ap_finapbill:2002, ap_finapbill:2003]", records());
        // Attachments carry the bill id in front, as "2001_apbill-2001-a.txt". The one description
        // XML is named from the company and the month.
        assertEquals("[2001_apbill-2001-a.txt, 2001_apbill-2001-b.txt, Demo Company2024-01单据.xml, ap_finapbill_2001.pdf, "
                + "ap_finapbill_2002.pdf, ap_finapbill_2003.pdf]", names());
        assertDescribedAsReceived();
        // The attachment must reach the server byte for byte as it is in example/attachments.
        assertArrayEquals(Files.readAllBytes(new File("example/attachments/apbill-2001-b.txt").toPath()),
                serverFile("2001_apbill-2001-b.txt").getBytes(StandardCharsets.UTF_8));
        // the description takes the fields of the payable's field mapping
        String xml = serverFile("Demo Company2024-01");
        assertTrue(xml, xml.contains("<billid>ap_invoice_2003</billid><billcode>AP-2003</billcode>")
                && xml.contains("<supplier>Office Supply Co.</supplier>"));
        // Status "1" is written back onto each of the three payables.
        for (long id = 2001; id <= 2003; id++) {
            assertEquals("1", archiveStatus("ap_finapbill", id));
        }
    }

    /** From the page to the collector: AP-2001's attachments go as attachments (4), every print as a print (3). */
    @Test
    public void sendsEachPayablePrintAsAPrintAfterAnotherBillsAttachments() throws Exception {
        // Upload way 3 with archivetoxinghan set sends the files to the collector, whose
        // eafc_collect_file rows carry each file's businesstype.
        run(BILLS, "schemes=2", "app_id=ap", "serviceconfig.uploadway=3", "sysparam.archivetoxinghan=true");
        Map<String, String> types = new TreeMap<>();
        for (DynamicObject file : EntityStore.rows("eafc_collect_file")) {
            // Description XMLs are skipped, so only prints and attachments are checked.
            if (!file.getString("filename").endsWith(".xml")) {
                types.put(file.getString("filename"), file.getString("businesstype"));
            }
        }
        // A page run to the collector names attachments with "_0_", as in
        // "2001_0_apbill-2001-a.txt". The TreeMap gives this string a fixed order.
        assertEquals("{2001_0_apbill-2001-a.txt=4, 2001_0_apbill-2001-b.txt=4, ap_finapbill_2001.pdf=3, ap_finapbill_2002.pdf=3, "
                + "ap_finapbill_2003.pdf=3}", types.toString());
    }

    /** AP-2001's last attachment is over 10 MiB and goes in chunks; the description sent after it is still the XML. */
    @Test
    public void sendsTheDescriptionAsItselfAfterAnAttachmentSentInChunks() throws Exception {
        // The example data is copied into a temporary folder so that the big attachment replaces
        // only the copy.
        File data = temp.newFolder();
        FileUtils.copyDirectory(new File("example/attachments"), new File(data, "attachments"));
        FileUtils.copyFileToDirectory(new File("example/bills.json"), data);
        // 11 << 20 is 11 × 1,048,576 = 11,534,336 bytes of 'b', above the 10 MiB the test relies
        // on to force chunks.
        byte[] big = new byte[11 << 20];
        Arrays.fill(big, (byte) 'b');
        Files.write(new File(data, "attachments/apbill-2001-b.txt").toPath(), big);
        OperationResult result = ArchiveExample.run(new File(data, "bills.json").getPath(), "org=100", "schemes=2", "archivetype=selected",
                "ids=2001", "app_id=ap", "serviceconfig.uploadway=3");
        assertTrue(String.valueOf(result.getAllErrorInfo()), result.isSuccess());
        String xml = serverFile("Demo Company");
        // The description must begin as XML, not with a piece of the chunked attachment sent
        // before it.
        assertEquals("<?xml", xml.substring(0, 5));
        assertTrue(xml.contains("<billid>ap_invoice_2001</billid>"));
        // The chunks must add up to the whole attachment at the server.
        assertEquals(new String(big, StandardCharsets.UTF_8), serverFile("2001_0_apbill-2001-b.txt"));
        FileUtils.deleteDirectory(ArchiveExample.server.getFolder());
    }

    @Test
    public void archivesEStatementsWithTheirReceiptsAndXbrlFromThePage() throws Exception {
        // Scheme 4 archives the e-statements of app bei from the page over January.
        run(BILLS, "schemes=4", "app_id=bei");
        assertEquals("[bei_elecstatement:4001, bei_elecstatement:4002]", records());
        // Each statement sends its own file and its receipt XBRL. The XBRL is named from the
        // statement id, "bkrs_" and the receipt number, as "4001_bkrs_BKRS-4001.xml".
        assertEquals("[4001_bkrs_BKRS-4001.xml, 4002_bkrs_BKRS-4002.xml, Demo Company2024-01单据.xml, estatement-4001.txt, "
                + "estatement-4002.txt]", names());
        assertTrue(serverFile("4002_bkrs_").contains("<bkrs:BusinessSerialNumber>T4002-2</bkrs:BusinessSerialNumber>"));
        assertTrue(serverFile("Demo Company2024-01").contains("<billid>4002</billid><accountdate>2024-01</accountdate><tradetype>全部</tradetype>"));
        Set<String> bkrs = new TreeSet<>();
        // Each aef_bkrs row is described by its receipt number, statement number, org and count of
        // entry rows. Receipt BKRS-4002 has two entries.
        for (DynamicObject row : EntityStore.rows("aef_bkrs")) {
            bkrs.add(row.getString("billid") + " " + row.getString("sourcebillno") + " " + row.getLong("org") + " "
                    + row.getDynamicObjectCollection("entryentity").size());
        }
        assertEquals("[BKRS-4001 ES-4001 100 1, BKRS-4002 ES-4002 100 2]", bkrs.toString());
        assertTrue(ArchiveExample.server.received().stream().anyMatch(line -> line.startsWith("notice 20 ")));
    }

    @Test
    public void savesOnlyItsOwnBkrsRowsWhenEStatementsRunTwiceOnSchedule() throws Exception {
        // The server is stopped between the two runs, and the second run archives the same January
        // statements again.
        run(BILLS, "schemes=4", "app_id=bei", "isFromIntellexec=true");
        ArchiveExample.server.stop();
        run(BILLS, "schemes=4", "app_id=bei", "isFromIntellexec=true");
        // The second run adds neither records nor aef_bkrs rows, so there are still two of each.
        assertEquals("[bei_elecstatement:4001, bei_elecstatement:4002]", records());
        assertEquals(2, EntityStore.rows("aef_bkrs").size());
    }

    @Test
    public void recordsAndDescribesScheduledEStatementsWithoutReceiptData() throws Exception {
        // February holds only statement 4003, which has no receipt data, yet it is recorded and
        // described.
        OperationResult result = run(new String[] {"archivetype=bill", "startdate=2024-02-01", "enddate=2024-02-29"},
                "schemes=4", "app_id=bei", "isFromIntellexec=true");
        assertEquals("[4003]", result.getSuccessPkIds().toString());
        assertEquals("[bei_elecstatement:4003]", records());
        assertTrue(serverFile("Demo Company2024-02").contains("<billid>4003</billid>"));
    }

    @Test
    public void logsTheBillOfATypeWithoutFieldMappingThatHasNoTemplateAndGoesOn() throws Exception {
        // Schemes 2 and 3 run together. Payables 2001–2003 and receivable 2101 succeed, while 2102
        // is logged once under scheme 3.
        OperationResult result = run(BILLS, "schemes=2,3", "app_id=ar", "isFromIntellexec=true");
        assertEquals("[2001, 2002, 2003, 2101]", new TreeSet<>(result.getSuccessPkIds()).toString());
        List<DynamicObject> errors = EntityStore.rows("aef_errorlog");
        assertEquals(1, errors.size());
        assertEquals("ar_finarbill 2102 3", errors.get(0).getString("billtype") + " " + errors.get(0).getString("billId") + " "
                + errors.get(0).getString("schemeid"));
        // no field mapping: the receivable's description has the default fields
        String xml = serverFile("Demo Company2024-01");
        assertTrue(xml, xml.contains("<billid>ar_finarbill_2101</billid><billcode>AR-2101</billcode><voucherorgnumber>ORG01</voucherorgnumber>"));
        assertFalse(xml.contains("AR-2102"));
        // the receivables' scheme archives no attachments: AR-2101's is neither sent nor described
        assertFalse(names().contains("arbill-2101"));
        assertDescribedAsReceived();
        // The status is written back for the payable but stays null for receivable 2101.
        assertEquals("1", archiveStatus("ap_finapbill", 2001));
        assertNull(archiveStatus("ar_finarbill", 2101));
    }
}
