/*
 * Bundles the inputs for building a filter: the entity type and filter condition, fixed at
 * construction, plus optional settings. Each setter returns this, so calls can be chained, e.g.
 * new FilterBuilderParameter(type, cond).setNeedParse(false).setCheckInput(false). Without setter
 * calls the defaults are: a DefaultFilterValueSetter, input checking on, parsing on, base-data id
 * parsing off and no filter fields. The getters only hand back what was stored.
 */
package kd.hr.hies.common.ext.bos;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 过滤条件构造实体参数
 *
 */
@ExcludeFromJacocoGeneratedReport
public class FilterBuilderParameter {
    /**
     * 数据类型
     */
    private final MainEntityType dataType;
    /**
     * 过滤条件
     */
    private final FilterCondition filterCondition;
    /**
     * 过滤条件值设置器，可以自行拓展
     */
    private  IFilterValueSetter filterValueSetter = new DefaultFilterValueSetter();

    /**
     * Defaults to true and changes only through setCheckInput.
     */
    private  boolean isCheckInput = true;
    /**
     * 过滤字段信息，若使用了自行拓展的过滤条件值设置器，请注意是否需要提供本属性
     */
    private List<FilterField> filterFields = null;
    /**
     * 是否需要解析
     */
    private boolean isNeedParse = true;
    /**
     * 是否需要解析基础数据id
     */
    private boolean isNeedParseBaseDataIds;
    
    /**
     * Neither argument is checked for null; both stay fixed for the object's lifetime.
     */
    public FilterBuilderParameter(MainEntityType dataType, FilterCondition filterCondition) {
        this.dataType = dataType;
        this.filterCondition = filterCondition;
    }

    /**
     * Replaces the default setter with whatever is passed, including null.
     */
    public FilterBuilderParameter setFilterValueSetter(IFilterValueSetter filterValueSetter){
        this.filterValueSetter = filterValueSetter;
        return this;
    }

    public FilterBuilderParameter setCheckInput(boolean checkInput){
        this.isCheckInput = checkInput;
        return this;
    }


    public FilterBuilderParameter setFilterFields(List<FilterField> filterFields){
        this.filterFields = filterFields;
        return this;
    }

    public FilterBuilderParameter setNeedParse(boolean needParse){
        this.isNeedParse = needParse;
        return this;
    }

    public FilterBuilderParameter setNeedParseBaseDataIds(boolean isNeedParseBaseDataIds){
        this.isNeedParseBaseDataIds = isNeedParseBaseDataIds;
        return this;
    }
    
    public MainEntityType getDataType() {
        return dataType;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public IFilterValueSetter getFilterValueSetter() {
        return filterValueSetter;
    }

    public boolean isCheckInput() {
        return isCheckInput;
    }

    /**
     * Returns null unless setFilterFields was called.
     */
    public List<FilterField> getFilterFields() {
        return filterFields;
    }

    public boolean isNeedParse() {
        return isNeedParse;
    }

    /**
     * Backed by a primitive field that is never initialised, so it is false until
     * setNeedParseBaseDataIds(true) is called.
     */
    public boolean isNeedParseBaseDataIds() {
        return isNeedParseBaseDataIds;
    }
}
