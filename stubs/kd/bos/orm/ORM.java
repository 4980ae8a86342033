/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Entity-level access: query an entity into a DataSet, generate ids. */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBy);
    }

    public long genLongId(String entityName) {
        return ID.genLongId();
    }
}
