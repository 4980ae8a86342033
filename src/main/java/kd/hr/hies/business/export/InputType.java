/*
 * String constants naming the data type of a template column. The header writer compares them with
 * the "InputType" entry of each field's property map to choose column styles and how each field is
 * split. The members marked SdkInternal are kept out of the public SDK surface.
 */
package kd.hr.hies.business.export;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * describe:模板字段列数据类型
 *
 */
@SdkPublic(scriptName = "模板字段列数据类型")
public interface InputType {
    /**
     * 单行文本
     */
    String VARCHAR = "varchar";
    /**
     * 数字
     */
    String DECIMAL = "decimal";

    /**
     * 时间
     */
    String TIME = "time";
    /**
     * 日期
     */
    String DATE = "date";
    /**
     * 时间日期
     */
    String DATETIME = "datetime";
    /**
     * boolean
     */
    String BOOLEAN = "boolean";
    /**
     * 下拉列表
     */
    String DROPDOWNLIST = "dropdownList";
    /**
     * 多列字段
     */
    @SdkInternal
    String FLEX = "flex";
    /**
     * 基础资料
     */
    @SdkInternal
    String BASEDATA = "basedata";

    /**
     * 多选
     */
    @SdkInternal
    String MulBasedataProp = "MulBasedataProp";

    /**
     * 多行文本
     */
    @SdkInternal
    String LARGETEXT = "largetext";

    @SdkInternal
    String MULTILANG = "multilang";

    /**
     * 防止UI显示
     */
    @SdkInternal
    String ID = "id";

    /**
     * 防止UI显示
     */
    @SdkInternal
    String PID = "pid";
}
