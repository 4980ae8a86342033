/*
 * Shared fixture for the header writer tests, built in three parts. It registers the test_person
 * entity type, with six head fields, the test_edu entry and its form masks. It builds an unsaved
 * template on a hies_diaetplconf type made here, and the two-level header format the writers lay
 * out. registerEntity must run before headerFormat, because field() looks each property up in the
 * registered type. The last four methods write a streaming workbook to bytes and reopen it as an
 * XSSFWorkbook, and read cell text back from the sheets.
 */
package kd.hr.hies.business.impt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;

/**
 * What the importing/exporting application holds before it calls the header writers: the metadata of
 * one entity (head fields and one entry, with the field masks of its form), a template of it, and
 * the header tree it builds from the template's fields.
 */
public final class TplFixture {

    /**
     * Key of the main entity, also used inside the tests' merge and style JSON.
     */
    public static final String ENTITY = "test_person";
    /**
     * Key of the entry, shown in the header as 教育经历 # test_edu.
     */
    public static final String ENTRY = "test_edu";

    private TplFixture() {
    }

    /** Puts the entity and its form (date and number masks) on the stand-in. */
    public static MainEntityType registerEntity() {
        MainEntityType type = new MainEntityType(ENTITY);
        type.setDisplayName(new LocaleString("人员"));
        type.registerSimpleProperty(prop(new TextProp(), "number"));
        type.registerSimpleProperty(prop(new TextProp(), "name"));
        ComboProp gender = prop(new ComboProp(), "gender");
        // Combo values 1 and 2 with captions 男 and 女; the dropdown sheet lists 女 second.
        gender.setComboItems(new ArrayList<>(Arrays.asList(new ValueMapItem("1", new LocaleString("男")),
            new ValueMapItem("2", new LocaleString("女")))));
        type.registerSimpleProperty(gender);
        type.registerSimpleProperty(prop(new BooleanProp(), "enable"));
        type.registerSimpleProperty(prop(new DateProp(), "birthday"));
        type.registerSimpleProperty(prop(new DecimalProp(), "salary"));
        EntryType edu = new EntryType(ENTRY);
        edu.registerSimpleProperty(prop(new TextProp(), "school"));
        edu.registerSimpleProperty(prop(new DateProp(), "startdate"));
        // The entry is attached as a collection property with its own type, holding school and
        // startdate.
        type.registerCollectionProperty(new EntryProp(ENTRY, edu));
        // Registered in the metadata cache so that field() and the writers can find it by ENTITY.
        EntityMetadataCache.register(type);

        FormMetadata form = new FormMetadata();
        form.setKey(ENTITY);
        form.setEntityId(ENTITY);
        List<ControlAp<?>> items = new ArrayList<>();
        // These masks become column data formats: yyyy/MM/dd stays as it is and #,###.## appears
        // as #,##0.00.
        items.add(fieldAp("birthday", "yyyy/MM/dd"));
        items.add(fieldAp("salary", "#,###.##"));
        EntryFieldAp startdate = new EntryFieldAp();
        startdate.setKey("startdate");
        // An EntryFieldAp because startdate belongs to the entry; its year-only mask ends up as
        // number format 0.
        startdate.setMask("YYYY");
        items.add(startdate);
        form.setItems(items);
        MetadataDao.register(form);
        return type;
    }

    /** A template of the entity (hies_diaetplconf fields the writers read). */
    public static DynamicObject template(boolean hideLogoRows) {
        // A type made here with only the properties registered below, which is all the writers
        // read.
        MainEntityType t = new MainEntityType("hies_diaetplconf");
        for (String key : new String[] {"number", "name", "source", "instruction"}) {
            t.registerSimpleProperty(prop(new TextProp(), key));
        }
        // A combo, so that the writer can show the caption 新增 for the value new.
        ComboProp importtype = prop(new ComboProp(), "importtype");
        importtype.setComboItems(new ArrayList<>(Arrays.asList(new ValueMapItem("new", new LocaleString("新增")),
            new ValueMapItem("override", new LocaleString("覆盖")))));
        t.registerSimpleProperty(importtype);
        t.registerSimpleProperty(prop(new BooleanProp(), "hidelogotypelineflag"));
        EntityType entityObject = new EntityType("bos_entityobject");
        entityObject.registerSimpleProperty(prop(new TextProp(), "id"));
        entityObject.registerSimpleProperty(prop(new TextProp(), "number"));
        // entity is a base-data reference to bos_entityobject; the writers reach the entity number
        // through it.
        BasedataProp entity = new BasedataProp();
        entity.setName("entity");
        entity.setBaseEntityId("bos_entityobject");
        entity.setComplexType(entityObject);
        t.registerComplexProperty(entity);

        DynamicObject ref = new DynamicObject(entityObject);
        ref.set("id", ENTITY);
        ref.set("number", ENTITY);
        DynamicObject tpl = new DynamicObject(t);
        tpl.set("number", "IMPT_PERSON_01");
        tpl.set("name", "人员导入");
        tpl.set("source", "custom");
        // The \n is written as \r\n in the sheet.
        tpl.set("instruction", "1. 带*为必填\n2. 日期格式为 yyyy/MM/dd");
        tpl.set("importtype", "new");
        // true hides rows 0 to 4 of the import sheet.
        tpl.set("hidelogotypelineflag", hideLogoRows);
        tpl.set("entity", ref);
        return tpl;
    }

    /** The header tree: head fields, then the entry's fields, laid out by ready(). */
    public static ExportHeaderWriterFormat headerFormat() {
        // Both formats pass 0 as the third argument; ready() then places the entry after the
        // head's six columns.
        ExportHeaderWriterFormat head = new ExportHeaderWriterFormat(ENTITY, "人员", 0);
        head.setBelongEntityName(ENTITY);
        head.setMainEntity(true);
        // Only number and the entry's school are must-input, and their titles get a leading *.
        field(head, "number", "编码", "text", true).put("InputDesc", "必填，不可重复");
        field(head, "name", "姓名", "text", false);
        field(head, "gender", "性别", "dropdownList", false).put("DropdownValues", Arrays.asList("男", "女"));
        // The boolean field uses the dropdown captions 是 and 否, and true is written as 是.
        field(head, "enable", "启用", "boolean", false).put("DropdownValues", Arrays.asList("是", "否"));
        field(head, "birthday", "出生日期", "date", false);
        Map<String, Object> decimalFormat = new HashMap<>();
        // A precision of 2 gives the salary column two decimal places.
        decimalFormat.put("precision", 2);
        field(head, "salary", "月薪", "decimal", false).put("DecimalFormat", decimalFormat);

        ExportHeaderWriterFormat edu = new ExportHeaderWriterFormat(ENTRY, "教育经历", 0);
        edu.setBelongEntityName(ENTITY);
        edu.setEntryentity(true);
        // the entry has no template-code row: its header starts one row lower than the head's
        edu.setRowStartIndex(1);
        field(edu, "school", "学校", "text", true);
        field(edu, "startdate", "入学年份", "date", false);
        head.getNext().add(edu);
        // ready(null) lays out the columns in the order the fields were added, head first, then
        // the entry from column 6.
        return head.ready(null);
    }

    /**
     * Adds the key to the format's field order and property map, then returns the map so callers
     * can add keys such as InputDesc or DropdownValues.
     */
    private static Map<String, Object> field(ExportHeaderWriterFormat format, String key, String caption,
            String inputType, boolean mustInput) {
        Map<String, Object> property = new HashMap<>();
        property.put("DisplayName", caption);
        property.put("InputType", inputType);
        property.put("MustInput", mustInput);
        // Entry keys are looked up on ENTITY too; a missing property would fail at getClass, so
        // registerEntity must run first.
        property.put("PropType", EntityMetadataCache.getDataEntityType(ENTITY).findProperty(key).getClass().getSimpleName());
        property.put("Prop", EntityMetadataCache.getDataEntityType(ENTITY).findProperty(key));
        format.getFields().add(key);
        format.getProperties().put(key, property);
        return property;
    }

    private static FieldAp fieldAp(String key, String mask) {
        FieldAp ap = new FieldAp();
        ap.setKey(key);
        ap.setMask(mask);
        return ap;
    }

    /**
     * Sets the name and an equal display name, then returns the same property with its own type
     * for chaining.
     */
    private static <T extends DynamicSimpleProperty> T prop(T p, String name) {
        p.setName(name);
        p.setDisplayName(new LocaleString(name));
        return p;
    }

    /**
     * Writing and then closing the streaming workbook flushes its rows; reopening the bytes gives
     * a readable workbook, and wb is closed afterwards.
     */
    public static XSSFWorkbook reread(SXSSFWorkbook wb) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        wb.write(bytes);
        wb.close();
        return new XSSFWorkbook(new ByteArrayInputStream(bytes.toByteArray()));
    }

    public static List<String> sheetNames(XSSFWorkbook book) {
        List<String> names = new ArrayList<>();
        book.forEach(sh -> names.add(sh.getSheetName()));
        return names;
    }

    public static String text(XSSFSheet s, int row, int col) {
        // DataFormatter returns the cell as its displayed text, applying the cell's format.
        return new DataFormatter().formatCellValue(s.getRow(row).getCell(col));
    }

    public static List<String> texts(XSSFSheet s, int row) {
        List<String> texts = new ArrayList<>();
        // Numeric cells are listed as String.valueOf of their double, other cells as formatted
        // text; only cells that exist in the row are listed.
        s.getRow(row).forEach(c -> texts.add(c.getCellType() == CellType.NUMERIC
            ? String.valueOf(c.getNumericCellValue()) : new DataFormatter().formatCellValue(c)));
        return texts;
    }
}
