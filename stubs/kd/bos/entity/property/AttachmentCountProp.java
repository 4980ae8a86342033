/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

/**
 * The attachment count field (int).
 */
public class AttachmentCountProp extends FieldProp {

    private static final long serialVersionUID = 1L;
}
