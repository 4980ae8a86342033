/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

/**
 * The bill status field (a drop-down).
 */
public class BillStatusProp extends ComboProp {

    private static final long serialVersionUID = 1L;
}
