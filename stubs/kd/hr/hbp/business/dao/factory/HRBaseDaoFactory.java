/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.business.dao.factory;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Data access objects by entity number: query(fields, filters) gives loaded objects,
 * queryColl(fields, filters, orderBy) flat rows (see HRBaseServiceHelper).
 */
public class HRBaseDaoFactory {

    public static HRBaseServiceHelper getInstance(String entityNumber) {
        return new HRBaseServiceHelper(entityNumber);
    }
}
