/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.servicehelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.url.UrlService;

/** Attachment download URLs. */
public class AttachmentServiceHelper {

    /** A download URL for the attachment path, carrying entity, permission item and primary key. */
    public static String genCustomAttachUrl(DisposableUrlParam param) {
        return UrlService.getDomainContextUrl() + "/attachment/download.do?path=" + enc(param.getPath())
                + "&entityNum=" + enc(param.getEntityNum()) + "&permItem=" + enc(param.getPermItem())
                + "&pkId=" + param.getPkId();
    }

    private static String enc(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
