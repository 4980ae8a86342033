/*
 * Key names that describe one exported Excel cell: its value, column, style, key and a number
 * flag.
 */
package kd.hr.hies.common.constant;

import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "Excel导出数据单元格数据参数常量定义")
public interface ExcelCellDataDicConstant {

    String VAL = "val";
    String COL = "col";
    String STYLE = "style";
    String KEY = "key";
    String ISNUMBER="isNumber";
}
