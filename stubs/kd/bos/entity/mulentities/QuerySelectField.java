/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.mulentities;

/** A field selected by a query entity: its alias ("entity.field" path). */
public class QuerySelectField {

    private final String alias;

    public QuerySelectField(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }
}
