/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

/**
 * The main organisation field (a base data field).
 */
public class MainOrgProp extends BasedataProp {

    private static final long serialVersionUID = 1L;
}
