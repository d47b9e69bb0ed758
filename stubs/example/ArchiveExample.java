package example;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.EntityStore;
import kd.fi.aef.opplugin.ArchiveOpService;
import server.FpyArchiveServer;

/*
 * The example: the host's part of an archive run. It sets the request context, loads a data file into
 * the entity store (and its attachments folder into the file service), starts the e-archive server
 * replacement the data's upload way needs, runs the archive operation with the option variables given
 * on the command line, and prints the result, the saved archive records and what the server received.
 *
 * Usage: ArchiveExample <data.json> schemes=1,2 key=value ...
 */
public class ArchiveExample {

    public static void main(String[] args) throws Exception {
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
        OperationResult result = run(args);
        System.out.println("success: " + result.isSuccess() + ", bills: " + result.getBillCount() + ", archived ids: " + result.getSuccessPkIds());
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            System.out.println("error: " + error.getMessage());
        }
        for (DynamicObject record : EntityStore.rows("aef_acelre")) {
            System.out.println("record: " + record.getValues());
        }
        for (String line : server.received()) {
            System.out.println("server received: " + line);
        }
        server.stop();
    }

    public static FpyArchiveServer server;

    /** Runs one archive operation on the data file; the server stays up for the caller to read. */
    public static OperationResult run(String... args) throws Exception {
        RequestContext.set("tenant", "account", 1L, "admin");
        File data = new File(args[0]);
        EntityStore.clear();
        EntityStore.loadFile(data.getPath());
        File attachments = new File(data.getParentFile(), "attachments");
        File[] files = attachments.listFiles();
        for (File file : files == null ? new File[0] : files) {
            try (InputStream in = new FileInputStream(file)) {
                FileServiceFactory.getAttachmentFileService().upload(new FileItem(file.getName(), "/attachments/" + file.getName(), in));
            }
        }
        server = FpyArchiveServer.start(Files.createTempDirectory("fpy-server").toFile());
        for (DynamicObject config : EntityStore.rows("aef_serviceconfig")) {
            config.set("serviceip", "127.0.0.1");
            config.set("serviceport", String.valueOf(server.getPort()));
        }
        OperateOption option = OperateOption.create();
        List<Long> schemeIds = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            if ("schemes".equals(pair[0])) {
                for (String id : pair[1].split(",")) {
                    schemeIds.add(Long.valueOf(id));
                }
            } else {
                option.setVariableValue(pair[0], pair[1]);
            }
        }
        return new ArchiveOpService().archive(schemeIds, option);
    }
}
