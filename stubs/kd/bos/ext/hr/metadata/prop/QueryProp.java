/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.ext.hr.metadata.prop;

/**
 * An HR query reference property: a base-data property (base entity id, display / search / number
 * properties, reference id property, all from BasedataProp) over an HR query entity such as
 * hrpi_employeef7query.
 */
public class QueryProp extends kd.bos.entity.property.BasedataProp implements IQueryProp {

    public QueryProp() {
        super();
    }
}
