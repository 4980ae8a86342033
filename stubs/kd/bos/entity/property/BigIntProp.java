/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

/**
 * A big integer field (long).
 */
public class BigIntProp extends DecimalProp {

    private static final long serialVersionUID = 1L;
}
