/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;

/** A file to upload: its name, storage path and content stream. */
public class FileItem {

    private String fileName;
    private String path;
    private InputStream inputStream;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /** Closes the content stream. */
    public void close() {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // already closed or not closable: nothing left to release
            }
        }
    }
}
