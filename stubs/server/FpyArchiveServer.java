package server;
/* Stand-in for the outside e-archive collection server of upload ways 3, 5 and 6 (tokens, upload, chunked upload,
 * notice, delete) on 127.0.0.1 with a free port. Received files are kept in the folder as <batchNumber>/<fileName>. */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;

/**
 * Endpoints: /archive/oauth/token (way 3), /api/getAppToken.do and /api/login.do (way 6), .../auth/file/upload,
 * .../auth/start/getuploadId, .../auth/toUploadchunk, .../auth/mergeFile, .../auth/save/start (way 3) and
 * .../eafc_collect/archive/upload|start|delete (ways 5 and 6). /archive/auth/ needs the query parameter access_token;
 * elsewhere a given access_token must be valid (way 5 comes through OpenApiSdkUtil without one).
 * The chunk endpoints answer errcode "0000"; the others answer the OpenAPI shape status/errorCode "0"/message/data.
 * received() has one line per request: "upload <batch>/<file> <bytes>[ by path]", "notice ...", "delete ...".
 */
public class FpyArchiveServer extends LoopbackServer {
    private static final String CHUNKS = ".chunks";
    private final Set<String> appTokens = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Set<String> accessTokens = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final Map<String, JSONObject> uploads = new ConcurrentHashMap<>();
    /** "<batchNumber>/<fileName>" -> "<accountBookNo> <period>" of each received file. */
    private final Map<String, String> books = new ConcurrentHashMap<>();

    private FpyArchiveServer(File folder) {
        super(folder, "/");
        listen();
    }

    public static FpyArchiveServer start(File folder) {
        return new FpyArchiveServer(folder);
    }

    /** The folder that keeps the received files as <batchNumber>/<fileName>. */
    public File getFolder() {
        return folder;
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean direct = path.matches(".*/auth/(start/getuploadId|toUploadchunk|mergeFile)");
        JSONObject reply;
        int status = 200;
        try {
            String text = new String(IOUtils.toByteArray(ex.getRequestBody()), StandardCharsets.UTF_8);
            JSONObject body = text.trim().isEmpty() ? new JSONObject() : JSON.parseObject(text);
            String token = query(ex.getRequestURI().getRawQuery(), "access_token");
            if ((path.startsWith("/archive/auth/") || token != null) && !accessTokens.contains(token)) {
                throw new Refused("401", "invalid access token");
            }
            reply = route(path, body, direct);
        } catch (RuntimeException e) {
            Refused r = e instanceof Refused ? (Refused) e : new Refused("500", String.valueOf(e));
            received.add("refused " + path + " " + r.code + " " + r.getMessage());
            status = Integer.parseInt(r.code);
            reply = new JSONObject();
            if (direct) {
                reply.put("errcode", r.code);
                reply.put("description", r.getMessage());
            } else {
                reply.put("status", false);
                reply.put("errorCode", r.code);
                reply.put("message", r.getMessage());
            }
        }
        byte[] out = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject route(String path, JSONObject b, boolean direct) {
        if (path.endsWith("/archive/oauth/token")) {
            need(b, "archivesCode", "sign", "timestamp");
            received.add("token " + b.getString("archivesCode"));
            JSONObject r = ok(direct, null);
            r.put("accessToken", issue(accessTokens));
            return r;
        }
        if (path.endsWith("/api/getAppToken.do")) {
            need(b, "appId", "appSecret");
            received.add("apptoken " + b.getString("appId"));
            return ok(direct, Collections.singletonMap("app_token", issue(appTokens)));
        }
        if (path.endsWith("/api/login.do")) {
            need(b, "user", "apptoken");
            if (!appTokens.contains(b.getString("apptoken"))) {
                throw new Refused("401", "unknown app token");
            }
            received.add("login " + b.getString("user"));
            return ok(direct, Collections.singletonMap("access_token", issue(accessTokens)));
        }
        if (path.endsWith("/auth/file/upload") || path.endsWith("/eafc_collect/archive/upload")) {
            upload(b);
        } else if (path.endsWith("/auth/start/getuploadId")) {
            return ok(direct, Collections.singletonMap("uploadId", uploadId(b)));
        } else if (path.endsWith("/auth/toUploadchunk")) {
            chunk(b);
        } else if (path.endsWith("/auth/mergeFile")) {
            merge(b);
        } else if (path.endsWith("/auth/save/start") || path.endsWith("/eafc_collect/archive/start")) {
            need(b, "batchNumber", "businessType");
            received.add("notice " + b.getString("businessType") + " " + b.getString("batchNumber"));
        } else if (path.endsWith("/eafc_collect/archive/delete")) {
            delete(b);
        } else {
            throw new Refused("404", "no endpoint " + path);
        }
        return ok(direct, null);
    }

    private void upload(JSONObject b) {
        File target = target(b);
        String filePath = b.getString("filePath");
        byte[] bytes;
        if (filePath != null && !filePath.isEmpty()) {
            bytes = read(filePath);
        } else if (b.getString("filebase64") != null && !b.getString("filebase64").isEmpty()) {
            bytes = Base64.getMimeDecoder().decode(b.getString("filebase64"));
        } else {
            throw new Refused("400", "neither filebase64 nor filePath");
        }
        try {
            Files.write(target.toPath(), bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        books.put(b.getString("batchNumber") + "/" + b.getString("fileName"), book(b));
        received.add("upload " + b.getString("batchNumber") + "/" + b.getString("fileName") + " " + bytes.length
                + (filePath != null && !filePath.isEmpty() ? " by path" : ""));
    }

    /** A local file, a temp file URL of the host (configKey=...), else a path or URL of the host's file service. */
    private static byte[] read(String filePath) {
        File local = new File(filePath);
        try {
            if (local.isFile()) {
                return Files.readAllBytes(local.toPath());
            }
            if (filePath.contains("configKey=")) {
                return IOUtils.toByteArray(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(filePath));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileServiceFactory.getAttachmentFileService().download(filePath, out, null);
        return out.toByteArray();
    }

    private String uploadId(JSONObject b) {
        need(b, "fileMd5");
        target(b);
        String id = UUID.randomUUID().toString().replace("-", "");
        uploads.put(id, b);
        received.add("uploadid " + b.getString("batchNumber") + "/" + b.getString("fileName") + " " + id);
        return id;
    }

    private void chunk(JSONObject b) {
        need(b, "uploadId", "current", "total", "chunkSize", "bytes", "chunkMd5");
        JSONObject up = known(b.getString("uploadId"));
        int current = b.getIntValue("current");
        int total = b.getIntValue("total");
        if (current < 1 || current > total) {
            throw new Refused("400", "chunk " + current + " of " + total);
        }
        byte[] bytes = b.getBytes("bytes");
        if (bytes.length != b.getIntValue("chunkSize") || !md5(bytes).equalsIgnoreCase(b.getString("chunkMd5"))) {
            throw new Refused("400", "chunk " + current + " does not match its chunkSize/chunkMd5");
        }
        up.put("total", total);
        try {
            FileUtils.writeByteArrayToFile(new File(chunkDir(b.getString("uploadId")), String.valueOf(current)), bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        received.add("chunk " + up.getString("batchNumber") + "/" + up.getString("fileName") + " " + current + "/" + total);
    }

    private void merge(JSONObject b) {
        need(b, "uploadId", "fileMd5");
        String id = b.getString("uploadId");
        JSONObject up = known(id);
        int total = up.getIntValue("total");
        File target = target(up);
        boolean done = false;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            try (OutputStream out = new FileOutputStream(target)) {
                for (int i = 1; i <= total; i++) {
                    File c = new File(chunkDir(id), String.valueOf(i));
                    if (!c.isFile()) {
                        throw new Refused("400", "chunk " + i + " of " + total + " missing");
                    }
                    byte[] bytes = Files.readAllBytes(c.toPath());
                    md.update(bytes);
                    out.write(bytes);
                }
            }
            String sum = String.format("%032x", new BigInteger(1, md.digest()));
            if (total == 0 || !sum.equalsIgnoreCase(b.getString("fileMd5")) || !sum.equalsIgnoreCase(up.getString("fileMd5"))) {
                throw new Refused("400", "merged file MD5 " + sum + " does not match " + b.getString("fileMd5"));
            }
            done = true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } finally {
            uploads.remove(id);
            FileUtils.deleteQuietly(chunkDir(id));
            if (!done) {
                target.delete();
            }
        }
        books.put(up.getString("batchNumber") + "/" + up.getString("fileName"), book(up));
        received.add("upload " + up.getString("batchNumber") + "/" + up.getString("fileName") + " " + target.length());
    }

    /** Removes the files that the description files of the request's account book and period list for its bill ids, in every batch. */
    private void delete(JSONObject b) {
        need(b, "billids");
        int removed = 0;
        File[] batches = folder.listFiles(f -> f.isDirectory() && !CHUNKS.equals(f.getName()));
        for (File batch : batches == null ? new File[0] : batches) {
            File[] descriptions = batch.listFiles(f -> book(b).equals(books.get(batch.getName() + "/" + f.getName())));
            for (String name : described(descriptions, Arrays.asList(b.getString("billids").split(",")))) {
                if (new File(batch, name).delete()) {
                    removed++;
                }
            }
        }
        received.add("delete " + b.getString("billids") + " removed " + removed);
    }

    private static String book(JSONObject b) {
        return b.getString("accountBookNo") + " " + b.getString("period");
    }

    /** The file names that the description files (data-list/data with billid and file-list/file/name) list for the bill ids. */
    public static Set<String> described(File[] files, List<String> billids) {
        Set<String> names = new HashSet<>();
        for (File f : files == null ? new File[0] : files) {
            if (!f.getName().endsWith(".xml")) {
                continue;
            }
            Element dataList;
            try {
                dataList = new SAXReader().read(f).getRootElement().element("data-list");
            } catch (DocumentException e) {
                continue;
            }
            for (Element data : dataList == null ? Collections.<Element>emptyList() : dataList.elements("data")) {
                Element fileList = data.element("file-list");
                if (fileList != null && billids.contains(data.elementText("billid"))) {
                    for (Element file : fileList.elements("file")) {
                        names.add(file.elementText("name"));
                    }
                }
            }
        }
        return names;
    }

    private File target(JSONObject b) {
        need(b, "batchNumber", "fileName");
        String batch = b.getString("batchNumber");
        String name = b.getString("fileName");
        if (!plain(batch) || !plain(name) || CHUNKS.equals(batch)) {
            throw new Refused("400", "bad batchNumber or fileName");
        }
        File dir = new File(folder, batch);
        dir.mkdirs();
        return new File(dir, name);
    }

    private JSONObject known(String uploadId) {
        JSONObject up = uploads.get(uploadId);
        if (up == null) {
            throw new Refused("404", "unknown uploadId " + uploadId);
        }
        return up;
    }

    private File chunkDir(String uploadId) {
        return new File(new File(folder, CHUNKS), uploadId);
    }

    private static boolean plain(String name) {
        return !name.contains("/") && !name.contains("\\") && !".".equals(name) && !"..".equals(name);
    }

    private static JSONObject ok(boolean direct, Object data) {
        JSONObject r = new JSONObject();
        if (direct) {
            r.put("errcode", "0000");
            r.put("description", "ok");
        } else {
            r.put("status", true);
            r.put("errorCode", "0");
            r.put("message", "ok");
        }
        r.put("data", data);
        return r;
    }

    private static String issue(Set<String> tokens) {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    private static void need(JSONObject b, String... keys) {
        for (String k : keys) {
            if (b.get(k) == null || b.getString(k).isEmpty()) {
                throw new Refused("400", k + " is required");
            }
        }
    }

    private static String query(String raw, String key) {
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                try {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return null;
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Refused extends RuntimeException {
        private final String code;

        Refused(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
