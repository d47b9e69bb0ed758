/*
 * Archives the ledgers and journals of example/ledgers.json through ArchiveExample. It checks the
 * records of org 100, the files and notices the server received, and the archive count left in the
 * distributed cache under each page id. In these tests, page runs archive every period from
 * startperiod to endperiod, while scheduled runs (isFromIntellexec=true) archive only the given
 * period. run keeps its arguments in all so that archiveReversedAgain can replay the same run
 * through UploadWayTest.again.
 */
package kd.fi.aef.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;

import example.ArchiveExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;
import kd.fi.aef.cache.CacheHelper;
import kd.fi.aef.cache.CacheModule;

/** Ledgers and journals (example/ledgers.json: periods 202401 and 202402 have rows, 202403 has none). */
public class LedgerArchiveTest {

    @After
    public void stopServer() {
        ArchiveExample.server.stop();
    }

    /** The arguments of the last run. */
    private static List<String> all;

    private static OperationResult run(String pageId, String... args) throws Exception {
        // The pageId is passed so that the archive count can be read back from the cache under it.
        all = new ArrayList<>(Arrays.asList("example/ledgers.json", "archivetype=finance", "org=100",
                "startperiod=202401", "pageId=" + pageId));
        all.addAll(Arrays.asList(args));
        OperationResult result = ArchiveExample.run(all.toArray(new String[0]));
        assertTrue(String.valueOf(result.getAllErrorInfo()), result.isSuccess());
        return result;
    }

    private static OperationResult runLedger(String pageId, String... args) throws Exception {
        // This local list shadows the field. run then sets the field to the full argument list,
        // ledger settings included.
        List<String> all = new ArrayList<>(Arrays.asList("booktype=10", "app_id=gl"));
        all.addAll(Arrays.asList(args));
        return run(pageId, all.toArray(new String[0]));
    }

    /** billtype:uniquekey of each saved archive record (of org 100). */
    private static Set<String> records() {
        // Fails on a record of another org or of a type other than "1". Each key joins the bill
        // type and the unique key, as "gl_rpt_generalledger:100-10-202401".
        Set<String> keys = new TreeSet<>();
        for (DynamicObject record : EntityStore.rows("aef_acelre")) {
            assertEquals("1", record.getString("type"));
            assertEquals(100L, record.getDynamicObject("org").getLong("id"));
            keys.add(record.getString("billtype") + ":" + record.getString("uniquekey"));
        }
        return keys;
    }

    /** The files the server received (batch folder left out), in order of name. */
    private static Set<String> files() {
        Set<String> files = new TreeSet<>();
        for (String line : ArchiveExample.server.received()) {
            if (line.startsWith("upload ")) {
                String file = line.split(" ")[1];
                files.add(file.substring(file.indexOf('/') + 1).replaceAll("_[0-9a-f-]{36}\\.xml$", ".xml"));
            }
        }
        return files;
    }

    /** The last run's records, reversed, are archived again by the same run: each takes the new batch. */
    private static void archiveReversedAgain() {
        // Marks every record as type "2" under the batch code "reversed-batch" before replaying
        // the run.
        for (DynamicObject record : EntityStore.rows("aef_acelre")) {
            record.set("type", "2");
            record.set("batchcode", "reversed-batch");
        }
        assertTrue(UploadWayTest.again(all).isSuccess());
        // After the replay, each record's batch code must begin some received upload line, so
        // every record points at a batch the server got.
        for (DynamicObject record : EntityStore.rows("aef_acelre")) {
            String batch = record.getString("batchcode");
            assertTrue(batch, ArchiveExample.server.received().stream().anyMatch(line -> line.startsWith("upload " + batch + "/")));
        }
    }

    private static String count(String pageId) {
        // Reads the count stored under the page id followed by "hasarchievecount". It is a string,
        // such as "1", or "0" when nothing was archived.
        return CacheHelper.getDistributeCache(CacheModule.archive).get(pageId + "hasarchievecount");
    }

    @Test
    public void archivesTheGeneralLedgerPerPeriodFromThePage() throws Exception {
        // A page run over 202401–202402 gives one record, one PDF, one XML and one "notice 8 "
        // line per period.
        OperationResult result = runLedger("gl-page", "schemes=1", "endperiod=202402", "period=202401");
        assertEquals("[202401, 202402]", new TreeSet<>(result.getSuccessPkIds()).toString());
        assertEquals("[gl_rpt_generalledger:100-10-202401, gl_rpt_generalledger:100-10-202402]", records().toString());
        assertEquals("[gl_rpt_generalledger_ORG01_MAIN_2024-01.pdf, gl_rpt_generalledger_ORG01_MAIN_2024-01.xml, "
                + "gl_rpt_generalledger_ORG01_MAIN_2024-02.pdf, gl_rpt_generalledger_ORG01_MAIN_2024-02.xml]", files().toString());
        assertEquals(2, ArchiveExample.server.received().stream().filter(line -> line.startsWith("notice 8 ")).count());
    }

    @Test
    public void archivesTheNewGeneralLedgerPerFirstLevelAccountOnSchedule() throws Exception {
        // With support_gl_rpt_generalledger_new set, the new general ledger splits by first-level
        // account. That gives one PDF per account, suffixed 1001 and 6602, and one XML for the
        // period; 202401 is left out.
        runLedger("gl-new", "schemes=1", "endperiod=202403", "period=202402", "isFromIntellexec=true",
                "support_gl_rpt_generalledger_new=true");
        assertEquals("[gl_rpt_generalledger:100-10-202402-1001, gl_rpt_generalledger:100-10-202402-6602]", records().toString());
        assertEquals("[gl_rpt_generalledger_ORG01_MAIN_2024-02.xml, gl_rpt_generalledger_ORG01_MAIN_2024-02_1001.pdf, "
                + "gl_rpt_generalledger_ORG01_MAIN_2024-02_6602.pdf]", files().toString());
        assertEquals("1", count("gl-new"));
    }

    @Test
    public void archivesTheSubledgerPerDetailAccountWithRowsOnSchedule() throws Exception {
        runLedger("sub", "schemes=2", "endperiod=202403", "period=202401", "isFromIntellexec=true");
        // Detail account 6602.01 is keyed as 660201 but names its PDF with the dot.
        assertEquals("[gl_rpt_subledger:100-10-202401-1001, gl_rpt_subledger:100-10-202401-660201]", records().toString());
        assertEquals("[gl_rpt_subledger_ORG01_MAIN_2024-01.xml, gl_rpt_subledger_ORG01_MAIN_2024-01_1001.pdf, "
                + "gl_rpt_subledger_ORG01_MAIN_2024-01_6602.01.pdf]", files().toString());
        assertEquals("1", count("sub"));
        archiveReversedAgain();
        // The replay leaves the same keys, so no record is duplicated.
        assertEquals("[gl_rpt_subledger:100-10-202401-1001, gl_rpt_subledger:100-10-202401-660201]", records().toString());
    }

    @Test
    public void archivesTheBankAndCashJournalsFromThePage() throws Exception {
        // The journals run without booktype and are keyed by org and period only, as "100-202401".
        OperationResult result = run("cas", "schemes=3", "app_id=cas", "endperiod=202402", "period=202401");
        assertEquals(4, result.getSuccessPkIds().size());
        assertEquals("[cas_bankjournalformrpt:100-202401, cas_bankjournalformrpt:100-202402, "
                + "cas_cashjournalformrpt:100-202401, cas_cashjournalformrpt:100-202402]", records().toString());
        // Two journals over two periods give four records, and a PDF and an XML each make eight
        // files.
        assertEquals(8, files().size());
        assertTrue(files().containsAll(Arrays.asList("cas_bankjournalformrpt_ORG01_2024-02.pdf", "cas_bankjournalformrpt_ORG01_2024-02.xml",
                "cas_cashjournalformrpt_ORG01_2024-01.pdf", "cas_cashjournalformrpt_ORG01_2024-01.xml")));
    }

    @Test
    public void archivesTheJournalsOnScheduleAndAgainOnceReversed() throws Exception {
        run("cas-schedule", "schemes=3", "app_id=cas", "endperiod=202401", "period=202401", "isFromIntellexec=true");
        assertEquals("[cas_bankjournalformrpt:100-202401, cas_cashjournalformrpt:100-202401]", records().toString());
        archiveReversedAgain();
        assertEquals("[cas_bankjournalformrpt:100-202401, cas_cashjournalformrpt:100-202401]", records().toString());
    }

    @Test
    public void archivesNothingForAPeriodWithoutRows() throws Exception {
        // Period 202403 has no rows, so nothing is recorded, uploaded or noticed, and the count is
        // "0".
        OperationResult result = runLedger("empty", "schemes=2", "startperiod=202403", "endperiod=202403", "period=202403");
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertTrue(records().isEmpty());
        assertTrue(files().isEmpty());
        assertFalse(ArchiveExample.server.received().stream().anyMatch(line -> line.startsWith("notice ")));
        assertEquals("0", count("empty"));
    }
}
