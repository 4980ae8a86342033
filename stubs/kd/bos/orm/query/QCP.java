/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.orm.query;

/** Compare operators of a QFilter. */
public class QCP {

    public static final String equals = "=";
    public static final String in = "in";
    public static final String like = "like";

    private QCP() {
    }
}
