/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

/** Plain queries of an entity's properties into a DataSet. */
public class QueryServiceHelper {

    /**
     * Rows of the entity matching the filters, with the selected properties as columns (named by
     * the field or its alias, "a.b c"); dotted fields follow references.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return OrmStore.queryDataSet(entityName, selectFields, filters, orderBy);
    }
}
