package kd.bos.servicehelper.dispatch;
/* Stand-in for the host platform (eafc/eafc_collect FileHandleService, the in-process archive collector): keeps uploaded
 * files in java.io.tmpdir/aef-host/eafc/<batch>, records each as a row of the store entity "eafc_collect_file"
 * (status uploaded / analysed / reversed) and answers {errcode, description, data}, errcode "0000" on success. */

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import server.FpyArchiveServer;

public class FileHandleService {
    private static final String ENTITY = "eafc_collect_file";
    private static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "aef-host/eafc");

    public static Map<String, Object> upload(Map<String, Object> json) {
        String name = str(json.get("fileName"));
        String content = str(json.get("filebase64"));
        if (name == null || name.isEmpty() || content == null) {
            return result("1001", "fileName and filebase64 are required", null);
        }
        byte[] data;
        try {
            data = Base64.getMimeDecoder().decode(content);
        } catch (IllegalArgumentException e) {
            data = content.getBytes(StandardCharsets.UTF_8);
        }
        File file = new File(new File(ROOT, String.valueOf(json.get("batchNumber")).replaceAll("[^\\w.-]", "_")),
                new File(name).getName());
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), data);
        } catch (IOException e) {
            throw new KDException(e, new ErrorCode("EAFC_UPLOAD", "cannot keep " + name));
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("filename", name);
        row.set("path", file.getPath());
        row.set("size", data.length);
        row.set("archivescode", json.get("archivesCode"));
        row.set("accountbookno", json.get("accountBookNo"));
        row.set("period", json.get("period"));
        row.set("batchnumber", json.get("batchNumber"));
        row.set("businesstype", json.get("businessType"));
        row.set("status", "uploaded");
        row.set("uploadtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {row});
        return result("0000", "received " + name + " (" + data.length + " bytes)", file.getPath());
    }

    /** Takes the uploaded files of the batch (and account book) into the archive. */
    public static Map<String, Object> startAnalysis(Map<String, Object> json) {
        List<DynamicObject> files = EntityStore.load(ENTITY, new QFilter[] {new QFilter("batchnumber", "=", json.get("batchNumber")),
                new QFilter("accountbookno", "=", json.get("accountBookNo")), new QFilter("status", "=", "uploaded")});
        if (files.isEmpty()) {
            return result("1002", "no uploaded files for batch " + json.get("batchNumber"), null);
        }
        return mark(files, "analysed", null);
    }

    /** Withdraws (deletes) the files that the description files of the account book, period and business type list for the bills named. */
    public static Map<String, Object> isRepeatArchive(Map<String, Object> map) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accountbookno", "=", map.get("accountBookNo")));
        filters.add(new QFilter("period", "=", map.get("period")));
        filters.add(new QFilter("status", "!=", "reversed"));
        if (map.get("businessType") != null) {
            filters.add(new QFilter("businesstype", "=", map.get("businessType")));
        }
        List<DynamicObject> files = new ArrayList<>();
        for (DynamicObject description : EntityStore.load(ENTITY, filters.toArray(new QFilter[0]))) {
            Set<String> names = FpyArchiveServer.described(new File[] {new File(description.getString("path"))},
                    Arrays.asList(String.valueOf(map.get("billids")).split(",")));
            files.addAll(EntityStore.load(ENTITY, new QFilter[] {new QFilter("batchnumber", "=", description.get("batchnumber")),
                    new QFilter("filename", "in", names), new QFilter("status", "!=", "reversed")}));
        }
        for (DynamicObject f : files) {
            new File(f.getString("path")).delete();
        }
        return mark(files, "reversed", map.get("billids"));
    }

    private static Map<String, Object> mark(List<DynamicObject> files, String status, Object data) {
        List<String> names = new ArrayList<>();
        for (DynamicObject f : files) {
            f.set("status", status);
            names.add(f.getString("filename"));
        }
        SaveServiceHelper.save(files.toArray(new DynamicObject[0]));
        return result("0000", status + ": " + names, data == null ? names : data);
    }

    private static Map<String, Object> result(String code, String description, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("errcode", code);
        result.put("description", description);
        result.put("data", data);
        return result;
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }
}
