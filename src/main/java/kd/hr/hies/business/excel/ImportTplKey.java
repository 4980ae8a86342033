/*
 * Defines the String keys used in the per-field property maps of an Excel import template, such as
 * the properties map of ExportHeaderWriterFormat. As interface fields they are all implicitly
 * public, static and final.
 */
package kd.hr.hies.business.excel;

import kd.sdk.annotation.SdkPublic;

/**
 * 导入模板字段配置属性key
 *
 */
@SdkPublic(scriptName = "导入模板字段配置属性")
public interface ImportTplKey {
    /**
     * 实体字段key
     */
    String PROP_NAME = "propName";
    String DISPLAY_NAME = "DisplayName";
    /**
     * 建议key
     */
    String ENTITY_TEMP_LATEDESCKEY = "EntityDescription";
    /**
     * 配必录导入否
     */
    String MUST_INPUT = "MustInput";

    /**
     * 字段类型：文本...
     */
    String INPUT_TYPE = "InputType";

    /**
     * excel列序号
     */
    String COLUMN_SEQ = "ColumnSeq";

    /**
     * excel列宽
     */
    String COLWIDTH_KEY = "ColWidth";

    /**
     * F7对应的BdeEntity名称（.分割的字符串）
     */
    String INPUT_BDENTITYNAME = "BdEntityName";
    /**
     * 业务字段key,f7类型时为建议字段key
     */
    String INPUT_PROPKEY = "propKey";
    /**
     * 业务字段名称
     */
    String INPUT_PROPNAME = "propName";
    /**
     * INPUT_PROPNAME above has the same value as PROP_NAME, so both constants read and write one
     * map entry.
     */
    String F7_PROP = "f7Prop";
    /**
     * 下拉框
     */
    String INPUT_DROPDOWNVALUES = "DropdownValues";
    /**
     * 字段类型：文本...
     */
    String PROP_TYPE = "PropType";
    /**
     * 实体字段配置属性:整型、基础资料、数字、行政组织、日期
     */
    String PROP = "Prop";
    /**
     * 字段说明
     */
    String INPUT_DESC_KEY = "InputDesc";
    /**
     * F7数据字段key
     */
    String INPUT_DATA_KEY = "DataKey";
    /**
     * 数值格式
     */
    String INPUT_DECIMAL_FORMAT = "DecimalFormat";

    /**
     * 数据格式
     */
    String DATA_FORMAT_KEY = "dataFormat";

    /**
     * 基础资料格式
     */
    String INPUT_BASEDATA_FORMAT = "baseDataFormat";


    /**
     * These three keys are lower case, unlike most keys here; String map lookups are
     * case-sensitive, so the exact spelling matters.
     */
    String FIELD_IMPORT_DESC = "fieldimportdesc";

    String FIELD_IMPTATTR = "imptattr";

    String FIELD_EXPTATTR = "exptattr";

}
