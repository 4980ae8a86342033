/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.list.column;

/** A list column whose text is computed by plug-ins (packageData setFormatValue). */
public class DynamicTextColumnDesc extends AbstractColumnDesc {

    public DynamicTextColumnDesc(String key) {
        super(key);
    }
}
