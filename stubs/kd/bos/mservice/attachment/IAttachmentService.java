/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.mservice.attachment;

/** The platform's attachment service; the project only names it. */
public interface IAttachmentService {
}
