/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

/**
 * A material field (a base data field whose base entity may keep a master id).
 */
public class MaterielProp extends BasedataProp {

    private static final long serialVersionUID = 1L;
}
