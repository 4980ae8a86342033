/*
 * Wraps one streaming workbook and makes cell styles in it: new ones, copies of an existing style,
 * or either with a number format applied. The two buildNewStyle4 methods first get a style the way
 * buildNewStyle does, then pass it to setFormat or setDecimalFormat, which resolve the format
 * string through the workbook's data format table.
 */
package kd.hr.hies.business.excel;

import kd.hr.hbp.common.util.HRAssert;
import kd.sdk.annotation.SdkPublic;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 表格样式处理
 *
 */
@SdkPublic(scriptName = "sheet样式处理类")
public class SheetStyle {

    private SXSSFWorkbook wb;

    public SheetStyle(SXSSFWorkbook wb) {
        this.wb = wb;
    }
    /**
     * 初始化sheet样式
     * @return
     */
    public CellStyle createCellStyle() {
        return wb.createCellStyle();
    }

    /**
     * 新建样式
     *
     * @param oriStyle 复制源样式
     * @param isClone  是否复制
     * @return
     */
    public CellStyle buildNewStyle(CellStyle oriStyle, boolean isClone) {

        // Only the cloning path needs a source style; the other path ignores oriStyle.
        if (isClone) {
            HRAssert.notNull(oriStyle, "parameter[oriStyle] is not allowed to be empty");
            return cloneStyle(oriStyle);
        } else {
            return wb.createCellStyle();
        }

    }

    /**
     * 复制新样式
     *
     * @param oriStyle
     * @param isClone
     * @param format
     * @return
     */
    public CellStyle buildNewStyle4Format(CellStyle oriStyle, boolean isClone, String format) {
        // The format is checked before any style is created.
        HRAssert.notEmpty(format, "parameter[format] is not allowed to be empty");


        CellStyle newCellStyle = buildNewStyle(oriStyle, isClone);
        setFormat(newCellStyle, format);

        return newCellStyle;
    }

    /**
     * 从目标样式 复制新样式
     *
     * @param oriStyle
     * @param isClone
     * @param scale
     * @return
     */
    public CellStyle buildNewStyle4DecimalFormat(CellStyle oriStyle, boolean isClone, int scale) {
        CellStyle newCellStyle;

        if (isClone) {
            newCellStyle = cloneStyle(oriStyle);
        } else {
            newCellStyle = wb.createCellStyle();
        }


        setDecimalFormat(newCellStyle, scale);
        return newCellStyle;
    }

    /**
     * 拷贝样式 不跨workbook
     *
     * @param oriStyle
     * @return
     */
    private CellStyle cloneStyle(CellStyle oriStyle) {

        // The copy is a separate style in this workbook, so later changes to it leave oriStyle as
        // it was.
        CellStyle cellStyleTemp = wb.createCellStyle();

        cellStyleTemp.cloneStyleFrom(oriStyle);

        return cellStyleTemp;
    }

    /**
     * 对单元格样式设置格式
     *
     * @param style
     * @param format
     */
    public void setFormat(CellStyle style, String format) {
        // getFormat returns the index of the format string, adding it to the workbook's format
        // table if it is not there yet.
        style.setDataFormat(wb.createDataFormat().getFormat(format));
    }

    /**
     * 设置数值格式
     *
     * @param style
     * @param scale
     */
    public void setDecimalFormat(CellStyle style, int scale) {
        String dataFormatString = style.getDataFormatString();

        // Only the part before the first dot is kept, so the .00 appended below is the only one
        // replaceAll can match.
        int dotInx = dataFormatString.indexOf(".");
        if (dotInx >= 0) {
            dataFormatString = dataFormatString.substring(0, dotInx);
        }

        // The built-in General format has no pattern to extend, so it becomes 0.
        if ("General".equalsIgnoreCase(dataFormatString)) {
            dataFormatString = "0";
        }

        String newFormat = dataFormatString.concat(".00");
        // With scale 3, String.format gives .000, so #,##0.00 becomes #,##0.000; a scale of 0 or
        // less drops the decimals, giving #,##0; General with scale 2 gives 0.00.
        newFormat = newFormat.replaceAll("\\.00", scale > 0 ? String.format(".%0" + scale + "d", 0) : "");
        style.setDataFormat(wb.createDataFormat().getFormat(newFormat));
    }



}
