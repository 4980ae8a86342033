/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.designer.query;

import java.util.List;

import kd.bos.entity.MainEntityType;

/**
 * What a field tree of an entity is built from: the main entity type, whether the primary key
 * field is offered (includePKField, default true), whether node texts are dynamic (dynamicText)
 * and, for a query entity, its entity tree (queryEntityList: the nodes still to build, first node
 * first; null for an ordinary entity).
 */
public class QueryEntityTreeBuildParameter {

    private final MainEntityType mainType;
    private boolean includePKField = true;
    private boolean dynamicText;
    // TODO behaviour: not derived from a QueryEntityType's joins; null unless a caller sets it.
    private List<QueryEntityTreeNode> queryEntityList;

    public QueryEntityTreeBuildParameter(MainEntityType mainType) {
        this.mainType = mainType;
    }

    public MainEntityType getMainType() {
        return mainType;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isDynamicText() {
        return dynamicText;
    }

    public List<QueryEntityTreeNode> getQueryEntityList() {
        return queryEntityList;
    }
}
