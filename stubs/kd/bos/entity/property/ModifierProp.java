/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

/**
 * The last modifier field (a user base data field, a system field).
 */
public class ModifierProp extends BasedataProp {

    private static final long serialVersionUID = 1L;
}
