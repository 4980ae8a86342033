/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.mvc.list;

import kd.bos.form.AbstractFormView;
import kd.bos.list.IListView;

/**
 * Base of list views: a form view that lists the rows of an entity (its bill form id). The list
 * members of IListView belong to the concrete list view.
 */
public abstract class ListView extends AbstractFormView implements IListView {

    private String entityTypeId;

    /** The entity whose rows the list shows (a query entity for a query list). */
    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }
}
