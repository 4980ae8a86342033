/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService ATTACHMENT = new FileService();

    /** The attachment file store. */
    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
