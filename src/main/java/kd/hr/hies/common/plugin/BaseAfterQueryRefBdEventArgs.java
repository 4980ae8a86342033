/*
 * Event argument passed after reference base data has been queried. It carries the base data name
 * and the loaded DynamicObject array, plus an import flag and a free-form source tag. Every field
 * has a setter, so a handler can replace the data array that later code reads back through
 * getDatas.
 */
package kd.hr.hies.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.common.dto.AbstractEventArgs;

public class BaseAfterQueryRefBdEventArgs extends AbstractEventArgs {
    private static final long serialVersionUID = -1830260840591418902L;
    //参照基础资料名称
    private String baseDataName;
    /**
     * Stored exactly as passed to the constructor, with no null or length check.
     */
    private DynamicObject[] datas;

    /**
     * 该参数标识是否是导入调用,默认是false,导入的时候需要设置为true
     */
    private boolean isImportInvoke = false;

    /** 标识调用来源
     * 该值根据需求自定义
     * */
    private String  source;

    public BaseAfterQueryRefBdEventArgs(String extParams, String baseDataName, DynamicObject[] datas) {
        super(extParams);
        this.baseDataName = baseDataName;
        this.datas = datas;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public void setBaseDataName(String baseDataName) {
        this.baseDataName = baseDataName;
    }

    public DynamicObject[] getDatas() {
        return datas;
    }

    public void setDatas(DynamicObject[] datas) {
        this.datas = datas;
    }

    public boolean isImportInvoke() {
        return isImportInvoke;
    }

    public void setImportInvoke(boolean importInvoke) {
        isImportInvoke = importInvoke;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
