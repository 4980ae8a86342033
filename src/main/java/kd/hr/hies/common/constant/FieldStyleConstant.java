/*
 * Keys and values shared by the field style and field merge pages: page identifiers, parameter
 * keys, font keywords and a default color.
 */
package kd.hr.hies.common.constant;

/**
 * @Description 字段样式配置公用常量
 */
public interface FieldStyleConstant {
    /**
     * HEADER：字段标题
     */
    String HEADER_KEY = "header";
    /**
     * 文本：数据的内容
     */
    String CONTENT_KEY = "content";
    /**
     * 默认颜色
     */
    String DEFAULT_COLOR = "#212121ff";
    String FIELD_STYLE_KEY = "fieldstyle";
    String FIELD_MERGE_KEY = "fieldmerge";
    //全局样式实体标识
    String GLOBAL_STYLE_ENTITY = "excel";
    String REPORT_LIST_AP = "reportlistap";
    //系统参数页面标识
    String FLAG_SYSTEM_PARAMS_PAGE = "isSysParamsPage";
    //自定义参数key
    String CUSTOM_PARAMS_KEY = "entityFieldMap";
    //字段样式弹窗标识符
    String TPL_FIELD_STYLE = "hies_tplfieldstyle";
    //弹窗调色盘标识符
    String COLOR_PALETTE = "hies_colorpalette";
    //字段合并弹窗标识
    String FIELD_MERGE_NAME_EDIT = "hies_fieldmergenameedit";
    /**
     * BOLDER and NORMAL are font weights and ITALIC is a font style, written as CSS keywords.
     */
    String BOLDER = "bolder";
    String NORMAL = "normal";
    //斜体
    String ITALIC = "italic";
    //Flex表格的标识符
    String FLEX_PANEL = "fieldstyleflex";
    /**
     * Parameter key under which the list of fields is passed.
     */
    String FIELDS_PARAM_KEY = "fields";
    /**
     * 文本：合并字段alias
     */
    String NUMBER_TO_CONTENT = "numberToContent";
    /**
     * 文本：合并后的字段名称
     */
    String NUMBER_TO_NAME = "numberToName";
    /**
     * Prefix found at the start of tab keys.
     */
    String TAB_START_KEY = "tab_";
    //模板类型
    String TEMPLATE_TYPE_KEY = "tmpltype";
    /**
     * Parameter keys for a field's entity number, name, content and order.
     */
    String ENTITY_NUMBER_KEY = "entityNumber";
    String FIELD_NAME_KEY = "fieldname";
    String FIELD_CONTENT_KEY = "fieldcontent";
    String FIELD_ORDER_KEY ="fieldorder";

    String FIELD_GLOBAL_STYLE_KEY = "globalfieldstyle";

}
