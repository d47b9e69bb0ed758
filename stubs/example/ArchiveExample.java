package example;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.EntityStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.aef.common.util.FileUtils;
import kd.fi.aef.common.util.SysParamConfig;
import kd.fi.aef.logic.output.impl.GXDocumentServerHandler;
import kd.fi.aef.opplugin.ArchiveOpService;
import kd.fi.aef.opplugin.ReverseFilingOpService;
import server.FpyArchiveServer;
import server.GxArchiveServer;
import server.ImageSystemServer;

/*
 * The example: the host's part of an archive run. It sets the request context, loads a data file into
 * the entity store (and its attachments folder into the file service), starts the e-archive server
 * replacement the data's upload way needs, runs the archive operation with the option variables given
 * on the command line, and prints the result, the saved archive records and what the server received.
 *
 * Usage: ArchiveExample <data.json> schemes=1,2 key=value ...
 * serviceconfig.<field>=<value> overrides a field of the data's aef_serviceconfig row (e.g. serviceconfig.uploadway=2),
 * sysparam.<key>=<value> adds a system parameter row (aef_sysparam).
 * export=<social credit code> zips the receiver XBRL that the out units wrote (FileUtils.exportNew, exportPool).
 * reverse=<record entity> reason=<text> [records=<ids>] then reverses the records (default: those the run saved).
 */
public class ArchiveExample {

    public static void main(String[] args) throws Exception {
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
        try {
            print(run(args));
            String pageId = null;
            for (String arg : args) {
                pageId = arg.startsWith("pageId=") ? arg.substring("pageId=".length()) : pageId;
            }
            for (String arg : args) {
                if (arg.startsWith("export=")) {
                    // the receiver XBRL of the out units, and the pool of the page
                    String code = arg.substring("export=".length());
                    printZip(FileUtils.exportNew(code).get("fileName"));
                    printZip(pageId == null ? null : FileUtils.exportPool(code, pageId).get("fileName"));
                }
            }
        } finally {
            for (AutoCloseable stop : new AutoCloseable[] {server == null ? null : server::stop, imageServer == null ? null : imageServer::stop,
                    gxServer == null ? null : gxServer::stop}) {
                if (stop != null) {
                    stop.close();
                }
            }
        }
    }

    private static void printZip(String zip) throws Exception {
        if (zip != null) {
            try (ZipFile zipFile = new ZipFile(zip)) {
                zipFile.stream().forEach(entry -> System.out.println("exported " + zip + ": " + entry.getName()));
            }
        }
    }

    private static void print(OperationResult result) {
        if (result == null) {
            System.out.println("result: null");
        } else {
            System.out.println("success: " + result.isSuccess() + ", bills: " + result.getBillCount() + ", success ids: " + result.getSuccessPkIds());
            for (OperateErrorInfo error : result.getAllErrorInfo()) {
                System.out.println("error: " + error.getMessage());
            }
        }
        for (DynamicObject record : EntityStore.rows("aef_acelre")) {
            System.out.println("record: " + record.getValues());
        }
        for (String entity : new String[] {"aef_acelre_rpt", "aef_acelre_tax", "aef_bkrs", "aef_archieve_imagepath", "eafc_collect_file"}) {
            for (DynamicObject row : EntityStore.rows(entity)) {
                System.out.println(entity + ": " + row.getValues());
            }
        }
        for (String path : removedFiles) {
            System.out.println("file service removed: " + path);
        }
        for (String line : server.received()) {
            System.out.println("server received: " + line);
        }
        if (imageServer != null) {
            for (String line : imageServer.received()) {
                System.out.println("image system received: " + line);
            }
        }
        if (gxServer != null) {
            for (String line : gxServer.received()) {
                System.out.println("GX received: " + line);
            }
        }
    }

    public static FpyArchiveServer server;
    /** The image system of upload way 1 and the GX system (FTP and notice) of way 4, when the data's way needs them. */
    public static ImageSystemServer imageServer;
    public static GxArchiveServer gxServer;
    /** The archived files (aef_archieve_imagepath) that the reverse run removed from the file service (upload way 2). */
    public static List<String> removedFiles = new ArrayList<>();

    /** Runs one archive operation on the data file (then the reverse one, if asked); the server stays up for the caller to read. */
    public static OperationResult run(String... args) throws Exception {
        RequestContext.set("tenant", "account", 1L, "admin");
        File data = new File(args[0]);
        // a fresh host: the plug-in's cached system parameters of the previous store go too
        for (DynamicObject param : EntityStore.rows("aef_sysparam")) {
            SysParamConfig.remove(param.getString("key"));
        }
        EntityStore.clear();
        EntityStore.loadFile(data.getPath());
        File attachments = new File(data.getParentFile(), "attachments");
        File[] files = attachments.listFiles();
        for (File file : files == null ? new File[0] : files) {
            try (InputStream in = new FileInputStream(file)) {
                FileServiceFactory.getAttachmentFileService().upload(new FileItem(file.getName(), "/attachments/" + file.getName(), in));
            }
        }
        OperateOption option = OperateOption.create();
        List<Long> schemeIds = new ArrayList<>();
        String reverse = null;
        String records = null;
        OperateOption reverseOption = OperateOption.create();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            if (pair[0].startsWith("serviceconfig.")) {
                for (DynamicObject config : EntityStore.rows("aef_serviceconfig")) {
                    config.set(pair[0].substring("serviceconfig.".length()), pair[1]);
                }
            } else if (pair[0].startsWith("sysparam.")) {
                addSysParam(pair[0].substring("sysparam.".length()), pair[1]);
            } else if ("reverse".equals(pair[0])) {
                reverse = pair[1];
            } else if ("records".equals(pair[0])) {
                records = pair[1];
            } else if ("reason".equals(pair[0])) {
                reverseOption.setVariableValue("reason", pair[1]);
            } else if ("schemes".equals(pair[0])) {
                for (String id : pair[1].split(",")) {
                    schemeIds.add(Long.valueOf(id));
                }
            } else {
                option.setVariableValue(pair[0], pair[1]);
            }
        }
        startServers();
        removedFiles = new ArrayList<>();
        List<Long> loaded = reverse == null ? null : ids(reverse);
        OperationResult result = new ArchiveOpService().archive(schemeIds, option);
        if (reverse == null) {
            return result;
        }
        List<Long> ids = ids(reverse);
        ids.removeAll(loaded);
        if (records != null) {
            ids.clear();
            for (String id : records.split(",")) {
                ids.add(Long.valueOf(id));
            }
        }
        List<String> paths = new ArrayList<>();
        for (DynamicObject image : EntityStore.rows("aef_archieve_imagepath")) {
            if (exists(image.getString("imagepath"))) {
                paths.add(image.getString("imagepath"));
            }
        }
        result = new ReverseFilingOpService().reverse(reverse, ids, reverseOption);
        for (String path : paths) {
            if (!exists(path)) {
                removedFiles.add(path);
            }
        }
        return result;
    }

    private static List<Long> ids(String entity) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject record : EntityStore.rows(entity)) {
            ids.add(record.getLong("id"));
        }
        return ids;
    }

    private static boolean exists(String path) {
        try {
            FileServiceFactory.getAttachmentFileService().download(path, new ByteArrayOutputStream(), null);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Starts the server replacements of the data's upload way and points aef_serviceconfig (and the GX notice URL) at them. */
    private static void startServers() throws Exception {
        server = FpyArchiveServer.start(Files.createTempDirectory("fpy-server").toFile());
        // way 5 calls the collection server through the host's OpenAPI at the host's own address
        System.setProperty("domain.contextUrl", "http://127.0.0.1:" + server.getPort());
        imageServer = null;
        gxServer = null;
        for (DynamicObject config : EntityStore.rows("aef_serviceconfig")) {
            int port = server.getPort();
            if ("1".equals(config.getString("uploadway"))) {
                imageServer = ImageSystemServer.start(Files.createTempDirectory("image-system").toFile());
                port = imageServer.getPort();
            } else if ("4".equals(config.getString("uploadway"))
                    && GXDocumentServerHandler.class.getName().equals(SysParamConfig.get(SysParamConfig.EXT_HANDLEIMPL_PATH))) {
                gxServer = GxArchiveServer.start(Files.createTempDirectory("gx-system").toFile(), config.getString("username"), config.getString("password"));
                port = gxServer.getFtpPort();
                addSysParam(SysParamConfig.GXWEBIPPORT, gxServer.getNoticeUrl());
            }
            config.set("serviceip", "127.0.0.1");
            config.set("serviceport", String.valueOf(port));
        }
    }

    private static void addSysParam(String key, String value) {
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("aef_sysparam");
        param.set("key", key);
        param.set("value", value);
        SaveServiceHelper.save(new DynamicObject[] {param});
    }
}
