/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.datamodel.events;

import kd.bos.entity.MainEntityType;

/** getEntityType: a plug-in may replace the entity type the form's model is built on. */
public class GetEntityTypeEventArgs {
    private final MainEntityType originalEntityType;
    private MainEntityType newEntityType;

    public GetEntityTypeEventArgs(MainEntityType originalEntityType) {
        this.originalEntityType = originalEntityType;
    }

    public MainEntityType getOriginalEntityType() {
        return originalEntityType;
    }

    public MainEntityType getNewEntityType() {
        return newEntityType;
    }

    public void setNewEntityType(MainEntityType newEntityType) {
        this.newEntityType = newEntityType;
    }
}
