/*
 * Field keys for the system parameter page. The app id and app name keys are dotted paths through
 * the bizappid reference, joined at compile time.
 */
package kd.hr.hies.common.constant;

/**
 * HIES初始化数据系统参数配置常量
 */
public interface DiaeSysParamConst {
    String CACHEKEY_SELECTEDID = "selectedIds";

    String FIELD_APPLICATION = "application";

    String FIELD_BUSINESS = "business";

    String FIELD_EXPORT_ENCRYPT = "isexptencrypt";

    String FIELD_IMPT_CONFIGDES = "imptconfigdes";


    String FIELD_APP_NAME = "bizappid" + "." + "name";

    String FIELD_APP_ID = "bizappid" + "." + "id";

}
