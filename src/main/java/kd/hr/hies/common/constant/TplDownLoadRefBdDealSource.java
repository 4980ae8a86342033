/*
 * Names the two source labels for processed referenced base data, with a null-safe, case-sensitive
 * check for the dropdown-list label.
 */
package kd.hr.hies.common.constant;

import kd.sdk.annotation.SdkPublic;

/**
 * @desc 模板关联基础资料经过处理后的数据来源
 */
@SdkPublic(scriptName = "模板基础资料数据处理来源")
public interface TplDownLoadRefBdDealSource {
    
    String DROPDOWN_LIST = "dropdownList";
    String SHEET_LIST = "sheetList";
    
    static boolean isDropdownList(String source) {
        return DROPDOWN_LIST.equals(source);
    }

    
}
