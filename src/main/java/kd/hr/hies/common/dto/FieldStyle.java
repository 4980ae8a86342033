/*
 * Holds CSS-like text style values, serialized under names such as "font-size", and turns them
 * into an Apache POI XSSF cell style. getCellStyle builds a fresh style and font in the given
 * workbook, using private helpers to map alignment, colors, bold, italic and size. Colors are
 * expected as #RRGGBBAA and are reordered to AARRGGBB for POI.
 */
package kd.hr.hies.common.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Locale;

import kd.bos.dataentity.entity.SimplePropertyAttribute;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class FieldStyle implements Serializable {
    private static final long serialVersionUID = 2486921874601315092L;
    /**
     * Jackson maps these hyphenated CSS-style names onto the fields, for example "font-size" to
     * fontSize.
     */
    @JsonProperty(value = "color")
    private String color = "#212121ff";// 字体颜色
    @JsonProperty(value = "background-color")
    private String backgroundColor;// 背景颜色
    @JsonProperty(value = "font-family")
    private String fontFamily;// 字体
    @JsonProperty(value = "font-weight")
    private String fontWeight;// 字体粗细 bolder：粗字体
    @JsonProperty(value = "font-style")
    private String fontStyle;// 字体倾斜 'italic' 斜体
    @JsonProperty(value = "font-size")
    private String fontSize;// 字体大小
    @JsonProperty(value = "text-align")
    private String textAlign;// 文字对齐方式

    @SimplePropertyAttribute
    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    @SimplePropertyAttribute
    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @SimplePropertyAttribute
    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    @SimplePropertyAttribute
    public String getFontWeight() {
        return fontWeight;
    }

    public void setFontWeight(String fontWeight) {
        this.fontWeight = fontWeight;
    }

    @SimplePropertyAttribute
    public String getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    @SimplePropertyAttribute
    public String getFontSize() {
        return fontSize;
    }

    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }

    @SimplePropertyAttribute
    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }


    /**
     * 获取当前封装的CellStyle
     */
    public CellStyle getCellStyle(XSSFWorkbook workbook) {
        // Each call adds a new style and a new font to the given workbook instead of reusing
        // existing ones.
        XSSFCellStyle cellStyle = workbook.createCellStyle();
        cellStyle.setAlignment(getAlignment());
        cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // A solid fill covers the sheet's gridlines, so thin light-grey borders on all four sides
        // are added only together with a background color.
        if (StringUtils.isNotBlank(this.backgroundColor)) {
            XSSFColor backgroundColor = new XSSFColor();
            backgroundColor.setARGBHex(getArgbColor(this.backgroundColor));
            cellStyle.setFillForegroundColor(backgroundColor);
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            cellStyle.setBorderTop(BorderStyle.THIN);
            cellStyle.setTopBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
            cellStyle.setBorderBottom(BorderStyle.THIN);
            cellStyle.setBottomBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
            cellStyle.setBorderLeft(BorderStyle.THIN);
            cellStyle.setLeftBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
            cellStyle.setBorderRight(BorderStyle.THIN);
            cellStyle.setRightBorderColor(IndexedColors.GREY_25_PERCENT.getIndex());
        }
        XSSFColor xssfColor = new XSSFColor();
        XSSFFont font = workbook.createFont();
        if (StringUtils.isNotBlank(color)) {
            xssfColor.setARGBHex(getArgbColor(color));
            font.setColor(xssfColor);
        }
        font.setBold(getBold());
        font.setItalic(getItalic());
        font.setFontName(this.fontFamily);
        font.setFontHeight(replacePxToPt());
        cellStyle.setFont(font);
        return cellStyle;
    }

    /**
     * RRGGBBAA 转 AARRGGBB
     */
    private String getArgbColor(String color) {
        // Example: "#212121ff" becomes "212121FF", and then "FF" + "212121" gives "FF212121". At
        // least eight hex digits must remain after removing '#', or substring throws
        // StringIndexOutOfBoundsException; any digits past the eighth are dropped.
        String tempColor = color.replace("#", "").toUpperCase(Locale.ROOT);
        return tempColor.substring(6, 8) + tempColor.substring(0, 6);
    }

    /**
     * 字体大小去掉 pt 后转为数值，未设置时默认 11
     */
    private double replacePxToPt() {
        if (StringUtils.isNotBlank(fontSize)) {
            // Only "pt" is removed before parsing, so "12pt" and "12" both give 12.0, while a
            // value such as "12px" makes Double.parseDouble throw NumberFormatException.
            return Double.parseDouble(this.fontSize.replace("pt", ""));
        } else {
            return 11;
        }
    }

    private HorizontalAlignment getAlignment() {
        try {
            // "center" becomes CENTER. A null textAlign, or a name with no matching constant,
            // throws inside the try and falls back to GENERAL.
            return HorizontalAlignment.valueOf(this.textAlign.toUpperCase());
        } catch (Throwable throwable) {
            return HorizontalAlignment.GENERAL;
        }
    }

    private boolean getBold() {
        // Only the exact lowercase "bolder" turns bold on; "bold" or "700" leave it off.
        if ("bolder".equals(this.fontWeight)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean getItalic() {
        // Only the exact lowercase "italic" turns italic on; "oblique" or "ITALIC" leave it off.
        if ("italic".equals(this.fontStyle)) {
            return true;
        } else {
            return false;
        }
    }


}
