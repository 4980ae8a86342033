/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;

/** Writes business objects to the store. */
public class SaveServiceHelper {

    /** Inserts new objects (giving them ids) and updates existing ones; returns the saved objects. */
    public static Object[] save(DynamicObject[] dataEntities) {
        // TODO behaviour: write the rows to the embedded H2 store
        return dataEntities;
    }

    /** Updates the stored row of the object with the object's values. */
    public static void update(DynamicObject dataEntity) {
        // TODO behaviour: write the row to the embedded H2 store
    }
}
