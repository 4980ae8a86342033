/*
 * Event argument raised before reference base data is queried. It describes the query to be run:
 * target entity and field, base data name, selected fields, QFilter conditions and an order-by
 * string, plus the import flag and a source tag. The constructor sets only extParams and
 * customParams. Every other field starts as null or false and is filled through setters, so a
 * handler can rewrite the filters, field set or ordering before the query reads them.
 */
package kd.hr.hies.common.plugin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.query.QFilter;
import kd.hr.hies.common.dto.AbstractEventArgs;

public class BaseBeforeQueryRefBdEventArgs extends AbstractEventArgs {
    private static final long serialVersionUID = 167119520867281375L;

    private String entityId;

    private String fieldId;

    // 参照基础资料名称
    private String baseDataName;

    /**
     * Null until setSelectFields is called; the set is held by reference, so later edits made by
     * the caller show through here.
     */
    private Set<String> selectFields;
    private QFilter[] filters;
    /**
     * Sort clause kept as one plain string; this class does not parse it.
     */
    private String orderbys;

    /**
     * 该参数标识是否是导入调用,默认是false,导入的时候需要设置为true
     */
    private boolean isImportInvoke = false;

    /** 标识调用来源
     * 该值根据需求自定义
     * */
    private String  source;

    public BaseBeforeQueryRefBdEventArgs(String extParams,
                                         ConcurrentHashMap<String, Object> customParams) {
        super(extParams, customParams);
    }

    public String getEntityId() {
        return entityId;
    }
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
    public Set<String> getSelectFields() {
        return selectFields;
    }
    public void setSelectFields(Set<String> selectFields) {
        this.selectFields = selectFields;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public void setBaseDataName(String baseDataName) {
        this.baseDataName = baseDataName;
    }

    public QFilter[] getFilters() {
        return filters;
    }
    public void setFilters(QFilter[] filters) {
        this.filters = filters;
    }
    public String getFieldId() {
        return fieldId;
    }
    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public boolean isImportInvoke() {
        return isImportInvoke;
    }

    public void setImportInvoke(boolean importInvoke) {
        isImportInvoke = importInvoke;
    }

    public String getOrderbys() {
        return orderbys;
    }

    public void setOrderbys(String orderbys) {
        this.orderbys = orderbys;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
