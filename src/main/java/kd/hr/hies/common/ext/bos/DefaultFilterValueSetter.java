/*
 * Turns one filter row into a plain list of values without any data model. If the row's first
 * value contains "GetValue(", only the key before the first comma is returned as a literal string
 * and is not evaluated. Otherwise each value, or each base-data id, is copied in order.
 */
package kd.hr.hies.common.ext.bos;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.sdk.annotation.SdkInternal;

/**
 * 过滤条件值设置实现
 * 
 */
@SdkInternal
@ExcludeFromJacocoGeneratedReport
public class DefaultFilterValueSetter implements IFilterValueSetter
{
    @Override
    public List<Object> getFieldValue(SimpleFilterRow simpleFilterRow) {
        List<Object> value = new ArrayList<Object>();
        // Only the first value is tested for the expression marker. A row with no values skips the
        // test and yields an empty list.
        if(!simpleFilterRow.getValue().isEmpty() && (simpleFilterRow.getValue().get(0).getValue().toString().indexOf("GetValue(") > -1)) {
            initFieldValue(simpleFilterRow, value);
        }else {
            for (FilterValue filterValue : simpleFilterRow.getValue()) {
                value.add(filterValue.getValue());
            }
        }
        return value;
    }


    private static void initFieldValue(SimpleFilterRow simpleFilterRow, List<Object> value) {
        String strKey = "";
        // Example: "GetValue(org.number,0)" becomes "org.number,0" and then "org.number". Every
        // ")" is removed, not only the closing one.
        strKey = simpleFilterRow.getValue().get(0).getValue().toString().replace("GetValue(", "");
        strKey = strKey.replace(")", "");
        strKey = strKey.split(",")[0];
        value.add(strKey);
    }
    

    @Override
    public List<Object> getBaseDataFieldIds(SimpleFilterRow simpleFilterRow) {
        List<Object> value = new ArrayList<Object>();
        if(!simpleFilterRow.getValue().isEmpty() && (simpleFilterRow.getValue().get(0).getValue().toString().indexOf("GetValue(") > -1)) {
            initFieldValue(simpleFilterRow, value);
        }else {
            // Here the expression test still reads getValue(), but plain rows copy
            // getBaseDataIds() instead.
            for (FilterValue filterValue : simpleFilterRow.getBaseDataIds()) {
                value.add(filterValue.getValue());
            }
        }
        return value;
    }
}
