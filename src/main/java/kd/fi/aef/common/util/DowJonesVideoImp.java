/*
 * Talks to a remote archive service over HTTP. It builds service URLs from the aef_serviceconfig
 * record, sends SOAP requests that destroy a bill's archived files or fetch a view URL for one of
 * them, and uploads a bill's PDF and attachments as a hand-built multipart form. Deleting a whole
 * bill first reads the bill's attachment names from bos_attachment, keeping only allowed
 * extensions, removes each by name, and then removes the bill's own PDF. Every reply is parsed as
 * JSON, and a "status" of "1" means success. No mutable state is shared, so calls need no
 * particular order.
 */
package kd.fi.aef.common.util;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.HttpUtils;
import kd.bos.util.StringUtils;
import kd.fi.aef.entity.ArchiveInfo;
import kd.fi.aef.entity.FileInfo;
import kd.fi.aef.exception.BillNotExistException;
import kd.fi.aef.exception.CannotConnectToSysException;

/**
 * 道琼斯归档接口
 */
public class DowJonesVideoImp {

    /**
     * Service paths are appended to the base URL that getURl builds.
     */
    private static final String destroyBillImageService = "/services/IScanWebServiceImplService.asmx?op=destroyBillImage";
    private static final String getAttachFileUrl = "/services/IScanWebServiceImplService.asmx?op=GetBillAttachmentViewUrl";
    public static final String UploadAttachment = "/services/UploadAttachment.ashx";
    /**
     * Extension whitelist, matched without regard to case in getAttachmentFileName; attachments
     * with any other extension are left out of the whole-bill delete.
     */
    private static final String[] aviliableFormat = new String[]{"jpg", "png", "jpeg", "bmp", "doc", "docx", "xlsx", "xls", "pdf"};
    private static final Log logger = LogFactory.getLog(DowJonesVideoImp.class);

    private static String getURl(String serviceip, String serviceport) {
        // 特定服务地址使用Test后缀的服务路径
        String url = String.format("http://%s:%s", serviceip, serviceport);
        // The match is an exact string compare, so the same server reached through another host
        // spelling or port gets the normal root.
        if ("http://203.0.113.10:8080".equals(url)) {
            return url + "/XSmart.WebService2CQYTest";
        }
        return url + "/XSmart.WebService";
    }

    /**
     * Takes the address directly and skips the configuration lookup.
     */
    public static String getServiceUrl(String serviceName, String serviceip, String serviceport) {
        return getURl(serviceip, serviceport) + serviceName;
    }

    /**
     * 生成webservice服务url
     *
     * @param serviceName
     * @return
     */
    public static String getServiceUrl(String serviceName) {
        // No filter is given, so this takes a single aef_serviceconfig record; only serviceip and
        // serviceport are read here.
        DynamicObject imageConfig = QueryServiceHelper.queryOne("aef_serviceconfig", "serviceip,serviceport,username,password,uploadway", null);
        // Without a configuration record, the bare service path is returned and callers post to
        // that relative path.
        if (imageConfig == null) {
            return serviceName;
        }
        return getURl(imageConfig.getString("serviceip"), imageConfig.getString("serviceport")) + serviceName;
    }


    /**
     * 删除单据的所有文件
     *
     * @param billType
     * @param BillId
     * @return
     */
    public static boolean deleteBillInfo(String billType, Long BillId) throws BillNotExistException, CannotConnectToSysException {
        // Each per-file delete's boolean result is ignored, but its exceptions propagate and stop
        // the loop. The method's result comes only from the final PDF delete.
        ArrayList<String> attachements = getAttachmentFileName(billType, BillId);
        if (attachements != null && attachements.size() > 0) {
            for (int i = 0; i < attachements.size(); i++) {
                deleteBillInfo(billType, BillId, attachements.get(i));
            }
        }

        // The PDF name is the bill type, then the id, then ".pdf", for example "AB" and 7 give
        // "AB7.pdf".
        return deleteBillInfo(billType, BillId, billType + BillId + ".pdf");
    }

    /**
     * Reads attachment rows for the bill, with the id compared as a string. It returns an empty
     * list rather than null when nothing matches.
     */
    private static ArrayList<String> getAttachmentFileName(String billType, Long billId) {
        ArrayList<String> fileInfos = new ArrayList<>();
        QFilter billTypeFilter = new QFilter("fbilltype", "=", billType);
        QFilter billIdFilter = new QFilter("finterid", "=", billId.toString());
        QFilter[] filters = {billTypeFilter, billIdFilter};
        DynamicObjectCollection data = QueryServiceHelper.query("bos_attachment",
                "fattachmentname,ffileid,fextname", filters);
        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                String type = data.get(i).getString("fextname");
                // A null extension matches nothing, because equalsIgnoreCase(null) is false; "PDF"
                // matches "pdf".
                if (Arrays.stream(aviliableFormat).anyMatch(format -> format.equalsIgnoreCase(type))) {
                    String fileName = data.get(i).getString("fattachmentname");
                    fileInfos.add(fileName);
                }

            }
        }
        return fileInfos;
    }

    /**
     * 销毁文件
     *
     * @param fileName
     * @return
     */
    public static boolean deleteBillInfo(String billType, Long BillId, String fileName) throws BillNotExistException, CannotConnectToSysException {
        // The remote side identifies the bill as the bill type joined directly to the id, for
        // example "AB" and 7 give billNo "AB7", plus the file name.
        Map<String, String> keypair = new HashMap<>();
        keypair.put("Content-Type", "text/xml; charset=utf-8");
        keypair.put("SOAPAction", "http://PaperPark.WebService/services/IScanWebServiceImplService/DestroyBillAttachment");
        String formate = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
            "  <soap:Body>\n" +
            "    <DestroyBillAttachment xmlns=\"http://PaperPark.WebService/services/IScanWebServiceImplService\">\n" +
            "      <billNo>%s</billNo>\n" +
            "      <filename>%s</filename>\n" +
            "    </DestroyBillAttachment>\n" +
            "  </soap:Body>\n" +
            "</soap:Envelope>";
        String res = HttpUtils.post(getServiceUrl(destroyBillImageService), keypair,
            String.format(formate, escapeXml(billType + BillId), escapeXml(fileName)), true);
        // An empty reply is treated as the service being unreachable, not as a failed delete.
        if (StringUtils.isEmpty(res)) {
            throw new CannotConnectToSysException();
        }
        try {
            // The body of the reply is read as JSON, not as SOAP XML. "1" returns true, "0" throws
            // BillNotExistException, "-1" or unparseable text returns false, and any other status,
            // including a missing one, reaches the RuntimeException below.
            JSONObject obj = (JSONObject) JSONObject.parse(res);
            String status = obj.getString("status");
            if ("1".equals(status)) {
                return true;
            } else if ("0".equals(status)) {
                throw new BillNotExistException(billType, BillId.toString());
            } else if ("-1".equals(status)) {
                return false;
            }
        } catch (JSONException exception) {
            return false;
        }
        throw new RuntimeException("not expected response");
    }

    /**
     * 获取文件url
     *
     * @param billType
     * @param billId
     * @return
     */
    public static String GetBillIAttachmentViewUrl(String billType, String billId) {
        // Defaults to the bill's own PDF, named as in deleteBillInfo.
        return GetBillIAttachmentViewUrl(billType, billId, billType + billId + ".pdf");
    }

    /**
     * Builds the same SOAP shape as the delete. It returns the reply's "description" only when
     * status is "1"; an empty reply, any other status or unparseable JSON all give "", so callers
     * cannot tell these failures apart.
     */
    public static String GetBillIAttachmentViewUrl(String billType, String billId, String fileName) {
        Map<String, String> keypair = new HashMap<>();
        keypair.put("Content-Type", "text/xml; charset=utf-8");
        keypair.put("SOAPAction", "http://PaperPark.WebService/services/IScanWebServiceImplService/GetBillAttachmentViewUrl");
        String formate = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
            "  <soap:Body>\n" +
            "    <GetBillAttachmentViewUrl xmlns=\"http://PaperPark.WebService/services/IScanWebServiceImplService\">\n" +
            "      <billNo>%s</billNo>\n" +
            "      <filename>%s</filename>\n" +
            "    </GetBillAttachmentViewUrl>\n" +
            "  </soap:Body>\n" +
            "</soap:Envelope>";
        String res = HttpUtils.post(getServiceUrl(getAttachFileUrl), keypair,
            String.format(formate, escapeXml(billType + billId), escapeXml(fileName)), true);
        if (StringUtils.isEmpty(res)) {
            return "";
        }
        try {
            JSONObject obj = (JSONObject) JSONObject.parse(res);
            String status = obj.getString("status");
            if (!"1".equals(status)) {
                return "";
            }
            return obj.getString("description");
        } catch (JSONException exception) {
            return "";
        }
    }

    /**
     * 转义XML特殊字符,避免参数破坏SOAP报文结构
     */
    private static String escapeXml(String value) {
        // A null value is passed through, and String.format then writes the text "null" into the
        // envelope.
        if (value == null) {
            return null;
        }
        // "&" must be replaced first, or the ampersands introduced by the later replacements would
        // be escaped again; "a<b&c" becomes "a&lt;b&amp;c".
        return value.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;");
    }

    /**
     * Streams a multipart/form-data POST: three text fields, then the PDF, then each attachment.
     * It returns true only when the JSON reply has status "1"; I/O errors, unparseable replies and
     * any other status return false.
     */
    public static boolean PushFileToDowJones(String UploadUrl, ArchiveInfo file) {

        Map<String, String> billInfo = new HashMap<>();
        // HashMap iteration decides the order of the three text parts, so the order is not fixed.
        billInfo.put("remarkJsonString", "");
        billInfo.put("billType", file.getBill());
        billInfo.put("billNo", file.getBillDowsId());
        BufferedReader in = null;
        OutputStream stream = null;
        String boundary = "Docuvix";
        String end = "\r\n";
        StringBuilder builder = new StringBuilder();
        StringBuilder result = new StringBuilder();
        try {
            URL url = new URL(UploadUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);
            conn.setRequestProperty("Expect", "100-continue");
            stream = conn.getOutputStream();

            // 单据信息表单字段
            for (Map.Entry<String, String> item : billInfo.entrySet()) {
                // Each text part is a boundary line, a Content-Disposition header, a blank line,
                // the value and a CRLF.
                stream.write(("--" + boundary + end).getBytes("UTF-8"));
                stream.write(String.format("Content-Disposition: form-data; name=\"%s\"",
                    item.getKey()).getBytes("UTF-8"));
                stream.write(end.getBytes("UTF-8"));
                stream.write(end.getBytes("UTF-8"));
                stream.write(item.getValue().getBytes("UTF-8"));
                stream.write(end.getBytes("UTF-8"));
            }

            // pdf文件及附件
            ArrayList<FileInfo> all = new ArrayList<>();
            // The PDF always goes first, ahead of the attachments in their list order.
            all.add(file.getPdfInfo());
            all.addAll(file.getAttachInfo());
            for (FileInfo info : all) {
                builder.append("--");
                builder.append(boundary);
                builder.append(end);

                // The file name is used as both the part name and the filename.
                builder.append(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"" + end,
                    info.getFileName(), info.getFileName()));

                builder.append("Content-Type: application/octet-stream\r\n");
                builder.append(end);
                // The part header is written and the builder is cleared, so the next file's header
                // starts empty.
                stream.write(builder.toString().getBytes("UTF-8"));
                builder.setLength(0);

                stream.write(info.getData());
                stream.write(end.getBytes("UTF-8"));
            }

            // The closing boundary carries the trailing "--" that ends the multipart body.
            stream.write(("--" + boundary + "--").getBytes("UTF-8"));
            stream.flush();

            String line;
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            while ((line = in.readLine()) != null) {
                result.append(line);
            }
            try {
                JSONObject obj = (JSONObject) JSONObject.parse(result.toString());
                logger.error("dowjones : url {} , json {}", UploadUrl, obj);
                String status = obj.getString("status");
                if (!"1".equals(status)) {
                    return false;
                }
            } catch (JSONException exception) {
                logger.error("dowjones error: url {} , error {}", UploadUrl, exception);
                return false;
            }
        } catch (IOException e) {
            logger.error("dowjones error: url {} , error {}", UploadUrl, e);
            return false;
        } finally {
            // Both streams are closed quietly on every path, including early returns.
            closeOutputStream(stream);
            closeBufferedReader(in);
        }
        return true;
    }


    /**
     * Tolerates null and swallows any exception from close.
     */
    public static void closeOutputStream(OutputStream output) {
        try {
            if (output != null) {
                output.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same quiet close as closeOutputStream, for the response reader.
     */
    public static void closeBufferedReader(BufferedReader reader) {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (Exception e) {
        }
    }
}
