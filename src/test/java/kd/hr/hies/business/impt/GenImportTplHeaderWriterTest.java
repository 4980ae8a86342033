/*
 * Builds a whole import template workbook for test_person with GenImportTplHeaderWriter and reads
 * it back with POI to check each part. The parts are the header rows, dropdown lists on a helper
 * sheet, a code-table sheet for a base-data field, and the data rows of one record with two entry
 * lines. writeHeader fills rows 0 to 6, so writeData is given row 7 as its start. The second test
 * hides the logo rows and starts from column 1, so every column, the entry's included, moves right
 * by one.
 */
package kd.hr.hies.business.impt;

import static kd.hr.hies.business.impt.TplFixture.reread;
import static kd.hr.hies.business.impt.TplFixture.sheetNames;
import static kd.hr.hies.business.impt.TplFixture.text;
import static kd.hr.hies.business.impt.TplFixture.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.export.F7BdWriteFormat;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.ExcelUtil;

/** The import template workbook of an entity with one entry, read back with POI. */
class GenImportTplHeaderWriterTest {

    /**
     * The value is itself a JSON string grouping number and name under one caption, hence the
     * escaped inner quotes.
     */
    static final String MERGE = "{\"test_person\":\"{\\\"number,name\\\":\\\"基本信息\\\"}\"}";

    @Test
    void writesTheImportTemplateWorkbook() throws Exception {
        TplFixture.registerEntity();
        DynamicObject tpl = TplFixture.template(false);
        ExportHeaderWriterFormat format = TplFixture.headerFormat();
        SXSSFWorkbook wb = new SXSSFWorkbook();
        // The preview style takes the merge JSON as an argument, because the fixture template has
        // no fieldmerge.
        ExportSheetStyle styles = ExcelStyleUtil.getPreViewExportSheetStyle(tpl, wb, null, MERGE);
        SXSSFSheet sheet = wb.createSheet("人员");
        SXSSFSheet drop = wb.createSheet("dropdown");
        // Dropdown validations start at row index 7, the first data row; in sheet terms that is
        // row 8, and they run to 10001.
        format.setDropDownStartIndex(7);
        ExportDataWriterFormat out = new ExportDataWriterFormat();
        boolean existMergeCol = styles.isExistMergeCol(TplFixture.ENTITY);

        // End column: start 0 plus 6 head and 2 entry columns gives 8.
        int cols = GenImportTplHeaderWriter.writeHeader(wb, sheet, drop, styles, format, 0, tpl, out, existMergeCol);

        F7BdWriteFormat f7 = new F7BdWriteFormat();
        f7.setSheetName("部门");
        // Blank values are left out: three values give a code sheet with one title row and two
        // data rows.
        f7.setNumberValList(new ArrayList<>(Arrays.asList("D01", "", "D02")));
        f7.setNameValList(new ArrayList<>(Arrays.asList("研发部", "", "财务部")));
        List<F7BdWriteFormat> f7s = new ArrayList<>(Arrays.asList(f7));
        // Writes the 人员.部门码表 sheet and empties the list it is given.
        GenImportTplHeaderWriter.toWriteHeaderForBaseDataF7(wb, "人员", f7s, styles);
        JSONObject record = JSONObject.parseObject("{\"number\":\"P001\",\"name\":\"张三\",\"gender\":\"男\","
            + "\"enable\":true,\"birthday\":\"1990/01/02\",\"salary\":\"8000.5\",\"test_edu\":["
            + "{\"school\":\"一中\",\"startdate\":\"2005\"},{\"school\":\"大学\",\"startdate\":\"2008\"}]}");
        // The record's test_edu array has two items, so two rows are written from row 7 and the
        // call returns 2.
        int rows = GenImportTplHeaderWriter.writeData(wb, sheet, styles, record, 7, format, false, null, true);

        assertEquals(8, cols);
        assertEquals(2, rows);
        assertTrue(f7s.isEmpty());
        // salary is the sixth head column, index 5.
        assertEquals(5, out.getFields().get("salary").get("ColumnSeq"));
        assertEquals(7, out.getNext().get(0).getFields().get("startdate").get("ColumnSeq"));

        XSSFWorkbook book = reread(wb);
        assertEquals(Arrays.asList("人员", "dropdown", "人员.部门码表"), sheetNames(book));
        XSSFSheet s = book.getSheetAt(0);
        // Row 0 holds the template name and number joined by " # ", then the caption of the import
        // type new.
        assertEquals(Arrays.asList("人员导入 # IMPT_PERSON_01", "新增"), texts(s, 0));
        assertEquals("人员 # test_person", text(s, 1, 0));
        assertEquals("教育经历 # test_edu", text(s, 1, 6));
        // The instruction's \n is written as \r\n in the cell.
        assertEquals("1. 带*为必填\r\n2. 日期格式为 yyyy/MM/dd", text(s, 2, 0));
        // Row 3 is hidden while the instruction row stays visible.
        assertTrue(s.getRow(3).getZeroHeight());
        assertFalse(s.getRow(2).getZeroHeight());
        // Row 4 carries the field keys, aligned with the titles two rows below.
        assertEquals(Arrays.asList("number", "name", "gender", "enable", "birthday", "salary", "school", "startdate"),
            texts(s, 4));
        // the group merge row of the template's fieldmerge, then the titles ("*" = must input)
        assertEquals("基本信息", text(s, 5, 0));
        assertEquals(Arrays.asList("*编码", "姓名", "性别", "启用", "出生日期", "月薪", "*学校", "入学年份"), texts(s, 6));
        // A6:B6 merges the group over its fields, C6:C7 merges a title outside the group down over
        // both rows, and A2:B2 is a merge in the entity caption row.
        assertTrue(s.getMergedRegions().contains(CellRangeAddress.valueOf("A6:B6")));
        assertTrue(s.getMergedRegions().contains(CellRangeAddress.valueOf("C6:C7")));
        assertTrue(s.getMergedRegions().contains(CellRangeAddress.valueOf("A2:B2")));
        // The must-input field gets its InputDesc from the header format as a cell comment.
        assertEquals("必填，不可重复", s.getRow(6).getCell(0).getCellComment().getString().getString());
        assertEquals(ExcelUtil.calcColumnWidth("*编码", 0), s.getColumnWidth(0));

        List<String> lists = new ArrayList<>();
        for (XSSFDataValidation v : s.getDataValidations()) {
            // Each validation is recorded as its formula and first range, then sorted so the check
            // ignores their order.
            lists.add(v.getValidationConstraint().getFormula1() + " " + v.getRegions().getCellRangeAddress(0).formatAsString());
            assertEquals(DataValidation.ErrorStyle.STOP, v.getErrorStyle());
        }
        lists.sort(null);
        // gender and enable, in columns C and D, each take a two-value list from their column of
        // the dropdown sheet.
        assertEquals(Arrays.asList("dropdown!$C$1:$C$2 C8:C10001", "dropdown!$D$1:$D$2 D8:D10001"), lists);
        // Row 1 of the dropdown sheet holds each list's second value.
        assertEquals("女", text(book.getSheet("dropdown"), 1, 2));
        assertEquals("否", text(book.getSheet("dropdown"), 1, 3));

        // column styles: date mask from the form, year-only entry date as a number, decimal with 2 places
        assertEquals("yyyy/MM/dd", s.getColumnStyle(4).getDataFormatString());
        assertEquals("#,##0.00", s.getColumnStyle(5).getDataFormatString());
        assertEquals("0", s.getColumnStyle(7).getDataFormatString());

        XSSFSheet code = book.getSheet("人员.部门码表");
        assertEquals(Arrays.asList("编码", "名称"), texts(code, 0));
        assertEquals(Arrays.asList("D02", "财务部"), texts(code, 2));
        assertEquals(3, code.getPhysicalNumberOfRows());

        // Every value comes out as text, and enable true is written as 是.
        assertEquals(Arrays.asList("P001", "张三", "男", "是", "1990/01/02", "8000.5", "一中", "2005"), texts(s, 7));
        // fillParent copies the head's cells down to the second entry row
        assertEquals(Arrays.asList("P001", "张三", "男", "是", "1990/01/02", "8000.5", "大学", "2008"), texts(s, 8));
    }

    @Test
    void hidesTheLogoRowsAndLaysOutTheEntryAfterAPreOffset() throws Exception {
        TplFixture.registerEntity();
        SXSSFWorkbook wb = new SXSSFWorkbook();
        SXSSFSheet sheet = wb.createSheet("人员");
        ExportDataWriterFormat out = new ExportDataWriterFormat();

        int end = GenImportTplHeaderWriter.writeHeader(wb, sheet, wb.createSheet("dropdown"), new ExportSheetStyle(wb),
            TplFixture.headerFormat(), 1, TplFixture.template(true), out, false);

        // Start column 1 moves the end to 9 and startdate to column 8.
        assertEquals(9, end);
        assertEquals(8, out.getNext().get(0).getFields().get("startdate").get("ColumnSeq"));
        XSSFSheet s = reread(wb).getSheetAt(0);
        // With hidelogotypelineflag set, rows 0 to 4 are hidden and the title row 5 stays visible.
        for (int row : new int[] {0, 1, 2, 3, 4}) {
            assertTrue(s.getRow(row).getZeroHeight(), "row " + row);
        }
        assertFalse(s.getRow(5).getZeroHeight());
        // Without a merge row the titles sit on row 5, and the offset puts *学校 in column 7.
        assertEquals("*学校", text(s, 5, 7));
    }
}
