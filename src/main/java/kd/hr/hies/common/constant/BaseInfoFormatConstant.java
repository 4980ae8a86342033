/*
 * Names the display formats for a basedata reference and turns a field plus a format into a
 * property path.
 */
package kd.hr.hies.common.constant;

import kd.bos.entity.BasedataEntityType;

import org.apache.commons.lang3.StringUtils;

/**
 * 基础字段
 */
public interface BaseInfoFormatConstant {


    String NUMBER = "number";
    String NAME = "name";
    String NUMBER_NAME = "number_name";
    String ID = "id";

    static boolean isNumber(String attr) {
        return NUMBER.equals(attr);
    }

    static boolean isName(String attr) {
        return NAME.equals(attr);
    }
    static boolean isNumberAndName(String attr) {
        return NUMBER_NAME.equals(attr);
    }
    static boolean isId(String attr) {
        return ID.equals(attr);
    }

    /**
     * A blank format, or number_name, returns the field alone, and id appends .id. name and number
     * append either the fixed query names or the entity type's own property, and any other format
     * falls back to number. For example, field org with attr name and isQueryProp true gives
     * org.name. refPropType is read only when isQueryProp is false.
     */
    static String tran(String field, String attr, BasedataEntityType refPropType,boolean isQueryProp){

        if (StringUtils.isBlank(attr)) {
            return field;
        }
        switch (attr) {
            case NUMBER:
                return field + "." + (isQueryProp?"number":refPropType.getNumberProperty());
           case NAME:
               return field + "." + (isQueryProp?"name":refPropType.getNameProperty());

            case NUMBER_NAME:
                return  field;
           case ID:
               return  field + "." + "id";
            default:


            {

                return field + "." + (isQueryProp?"number":refPropType.getNumberProperty());

            }
        }

    }
}
