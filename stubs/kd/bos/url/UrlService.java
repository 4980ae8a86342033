/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.url;

/** Server URLs. The domain context URL is -Ddomain.contextUrl, by default http://localhost:8080/ierp. */
public class UrlService {

    public static String getDomainContextUrl() {
        String url = System.getProperty("domain.contextUrl", "http://localhost:8080/ierp");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** Full download URL of an uploaded attachment path. */
    public static String getAttachmentFullUrl(String path) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }
}
