/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

/**
 * A flex (auxiliary dimensions) field; its base property key names the field it depends on.
 */
public class FlexProp extends BasedataProp {

    private static final long serialVersionUID = 1L;

    private String basePropertyKey;

    public String getBasePropertyKey() {
        return basePropertyKey;
    }
}
