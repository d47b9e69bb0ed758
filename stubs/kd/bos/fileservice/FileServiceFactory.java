package kd.bos.fileservice;

/* Stand-in for the host platform (kd.bos): gives the attachment file service. */
public class FileServiceFactory {
    private static final FileService ATTACHMENT = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
