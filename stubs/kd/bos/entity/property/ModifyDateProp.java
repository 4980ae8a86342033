/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

/**
 * The last modification time field.
 */
public class ModifyDateProp extends DateTimeProp {

    private static final long serialVersionUID = 1L;
}
