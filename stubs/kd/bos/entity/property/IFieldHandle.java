/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

/**
 * A field as the import/export features see it.
 */
public interface IFieldHandle {

    /** Whether the field may be exported. */
    boolean isExportable();

    /** Whether the field is a system field (creator, modify time ...). */
    boolean isSysField();
}
