/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

/**
 * The creation time field.
 */
public class CreateDateProp extends DateTimeProp {

    private static final long serialVersionUID = 1L;
}
