package kd.bos.util;

/* Stand-in for the host platform (kd.bos): storage paths of archived files in the file service. */
public class FileNameUtils {
    public static String getBillImageFileName(String tenantId, String accountId, String billType, String fileName) {
        return join(tenantId, accountId, "billimage", billType, fileName);
    }

    public static String getRptImageFileName(String tenantId, String accountId, String billType, String fileName) {
        return join(tenantId, accountId, "rptimage", billType, fileName);
    }

    public static String getImageAttFileName(String tenantId, String accountId, String billType, Object billId, String fileName) {
        return join(tenantId, accountId, "imageatt", billType, String.valueOf(billId), fileName);
    }

    private static String join(String... parts) {
        return "/" + String.join("/", parts);
    }
}
