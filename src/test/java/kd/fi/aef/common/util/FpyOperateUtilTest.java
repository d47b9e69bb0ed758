/*
 * Runs a local archive server for each test, points a way-3 service configuration row at its port,
 * and uploads an 11 MiB random payload given only as Base64. The first test checks that both
 * FpyOperateUtil.upload and FPYUtils.upload deliver the exact bytes into the batch folder. The
 * second checks that an item without an MD5 fails and leaves no file behind.
 */
package kd.fi.aef.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.orm.EntityStore;
import kd.fi.aef.logic.common.FPYUtils;
import kd.fi.aef.logic.model.FileUploadItem;
import kd.fi.aef.logic.output.Result;
import server.FpyArchiveServer;

/** Uploads over 10 MiB go to the collection server (way 3) in chunks. */
public class FpyOperateUtilTest {

    /**
     * 11 MiB is just above the 10 MiB limit, so the chunked path is taken.
     */
    private final byte[] bytes = new byte[11 * 1024 * 1024];
    private FpyArchiveServer server;
    private String uploadUrl;

    @Before
    public void startServer() throws IOException {
        RequestContext.set("tenant", "account", 1L, "admin");
        SysParamConfig.remove("archivetoxinghan");
        server = FpyArchiveServer.start(Files.createTempDirectory("fpy-server").toFile());
        EntityStore.clear();
        EntityStore.load("{\"data\": {\"aef_serviceconfig\": [{\"id\": 1, \"serviceip\": \"127.0.0.1\", \"serviceport\": \"" + server.getPort()
                + "\", \"username\": \"ARCH01\", \"password\": \"secret\", \"uploadway\": \"3\", \"requestway\": \"1\"}]}}");
        uploadUrl = FPYUtils.initialURL().item1;
        // A fixed seed gives the same payload on every run.
        new Random(1).nextBytes(bytes);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** An item given only as Base64, as the description files are. */
    private FileUploadItem item(String fileName) {
        return new FileUploadItem("ARCH01", "ORG01", "Demo Company", "2024-01", "batch1", 1, fileName, Base64.getEncoder().encodeToString(bytes));
    }

    private byte[] received(String fileName) throws IOException {
        // The server stores files under the item's batch code, here batch1.
        return Files.readAllBytes(new File(server.getFolder(), "batch1/" + fileName).toPath());
    }

    @Test
    public void largeBase64ItemGoesInChunks() throws IOException {
        FileUploadItem item = item("page.pdf");
        // The MD5 of the raw bytes is what lets the server hand out an upload id.
        item.setFileMD5(FpyOperateUtil.fileMD5(bytes));
        // Errcode 0000 is the success reply, and the received file must match byte for byte.
        assertEquals("0000", JSON.parseObject(FpyOperateUtil.upload(uploadUrl, item)).getString("errcode"));
        assertArrayEquals(bytes, received("page.pdf"));
        item.setFileName("schedule.pdf");
        // The same item goes through FPYUtils.upload under a new name. Its Result error message
        // doubles as the assertion message.
        Result result = FPYUtils.upload(uploadUrl, item);
        assertTrue(result.getErrorMessage(), result.isSucceed());
        assertArrayEquals(bytes, received("schedule.pdf"));
    }

    /** Without an MD5 the server gives no upload id: nothing is sent and the upload fails. */
    @Test
    public void noUploadIdFailsTheUpload() {
        assertFalse(FPYUtils.upload(uploadUrl, item("schedule.pdf")).isSucceed());
        assertFalse(new File(server.getFolder(), "batch1/schedule.pdf").exists());
    }
}
