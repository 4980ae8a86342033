/*
 * Describes an entity's block of header columns in an Excel template and, through next, the blocks
 * of its child entities, forming a tree. Callers fill fields, the per-field properties keyed as in
 * ImportTplKey and the flex column maps, then call ready. ready resets the static offset and runs
 * build depth-first: each node takes the current offset as its start column, advances it by its
 * own column count, reorders its fields against the given set and drops children without fields.
 */
package kd.hr.hies.business.export;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * Excel 表头列属性
 *
 */
@SdkPublic(scriptName = "Excel模板表头字段列定义")
public class ExportHeaderWriterFormat {
    /**
     * 当前实体名称
     */
    private String enityName;

    /**
     * 字段所属实体名称
     */
    private String belongEntityName;
    /**
     * 显示名
     */
    private String displayName;
    /**
     * 开始列
     */
    private int startColNumber;

    //开始行相对下标(从0开始，0为第一行)
    private int rowStartIndex;

    //开始下拉框行
    private int dropDownStartIndex = 6;

    /***
     * 是否出现字段导入描述
     */
    private boolean hasFieldimportdesc;

    private boolean isMainEntity;
    private boolean isEntryentity;

    /**
     * 字段列表
     */
    private List<String> fields = new LinkedList<>();

    /**
     * map 属性参考 @ImportTplKey
     */
    private Map<String, Map<String, Object>> properties = Maps.newHashMapWithExpectedSize(16);


    /**
     * flex类型字段包含子列时特殊处理
     * key:表格列key value:要展示的表格列展示名列表
     */
    private Map<String, List<String>> flexColumn = Maps.newHashMapWithExpectedSize(16);


    /**
     * flex类型字段包含子列时特殊处理
     * key:表格列key value:表格列显示名列表
     */
    private Map<String, List<String>> flexColumnDisplay = Maps.newHashMapWithExpectedSize(16);


    /**
     * flex类型字段包含子列时 - 对应的列描述
     * key:表格列key value:要展示的表格列展描述列表
     */
    private Map<String, List<String>> flexColumnDesc = Maps.newHashMapWithExpectedSize(16);

    /**
     * 子实体对象集合
     */
    private List<ExportHeaderWriterFormat> next = new ArrayList<>(2);

    private List<F7BdWriteFormat> f7BdWriteFormats = new LinkedList<>();

    /**
     * ready 前进行重置
     */
    private static int tempParseOffset;

    @SdkInternal
    public ExportHeaderWriterFormat() {
    }

    /**
     * The col given here is provisional: build overwrites startColNumber with the running offset.
     */
    @SdkInternal
    public ExportHeaderWriterFormat(String enityName, String displayName, int col) {
        this.enityName = enityName;
        this.displayName = displayName;
        this.startColNumber = col;
    }

    public int getRowStartIndex() {
        return rowStartIndex;
    }

    /**
     * Defaults to 6 unless set.
     */
    public int getDropDownStartIndex() {
        return dropDownStartIndex;
    }

    public void setDropDownStartIndex(int dropDownStartIndex) {
        this.dropDownStartIndex = dropDownStartIndex;
    }

    public void setRowStartIndex(int rowStartIndex) {
        this.rowStartIndex = rowStartIndex;
    }

    public int getStartColNumber() {
        return startColNumber;
    }

    public void setStartColNumber(int startColNumber) {
        this.startColNumber = startColNumber;
    }

    public String getEnityName() {
        return enityName;
    }

    public void setEnityName(String enityName) {
        this.enityName = enityName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isHasFieldimportdesc() {
        return hasFieldimportdesc;
    }

    public void setHasFieldimportdesc(boolean hasFieldimportdesc) {
        this.hasFieldimportdesc = hasFieldimportdesc;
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

    public List<String> getFields() {
        return fields;
    }

    public Map<String, Map<String, Object>> getProperties() {
        return properties;
    }

    public List<ExportHeaderWriterFormat> getNext() {
        return next;
    }

    /**
     * Keys of this map that also appear in fields count as split into their listed sub-columns
     * when build sizes this block.
     */
    public Map<String, List<String>> getFlexColumn() {
        return flexColumn;
    }

    public void setFlexColumn(Map<String, List<String>> flexColumn) {
        this.flexColumn = flexColumn;
    }

    public Map<String, List<String>> getFlexColumnDisplay() {
        return flexColumnDisplay;
    }

    public void setFlexColumnDisplay(Map<String, List<String>> flexColumnDisplay) {
        this.flexColumnDisplay = flexColumnDisplay;
    }

    public Map<String, List<String>> getFlexColumnDesc() {
        return flexColumnDesc;
    }

    public void setFlexColumnDesc(Map<String, List<String>> flexColumnDesc) {
        this.flexColumnDesc = flexColumnDesc;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public void setProperties(Map<String, Map<String, Object>> properties) {
        this.properties = properties;
    }

    public void setNext(List<ExportHeaderWriterFormat> next) {
        this.next = next;
    }

    public String getBelongEntityName() {
        return belongEntityName;
    }

    public void setBelongEntityName(String belongEntityName) {
        this.belongEntityName = belongEntityName;
    }

    /**
     * This offset is static, so every instance shares it. ready holds the class lock while it
     * uses it.
     */
    public static int getTempParseOffset() {
        return tempParseOffset;
    }

    /**
     * ready sets the offset back to 0 before numbering, so a value set here is lost on the next
     * ready.
     */
    public static void setTempParseOffset(int tempParseOffset) {
        ExportHeaderWriterFormat.tempParseOffset = tempParseOffset;
    }

    public List<F7BdWriteFormat> getF7BdWriteFormats() {
        return this.f7BdWriteFormats;
    }

    public void setF7BdWriteFormats(List<F7BdWriteFormat> f7BdWriteFormats) {
        this.f7BdWriteFormats = f7BdWriteFormats;
    }

    /**
     * 按照字段导出顺序，重排字段顺序
     * @param fieldset
     * @return
     */
    @SdkInternal
    public ExportHeaderWriterFormat ready(Set<String> fieldset) {
        // The running offset is static, so two headers made ready at once are serialised on the
        // class: an instance lock would let one reset the offset while the other is numbering.
        synchronized (ExportHeaderWriterFormat.class) {
            //重置 TempParseOffset
            tempParseOffset = 0;
            return build(fieldset);
        }
    }

    /**
     * Numbers this node, then its children in list order; the offset must already hold this node's
     * first column, which ready sets to 0 for the root.
     */
    private synchronized ExportHeaderWriterFormat build(Set<String> fieldset) {
        // Example: a root with 4 fields and no flex columns gets column 0 and leaves the offset at
        // 4; its first non-empty child with 2 fields then starts at 4 and leaves 6.
        startColNumber = tempParseOffset;
        // 偏移量累加字段数及拆分出的子列数
        tempParseOffset = tempParseOffset + fields.size() + countSplitColumn();
        // With a null or empty fieldset the fields keep their current order.
        if (fieldset != null && !fieldset.isEmpty()) {
            fields.sort((s1, s2) -> {
                // A field ending in .id is placed before the other one, so such fields move to the
                // front.
                if (s1 != null && s1.endsWith(".id")) {
                    return -1;
                }
                if (s2 != null && s2.endsWith(".id")) {
                    return 1;
                }
                // Whichever of the two appears first while iterating fieldset goes first, so
                // fields follow fieldset's iteration order.
                for (String str : fieldset) {
                    // 空指针特殊处理，逻辑非空，但是空值会出现
                    if (str != null) {
                        if (str.equals(s1)) {
                            return -1;
                        }
                        if (str.equals(s2)) {
                            return 1;
                        }
                    }
                }
                // Fields absent from fieldset compare equal; List.sort is stable, so they keep
                // their relative order, after the fields found in fieldset.
                return 0;
            });
        }
        // Children are numbered after this node has advanced the offset, so their start columns
        // follow this node's columns.
        Iterator<ExportHeaderWriterFormat> iter = next.iterator();
        while (iter.hasNext()) {
            ExportHeaderWriterFormat w = iter.next();
            // A child with no fields is removed from next and takes no columns; removal goes
            // through the iterator, so a list given to setNext has to support Iterator.remove.
            if (w.fields.size() == 0) {
                iter.remove();
            } else {
                w.build(fieldset);
            }
        }

        return this;
    }
    
    /**
     * Sums the sizes of all sub-column lists, less one for each flex key that is itself in fields,
     * since that column is replaced by its sub-columns. Example: fields a, b, c with a mapped to
     * x, y, z gives 3 minus 1, so build advances the offset by 3 plus 2, that is 5.
     */
    private int countSplitColumn() {
        int split = 0;
        int repeat = 0;
        for (Map.Entry<String, List<String>> splitCols : flexColumn.entrySet()) {

            if (fields.contains(splitCols.getKey())) {
                repeat++;
            }

            split += splitCols.getValue().size();
        }
        // When no flex entry has sub-columns the result is 0, whatever keys are in fields.
        return split > 0 ? (split - repeat) : 0;
    }
}
