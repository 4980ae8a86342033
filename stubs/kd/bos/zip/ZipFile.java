/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.zip.exception.ZipException;
import kd.bos.zip.model.ZipParameters;

/** A zip archive on disk. */
public class ZipFile {

    private final File file;

    public ZipFile(String zipName) {
        this.file = new File(zipName);
    }

    /** Writes the files (by their file names) into the archive, replacing its content. */
    public void addFiles(List<File> files, ZipParameters parameters) throws ZipException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            byte[] buf = new byte[8192];
            for (File f : files) {
                if (!f.isFile()) {
                    throw new ZipException("file not found: " + f.getPath());
                }
                out.putNextEntry(new ZipEntry(f.getName()));
                try (InputStream in = new FileInputStream(f)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new ZipException(e);
        }
    }
}
