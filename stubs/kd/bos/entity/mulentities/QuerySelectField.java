/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.mulentities;

/** A field selected by a query entity: its alias ("entity.field" path) and its display name. */
public class QuerySelectField {

    private String alias;
    private String name;

    public QuerySelectField() {
    }

    public QuerySelectField(String alias, String name) {
        this.alias = alias;
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
