/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.designer.query;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a query entity's entity tree: the entity number, the alias it has in the query, and
 * the entities joined under it (childList).
 */
public class QueryEntityTreeNode {

    private String entityNumber;
    private String entityAlias;
    private List<QueryEntityTreeNode> childList = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public List<QueryEntityTreeNode> getChildList() {
        return childList;
    }
}
