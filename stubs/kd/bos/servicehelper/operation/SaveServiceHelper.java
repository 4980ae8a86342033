/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.OrmStore;

/** Writes business objects to the store (OrmStore). */
public class SaveServiceHelper {

    /** Inserts new objects (giving them ids) and updates existing ones; returns the saved objects. */
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            OrmStore.save(o);
        }
        return dataEntities;
    }

    /**
     * Updates the stored row of the object with the object's values (an object made new writes
     * only the values it holds).
     */
    public static void update(DynamicObject dataEntity) {
        OrmStore.update(dataEntity);
    }
}
