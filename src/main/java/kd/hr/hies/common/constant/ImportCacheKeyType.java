/*
 * The same two names as IECacheKeyType, but read from OprType when this interface initialises.
 */
package kd.hr.hies.common.constant;

import kd.hr.hies.common.enu.OprType;

public interface ImportCacheKeyType {
    String IMPORT = OprType.IMPORT.getValue();
    String EXPORT = OprType.EXPORT.getValue();
}
