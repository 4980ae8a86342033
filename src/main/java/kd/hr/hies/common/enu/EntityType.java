/*
 * Kinds of import entity, whose constant names double as their stored text.
 */
package kd.hr.hies.common.enu;

public enum EntityType {

    /**
     * 单据导入
     */
    SE,
    /**
     * 消息导入
     */
    MESS,

    /**
     * 主数据导入，基础资料导入
     */
    MEMS;

    /**
     * Matches the exact constant name, so "MEMS" gives MEMS; lowercase, null or other text gives
     * null.
     */
    public static EntityType tranEnum(String operate) {
        if (SE.name().equals(operate)) {
            return SE;
        }
        else if (MESS.name().equals(operate)) {
            return MESS;
        }
        else if (MEMS.name().equals(operate)) {
            return MEMS;
        }
        return null;
    }


}
