/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.servicehelper;

import java.util.ArrayList;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

/** Plain queries of an entity's properties into a DataSet. */
public class QueryServiceHelper {

    /** Rows of the entity matching the filters, with the selected properties as columns. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        // TODO behaviour: read the rows from the embedded H2 store
        String[] fields = selectFields == null ? new String[0] : selectFields.split("\\s*,\\s*");
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
        }
        return new DataSet(fields, new ArrayList<Object[]>());
    }
}
