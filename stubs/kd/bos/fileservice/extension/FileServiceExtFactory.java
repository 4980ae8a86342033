/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.fileservice.extension;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

/** Extension of the attachment file store (getRealPath of an upload id). */
public class FileServiceExtFactory {

    public static FileService getAttachFileServiceExt() {
        return FileServiceFactory.getAttachmentFileService();
    }
}
