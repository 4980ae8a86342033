/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.filter;

/** One value of a stored filter row. */
public class FilterValue {

    private Object value;

    public Object getValue() {
        return value;
    }
}
