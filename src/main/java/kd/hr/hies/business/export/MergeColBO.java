/*
 * Holds one grouped header cell: a comma-separated field key, its caption, and the rows it spans.
 * The columns are not taken by the constructor and stay 0 until their setters are called.
 */
package kd.hr.hies.business.export;

/**
 * 表头分组合并列：一组字段（逗号分隔的字段标识）在某一行上合并成一个单元格
 */
public class MergeColBO {
    private final String fieldsKey;
    private final String value;
    private final int firstRow;
    private final int lastRow;
    private int firstCol;
    private int lastCol;

    public MergeColBO(String fieldsKey, String value, int firstRow, int lastRow) {
        this.fieldsKey = fieldsKey;
        this.value = value;
        this.firstRow = firstRow;
        this.lastRow = lastRow;
    }

    /**
     * Splits on commas and trims; "number, name" gives number. A key without a comma gives the
     * same field as getEndField.
     */
    public String getFirstField() {
        String[] fields = fieldsKey.split(",");
        return fields[0].trim();
    }

    /**
     * For "number, name" the last part after trimming is name.
     */
    public String getEndField() {
        String[] fields = fieldsKey.split(",");
        return fields[fields.length - 1].trim();
    }

    public String getValue() {
        return value;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public int getLastRow() {
        return lastRow;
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
