/*
 * Contract for turning one simple filter row into a value list, either field values or base-data
 * ids.
 */
package kd.hr.hies.common.ext.bos;

import java.util.List;

import kd.bos.entity.filter.SimpleFilterRow;

public interface IFilterValueSetter {
    /**
     * 获取当前字段的值
     * @param simpleFilterRow
     * @return
     */
    List<Object> getFieldValue(SimpleFilterRow simpleFilterRow);


    List<Object> getBaseDataFieldIds(SimpleFilterRow simpleFilterRow);

}
