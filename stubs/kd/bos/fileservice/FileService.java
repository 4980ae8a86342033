/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A file store held in memory: files by path. */
public class FileService {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Stores the item's content under its path and returns that path (the upload id). */
    public String upload(FileItem item) {
        String path = item.getPath() != null ? item.getPath() : item.getFileName();
        try (InputStream in = item.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while (in != null && (n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            files.put(path, out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    /** The content stored under the path (or upload id). */
    public InputStream getInputStream(String path) {
        byte[] data = files.get(path);
        if (data == null) {
            throw new IllegalArgumentException("file not found: " + path);
        }
        return new ByteArrayInputStream(data);
    }

    /** The storage path of an upload id: the stand-in stores each file under its path. */
    public String getRealPath(String uploadId) {
        return uploadId;
    }

}
