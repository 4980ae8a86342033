/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.url.UrlService;

/**
 * Temporary files held in memory. saveAsFullUrl stores a stream and returns a download URL whose
 * query names the file (configKey and id).
 */
public class TempFileCache {

    public static final String CONFIG_KEY = "tempfile";

    /** Stored files by id: name and content. */
    protected final Map<String, Object[]> files = new ConcurrentHashMap<>();

    /** Stores the stream's content as a temporary file named name; timeout is not enforced. */
    public String saveAsFullUrl(String name, InputStream in, int timeout) {
        String id = UUID.randomUUID().toString().replace("-", "");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            files.put(id, new Object[] {name, out.toByteArray()});
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return UrlService.getDomainContextUrl() + "/tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + id;
    }
}
