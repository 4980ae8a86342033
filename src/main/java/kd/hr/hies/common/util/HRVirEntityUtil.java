/*
 * Reads field definitions for HR virtual entities. getFields first checks that the given entity is
 * registered, then queries the non-base-data fields of one fixed virtual-entity configuration,
 * sorted by entity number.
 */
package kd.hr.hies.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.FieldControlType;
import kd.hr.hbp.common.util.HRQFilterHelper;

public class HRVirEntityUtil {
    private static final HRBaseServiceHelper queryFieldHelper = new HRBaseServiceHelper("hies_virobjqueryfield");
    private static final HRBaseServiceHelper hrVirRegHelper = new HRBaseServiceHelper("hies_hrvirentityreg");
    private static  final long HR_VIRENTITY_CFG_ID = 1996679082250610688L;
    /**
     * mainEntityNumber is used only for the registration check. The field query itself filters on
     * the fixed configuration id and a control type other than base data, and an unregistered
     * entity gets an empty array.
     */
    public static DynamicObject[] getFields(String mainEntityNumber){
        boolean exists = isExists(mainEntityNumber);
        if (!exists) {
            return new DynamicObject[] {};
        }
        QFilter virCfgIdFilter = HRQFilterHelper.buildEql("virentitycfg", HR_VIRENTITY_CFG_ID );
        QFilter controlTypeFilter = new QFilter("controltype", "!=",FieldControlType.BASE_DATA.getValue());
        QFilter[] qFilters = new QFilter[] {virCfgIdFilter , controlTypeFilter};
        return queryFieldHelper.query("fieldnumber, fieldname", qFilters, "entitynumber");
    }


    public static boolean isExists(String mainEntityNumber) {
        return hrVirRegHelper.isExists(HRQFilterHelper.buildEql("entity",mainEntityNumber));
    }

}
