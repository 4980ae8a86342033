/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

/**
 * A picture field (the picture URL as text).
 */
public class PictureProp extends FieldProp {

    private static final long serialVersionUID = 1L;
}
