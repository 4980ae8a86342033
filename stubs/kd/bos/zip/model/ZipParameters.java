/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.zip.model;

/** Options for adding files to a zip; the stand-in uses the defaults (deflate). */
public class ZipParameters {
}
