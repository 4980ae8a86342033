/*
 * Reads template and virtual-entity configuration records through HRBaseServiceHelper. It loads a
 * template from hies_diaetplconf by primary key or by number, a registration from
 * hies_hrvirentityreg by entity number, and every record of hies_virobjqueryfield. Each method
 * builds its own helper and returns the loaded objects unchanged.
 */
package kd.hr.hies.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 模板配置服务类
 *
 */
public class TemplateConfService {


    /**
     * Loads every field of the template whose primary key is pkid, unlike getByNumber, which
     * selects a fixed field list.
     */
    public static DynamicObject load(Object pkid) {

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hies_diaetplconf");
        return helper.loadSingle(pkid);
    }


    /**
     * 根据模版编码查询模版详情，其中的树形分录获取子节点字段
     *
     * @param number 模版编号
     * @return 模版详情
     */
    @ExcludeFromJacocoGeneratedReport
    public static DynamicObject getByNumber(String number) {
        // Selects only the listed header, entityrelation and tpltreeentryentity fields, including
        // seq and pid of each tree entry; fields not named here are not loaded on the returned
        // object.
        DynamicObject tplDy = new HRBaseServiceHelper("hies_diaetplconf").queryOne(
                "number,entity,entitytype,baseinfoformat,entityrelation,"
                        + "entityrelation.rentity,entityrelation.relationleftprop,entityrelation.relationrightprop,"
                        + "plugin,importtype,tpltreeentryentity,"
                        + "tpltreeentryentity.childentity,tpltreeentryentity.fieldnumber,tpltreeentryentity.ismustinput,"
                        + "tpltreeentryentity.isimport,tpltreeentryentity.isfield,tpltreeentryentity.entitydescription,"
                        + "tpltreeentryentity.seq,tpltreeentryentity.pid", new QFilter("number", QCP.equals, number));
        return tplDy;
    }

    /**
     * 根据实体编码查询虚拟实体注册配置
     *
     * @param number 实体编码
     * @return 虚拟实体注册配置
     */
    public static DynamicObject getHRVirtualEntityConfig(String number) {
        // Filters on the number of the referenced entity, not on the registration's own number.
        DynamicObject tplDy = new HRBaseServiceHelper("hies_hrvirentityreg").loadDynamicObject(new QFilter("entity.number", QCP.equals, number));
        return tplDy;
    }

    /**
     * 查询所有虚拟对象查询字段配置
     *
     * @return 虚拟对象查询字段配置
     */
    public static DynamicObject[] getHRVirtualField() {
        // A null filter loads all records of hies_virobjqueryfield.
        DynamicObject[] dys = new HRBaseServiceHelper("hies_virobjqueryfield").loadDynamicObjectArray(null);
        return dys;
    }


}
