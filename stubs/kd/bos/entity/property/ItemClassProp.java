/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

/**
 * A multi-class base data field: the field named by getTypePropName() says which base entity a value refers to.
 */
public class ItemClassProp extends BasedataProp {

    private static final long serialVersionUID = 1L;

    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }
}
