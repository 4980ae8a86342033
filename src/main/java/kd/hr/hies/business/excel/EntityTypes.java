/*
 * Names field property types as String constants whose values equal their own names; the private
 * constructor stops the class from being instantiated.
 */
package kd.hr.hies.business.excel;

public class EntityTypes {
    private EntityTypes() {
    }


    /**
     * 字段类型：单据状态、创建人、创建时间、修改人、修改时间、多基础资料
     */
    public static final String BillStatusProp = "BillStatusProp";
    public static final String CreaterProp = "CreaterProp";
    public static final String CreateDateProp = "CreateDateProp";
    public static final String ModifierProp = "ModifierProp";
    public static final String ModifyDateProp = "ModifyDateProp";
    public static final String MulBasedataProp = "MulBasedataProp";

}
