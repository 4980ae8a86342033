/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.cache.tempfile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import kd.bos.cache.TempFileCache;

/** The temporary file cache that also hands back stored files by configKey and id. */
public class TempFileCacheDownloadable extends TempFileCache {

    /** The stored file, or null when the id is unknown. */
    public Content get(String configKey, String id) {
        Object[] f = id == null ? null : files.get(id);
        if (f == null) {
            return null;
        }
        return new Content((String) f[0], (byte[]) f[1]);
    }

    /** A stored temporary file. */
    public static class Content {
        private final String filename;
        private final byte[] data;

        public Content(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(data);
        }
    }
}
