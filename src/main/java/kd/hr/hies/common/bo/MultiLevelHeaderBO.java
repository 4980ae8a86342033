/*
 * One node of a multi-level header. Its level, id, name and parent identifiers are fixed at
 * construction. Its table flag, group item list and cell rectangle (first and last row and column)
 * are set afterwards.
 */
package kd.hr.hies.common.bo;

import java.util.List;

/**
 * 多级表头节点：分组或分录表格在表头中的层级与所占行列
 */
public class MultiLevelHeaderBO {
    private final int level;
    private final String id;
    private final String name;
    private final String parentTableName;
    private final String parentId;
    /**
     * False until set.
     */
    private boolean tableFlag;
    /**
     * Null until set; the setter stores the caller's list itself, so later changes to that list
     * show through the getter.
     */
    private List<String> curGroupItems;
    /**
     * All four bounds default to 0 until set; a node covering one cell has equal first and last
     * values.
     */
    private int firstRow;
    private int lastRow;
    private int firstCol;
    private int lastCol;

    public MultiLevelHeaderBO(int level, String id, String name, String parentTableName, String parentId) {
        this.level = level;
        this.id = id;
        this.name = name;
        this.parentTableName = parentTableName;
        this.parentId = parentId;
    }

    public int getLevel() {
        return level;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }

    public boolean isTableFlag() {
        return tableFlag;
    }

    public void setTableFlag(boolean tableFlag) {
        this.tableFlag = tableFlag;
    }

    public List<String> getCurGroupItems() {
        return curGroupItems;
    }

    public void setCurGroupItems(List<String> curGroupItems) {
        this.curGroupItems = curGroupItems;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public void setFirstRow(int firstRow) {
        this.firstRow = firstRow;
    }

    public int getLastRow() {
        return lastRow;
    }

    public void setLastRow(int lastRow) {
        this.lastRow = lastRow;
    }

    public int getFirstCol() {
        return firstCol;
    }

    public void setFirstCol(int firstCol) {
        this.firstCol = firstCol;
    }

    public int getLastCol() {
        return lastCol;
    }

    public void setLastCol(int lastCol) {
        this.lastCol = lastCol;
    }
}
