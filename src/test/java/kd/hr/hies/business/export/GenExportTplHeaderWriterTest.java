/*
 * Writes export template headers with GenExportTplHeaderWriter into streaming workbooks and reads
 * them back through TplFixture.reread. The checks cover titles, merges, column widths, data
 * formats and cell styles. A system parameter row saved once holds the global Excel header and
 * content styles. A template saved per test may carry its own fieldstyle JSON, which wins for each
 * field it names. The last test runs two ExportHeaderWriterFormat.ready calls on separate threads,
 * one paused mid-sort, and shows that each keeps its own column layout.
 */
package kd.hr.hies.business.export;

import static kd.hr.hies.business.impt.TplFixture.reread;
import static kd.hr.hies.business.impt.TplFixture.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hies.business.impt.TplFixture;
import kd.hr.hies.common.util.ExcelStyleUtil;
import kd.hr.hies.common.util.ExcelUtil;

/** The export template header with the styles the store holds (global and per template). */
class GenExportTplHeaderWriterTest {

    @BeforeAll
    static void store() {
        // registerEntity supplies the test_person metadata and form masks that the writer and
        // headerFormat read.
        TplFixture.registerEntity();
        DynamicObject param = BusinessDataServiceHelper.newDynamicObject("hies_diaesysparam");
        // Global styles: 14pt Arial header on a fill given as RGBA #ffff00ff, which the sheet
        // shows as ARGB FFFFFF00; 10pt content.
        param.set("globalfieldstyle", "{\"globalfieldstyle\":{\"excel\":{"
            + "\"header\":{\"fontSize\":\"14pt\",\"fontFamily\":\"Arial\",\"backgroundColor\":\"#ffff00ff\"},"
            + "\"content\":{\"fontSize\":\"10pt\",\"fontFamily\":\"宋体\"}}}}");
        SaveServiceHelper.save(new DynamicObject[] {param});
    }

    /** A template saved in the store: its field rows, merges and (optionally) its own field styles. */
    static DynamicObject savedTemplate(String number, String fieldStyle) {
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("hies_diaetplconf");
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entity.set("id", TplFixture.ENTITY);
        entity.set("number", TplFixture.ENTITY);
        tpl.set("number", number);
        tpl.set("entity", entity);
        // fieldmerge maps the entity to a JSON string grouping number and name under the caption
        // 基本信息; the writer turns that group into the merged A1:B1.
        tpl.set("fieldmerge", "{\"test_person\":\"{\\\"number,name\\\":\\\"基本信息\\\"}\"}");
        tpl.set("fieldstyle", fieldStyle);
        DynamicObjectCollection rows = tpl.getDynamicObjectCollection("tpltreeentryentity");
        for (String field : new String[] {"number", "name", "salary"}) {
            DynamicObject row = rows.addNew();
            row.set("childentity", TplFixture.ENTITY);
            row.set("fieldnumber", field);
            // number and name are marked imported and salary is not; the style checks below look
            // at imported fields.
            row.set("isimport", !"salary".equals(field));
        }
        SaveServiceHelper.save(new DynamicObject[] {tpl});
        return tpl;
    }

    @Test
    void writesTheExportHeaderWithGlobalStyles() throws Exception {
        DynamicObject tpl = savedTemplate("EXPT_PERSON_01", null);
        SXSSFWorkbook wb = new SXSSFWorkbook();
        // The sheet style is built from the saved template and the global parameter before any
        // header is written.
        ExportSheetStyle styles = ExcelStyleUtil.getExportSheetStyle(tpl, wb);
        ExportDataWriterFormat out = new ExportDataWriterFormat();

        // The return value is the column after the last one written: 6 head columns and 2 entry
        // columns from start 0 give 8.
        int cols = GenExportTplHeaderWriter.writeHeader(wb, wb.createSheet("人员"), styles, TplFixture.headerFormat(),
            0, tpl, out, styles.isExistMergeCol(TplFixture.ENTITY));

        assertEquals(8, cols);
        assertFalse(styles.isTitleRowDefaultStyle());
        // startdate lands at index 7, after the six head columns and school.
        assertEquals(7, out.getNext().get(0).getFields().get("startdate").get("ColumnSeq"));
        XSSFSheet s = reread(wb).getSheetAt(0);
        // merge row above the titles: the group over its fields, the other titles merged down
        assertEquals(Arrays.asList("基本信息", "性别", "启用", "出生日期", "月薪", "学校", "入学年份"), texts(s, 0));
        assertEquals(Arrays.asList("编码", "姓名", "性别", "启用", "出生日期", "月薪", "学校", "入学年份"), texts(s, 1));
        assertTrue(s.getMergedRegions().contains(CellRangeAddress.valueOf("A1:B1")));
        // A title outside any group, such as 入学年份 in column H, is merged down over both header
        // rows.
        assertTrue(s.getMergedRegions().contains(CellRangeAddress.valueOf("H1:H2")));
        // Column width is derived from the title's text through ExcelUtil.calcColumnWidth.
        assertEquals(ExcelUtil.calcColumnWidth("出生日期", 0), s.getColumnWidth(4));
        // the masks of the entity's form; the entry's year-only date is a plain number
        assertEquals("yyyy/MM/dd", s.getColumnStyle(4).getDataFormatString());
        // The form's #,###.## mask on salary appears as #,##0.00 in the sheet.
        assertEquals("#,##0.00", s.getColumnStyle(5).getDataFormatString());
        // Column 7 holds startdate, whose form mask is YYYY; it gets the plain number format 0.
        assertEquals("0", s.getColumnStyle(7).getDataFormatString());
        // imported fields take the global header style through t_hies_diaetplfieldconf
        XSSFCellStyle number = s.getRow(1).getCell(0).getCellStyle();
        assertEquals("Arial", number.getFont().getFontName());
        assertEquals(14, number.getFont().getFontHeightInPoints());
        // Font and fill both come from the global header JSON, with the RGBA value read as ARGB
        // FFFFFF00.
        assertEquals("FFFFFF00", number.getFillForegroundColorColor().getARGBHex());
    }

    @Test
    void theTemplatesOwnFieldStyleWins() throws Exception {
        // A style of its own for number only: a red, bold, 12pt header.
        DynamicObject tpl = savedTemplate("EXPT_PERSON_02",
            "{\"test_person\":{\"number\":{\"header\":{\"color\":\"#ff0000ff\",\"fontWeight\":\"bolder\",\"fontSize\":\"12pt\"}}}}");
        SXSSFWorkbook wb = new SXSSFWorkbook();
        ExportSheetStyle styles = ExcelStyleUtil.getExportSheetStyle(tpl, wb);
        GenExportTplHeaderWriter.writeHeader(wb, wb.createSheet("人员"), styles, TplFixture.headerFormat(), 0, tpl,
            new ExportDataWriterFormat(), true);

        XSSFSheet s = reread(wb).getSheetAt(0);
        XSSFCellStyle number = s.getRow(1).getCell(0).getCellStyle();
        // fontWeight bolder sets bold, and #ff0000ff becomes ARGB FFFF0000.
        assertTrue(number.getFont().getBold());
        assertEquals("FFFF0000", number.getFont().getXSSFColor().getARGBHex());
        assertEquals(12, number.getFont().getFontHeightInPoints());
        // a field without its own style falls back to the global header style
        assertEquals(14, s.getRow(1).getCell(1).getCellStyle().getFont().getFontHeightInPoints());
    }

    @Test
    void anEntryAfterAPreOffsetIsCountedOnce() throws Exception {
        SXSSFWorkbook wb = new SXSSFWorkbook();
        // No template and a default ExportSheetStyle: the columns are laid out from the header
        // format alone, starting at column 1.
        int end = GenExportTplHeaderWriter.writeHeader(wb, wb.createSheet("人员"), new ExportSheetStyle(wb),
            TplFixture.headerFormat(), 1, null, new ExportDataWriterFormat(), false);
        // 1 + 6 head columns + 2 entry columns, the same end the import writer gives
        assertEquals(9, end);
        // 入学年份 is the eighth cell listed in row 0, consistent with an end column of 9.
        assertEquals("入学年份", texts(reread(wb).getSheetAt(0), 0).get(7));
    }

    @Test
    void twoHeadersMadeReadyAtOnceKeepTheirOwnColumns() throws Exception {
        // Two separate formats, each already laid out once by headerFormat().
        ExportHeaderWriterFormat first = TplFixture.headerFormat();
        ExportHeaderWriterFormat second = TplFixture.headerFormat();
        CountDownLatch sorting = new CountDownLatch(1);
        CountDownLatch secondDone = new CountDownLatch(1);
        // the first build pauses while it sorts its head fields; the second is made ready meanwhile
        Set<String> pausingOrder = new LinkedHashSet<String>(Arrays.asList("name", "number")) {
            @Override
            public Iterator<String> iterator() {
                if (sorting.getCount() > 0) {
                    sorting.countDown();
                    try {
                        // The bounded wait keeps the test from hanging if the signal never comes.
                        secondDone.await(300, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                // Later iterations do not pause, because sorting is already at zero.
                return super.iterator();
            }
        };
        Thread t = new Thread(() -> first.ready(pausingOrder));
        t.start();
        // Blocks until the first thread is inside its sort.
        sorting.await();
        // ready(null) keeps the default field order.
        second.ready(null);
        secondDone.countDown();
        t.join();
        // The order passed in puts name before number in the first format only.
        assertEquals(Arrays.asList("name", "number"), first.getFields().subList(0, 2));
        // Both entries start at column 6, after the six head fields, so neither ready call picked
        // up the other's state.
        assertEquals(6, first.getNext().get(0).getStartColNumber());
        assertEquals(6, second.getNext().get(0).getStartColNumber());
    }
}
