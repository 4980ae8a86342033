/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.entity.commonfield;

/** What a field may take part in (Field.getFeatures()): import and export. Both are on by default. */
public class FieldFeatures {

    private boolean importable = true;
    private boolean exportable = true;

    public FieldFeatures() {
    }

    public FieldFeatures(boolean importable, boolean exportable) {
        this.importable = importable;
        this.exportable = exportable;
    }

    public boolean isImportable() {
        return importable;
    }

    public boolean isExportable() {
        return exportable;
    }
}
