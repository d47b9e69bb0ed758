package server;
/* Stand-in for the outside image system of upload way 1 (DowJonesVideoImp) on 127.0.0.1 with a free port: multipart
 * upload per bill, SOAP DestroyBillAttachment and GetBillAttachmentViewUrl. Files are kept as <folder>/<billNo>/<file>. */

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * Endpoints under /XSmart.WebService: services/UploadAttachment.ashx (multipart: billType, billNo, then the files),
 * services/IScanWebServiceImplService.asmx (SOAP, the operation is the body's element) and view/<billNo>/<file>
 * (GET, the view URL). Answers are JSON {status, description}: "1" done, "0" bill unknown, "-1" file not there.
 * received() has one line per file or call: "upload <billType> <billNo>/<file> <bytes>", "destroy ...", "viewurl ...".
 */
public class ImageSystemServer extends LoopbackServer {
    private static final String BASE = "/XSmart.WebService";
    private static final Pattern SOAP = Pattern.compile("<(DestroyBillAttachment|GetBillAttachmentViewUrl)\\b.*?<billNo>(.*?)</billNo>\\s*<filename>(.*?)</filename>", Pattern.DOTALL);
    private static final Pattern PART = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");

    private ImageSystemServer(File folder) {
        super(folder, BASE + "/");
        listen();
    }

    public static ImageSystemServer start(File folder) {
        return new ImageSystemServer(folder);
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(BASE.length());
        byte[] body = IOUtils.toByteArray(ex.getRequestBody());
        byte[] out;
        if (path.startsWith("/view/")) {
            File file = file(path.substring("/view/".length()).split("/", 2));
            out = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            ex.sendResponseHeaders(file.isFile() ? 200 : 404, out.length == 0 ? -1 : out.length);
        } else {
            JSONObject reply = new JSONObject();
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            if (path.endsWith("/services/UploadAttachment.ashx") && contentType != null && contentType.contains("boundary=")) {
                upload(body, contentType.substring(contentType.indexOf("boundary=") + 9), reply);
            } else {
                Matcher m = SOAP.matcher(new String(body, StandardCharsets.UTF_8));
                if (path.endsWith("/services/IScanWebServiceImplService.asmx") && m.find()) {
                    soap(m.group(1), unescape(m.group(2)), unescape(m.group(3)), reply);
                } else {
                    received.add("refused " + path);
                    reply.put("status", "-1");
                    reply.put("description", "no such service");
                }
            }
            out = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(200, out.length);
        }
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Parts are separated by "--boundary"; form fields come first, file parts carry a filename. */
    private void upload(byte[] body, String boundary, JSONObject reply) throws IOException {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        List<String> names = new ArrayList<>();
        List<byte[]> files = new ArrayList<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0 || partStart > body.length) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), partStart);
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            Matcher name = PART.matcher(headers);
            if (name.find() && name.group(3) != null) {
                names.add(name.group(3));
                files.add(content);
            } else if (name.find(0)) {
                fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        String billNo = fields.get("billNo");
        if (billNo == null || billNo.isEmpty() || files.isEmpty()) {
            received.add("refused upload without billNo or files");
            reply.put("status", "-1");
            reply.put("description", "billNo and files are required");
            return;
        }
        for (int i = 0; i < files.size(); i++) {
            File file = file(new String[] {billNo, names.get(i)});
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), files.get(i));
            received.add("upload " + fields.get("billType") + " " + billNo + "/" + names.get(i) + " " + files.get(i).length);
        }
        reply.put("status", "1");
        reply.put("description", files.size() + " files of " + billNo + " received");
    }

    private void soap(String operation, String billNo, String fileName, JSONObject reply) {
        File file = file(new String[] {billNo, fileName});
        String status = !file.getParentFile().isDirectory() ? "0" : file.isFile() ? "1" : "-1";
        if ("DestroyBillAttachment".equals(operation)) {
            if ("1".equals(status) && !file.delete()) {
                status = "-1";
            }
            received.add("destroy " + billNo + "/" + fileName + " " + status);
        } else {
            received.add("viewurl " + billNo + "/" + fileName + " " + status);
            reply.put("description", "1".equals(status) ? "http://127.0.0.1:" + getPort() + BASE + "/view/" + billNo + "/" + fileName : "");
        }
        reply.put("status", status);
    }

    private File file(String[] billNoAndName) {
        for (String part : billNoAndName) {
            if (part.isEmpty() || part.contains("/") || part.contains("\\") || part.startsWith(".")) {
                return new File(folder, ".refused");
            }
        }
        return new File(new File(folder, billNoAndName[0]), billNoAndName.length > 1 ? billNoAndName[1] : "");
    }

    private static String unescape(String xml) {
        return xml.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
