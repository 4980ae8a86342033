/*
 * Holds one node of a tree of entities for export: an entity name, its main entity's name, two
 * type flags, a map of field attribute maps, the F7 base data write formats and child nodes in
 * next. It only stores state; getters hand out the live collections and setters put the caller's
 * object in place without copying.
 */
package kd.hr.hies.business.export;

import com.google.common.collect.Maps;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 导出回填功能类
 *
 */
public class ExportDataWriterFormat {


    //实体名称
    public String enityName;
    //主实体名称
    private String mainEntityName;
    //实体类型
    private boolean isMainEntity;
    private boolean isEntryentity;

    public String getEnityName() {
        return enityName;
    }

    public void setEnityName(String enityName) {
        this.enityName = enityName;
    }

    public String getMainEntityName() {
        return mainEntityName;
    }

    public void setMainEntityName(String mainEntityName) {
        this.mainEntityName = mainEntityName;
    }

    public boolean isMainEntity() {
        return isMainEntity;
    }

    public void setMainEntity(boolean mainEntity) {
        isMainEntity = mainEntity;
    }

    public boolean isEntryentity() {
        return isEntryentity;
    }

    public void setEntryentity(boolean entryentity) {
        isEntryentity = entryentity;
    }

    /**
     * Starts as an empty map sized for about 16 entries; setFields swaps in the caller's map
     * itself.
     */
    private Map<String, Map<String, Object>> fields = Maps.newHashMapWithExpectedSize(16);

    public Map<String, Map<String, Object>> getFields() {
        return fields;
    }

    public void setFields(Map<String, Map<String, Object>> fields) {
        this.fields = fields;
    }

    //子实体对象集合
    public List<ExportDataWriterFormat> next = new LinkedList<>();

    /**
     * next and enityName are public, so they can also be changed without going through the
     * setters.
     */
    public List<ExportDataWriterFormat> getNext() {
        return next;
    }

    public void setNext(List<ExportDataWriterFormat> next) {
        this.next = next;
    }

    /**
     * f7 基础资料信息
     */
    private List<F7BdWriteFormat> f7BdWriteFormats = new LinkedList<>();

    public List<F7BdWriteFormat> getF7BdWriteFormats() {
        return f7BdWriteFormats;
    }

    public void setF7BdWriteFormats(List<F7BdWriteFormat> f7BdWriteFormats) {
        this.f7BdWriteFormats = f7BdWriteFormats;
    }

}
