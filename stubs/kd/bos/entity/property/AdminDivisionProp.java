/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

/**
 * An administrative division field: the id of a bd_admindivision row (long).
 */
public class AdminDivisionProp extends FieldProp {

    private static final long serialVersionUID = 1L;
}
