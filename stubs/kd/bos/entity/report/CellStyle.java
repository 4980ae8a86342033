/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.report;

import java.io.Serializable;

/** Style of one grid cell: the row, the column (field key) and the colours. */
public class CellStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    private int row;
    private String fieldKey;
    private String foreColor;

    public void setRow(int row) {
        this.row = row;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    @Override
    public String toString() {
        return "CellStyle{row=" + row + ", fieldKey=" + fieldKey + ", foreColor=" + foreColor + "}";
    }
}
