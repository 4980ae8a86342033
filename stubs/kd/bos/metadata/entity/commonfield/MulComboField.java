/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.entity.commonfield;

/** A drop-down field of the designer that takes several of its choices at once. */
public class MulComboField extends ComboField {
}
