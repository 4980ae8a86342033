/*
 * Describes a person entity with an education entry as header formats and has
 * GenImportTplHeaderWriter write its import-template header into a streaming workbook, using
 * styles built from a template record. The workbook is then reopened and the first rows of every
 * sheet are printed. Order matters here. registerPersonEntity must run before field(), because
 * field() looks up each property in EntityMetadataCache. The entry format must be added to
 * header.getNext() before header.ready(null) is called. Styles come from ExcelStyleUtil using the
 * template and a field-merge JSON, and both the styles and the template are passed on to
 * writeHeader.
 */
package kd.hr.hies.example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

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
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.hr.hies.business.export.ExportDataWriterFormat;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;
import kd.hr.hies.business.export.ExportSheetStyle;
import kd.hr.hies.business.impt.GenImportTplHeaderWriter;
import kd.hr.hies.common.util.ExcelStyleUtil;

/**
 * Writes the import template workbook of one entity (a person with an education entry) with the
 * project's GenImportTplHeaderWriter, the way an importing application calls it, then prints the
 * workbook's sheets and their first rows. Usage: ImportTemplateExample [output.xlsx]
 */
public class ImportTemplateExample {

    public static void main(String[] args) throws Exception {
        // With an argument, the path is used as given and FileOutputStream overwrites any existing
        // file; without one, a new temp file named person-import-*.xlsx is created.
        File file = args.length > 0 ? new File(args[0]) : File.createTempFile("person-import-", ".xlsx");

        // The host's part: the entity's metadata and form on the stand-in, one template of it.
        registerPersonEntity();
        // template() builds its own entity type, so it does not depend on the registration above;
        // field() below does.
        DynamicObject template = template();
        ExportHeaderWriterFormat header = new ExportHeaderWriterFormat("demo_person", "人员", 0);
        header.setBelongEntityName("demo_person");
        header.setMainEntity(true);
        // field() returns the property map it stored, so extra keys such as InputDesc can be added
        // to that one field after the call.
        field(header, "number", "工号", "text", true).put("InputDesc", "必填，不可重复");
        field(header, "name", "姓名", "text", true);
        // gender is the only field typed dropdownList and the only one given DropdownValues; the
        // two values match the two combo items registered for gender.
        field(header, "gender", "性别", "dropdownList", false).put("DropdownValues", Arrays.asList("男", "女"));
        field(header, "birthday", "出生日期", "date", false);
        // The education entry gets its own format, flagged as an entry entity owned by
        // demo_person, with row start index 1, while the main format keeps what its constructor
        // set.
        ExportHeaderWriterFormat edu = new ExportHeaderWriterFormat("demo_edu", "教育经历", 0);
        edu.setBelongEntityName("demo_person");
        edu.setEntryentity(true);
        edu.setRowStartIndex(1);
        field(edu, "school", "学校", "text", false);
        // Adding the entry format to the main format's next list makes it a child of the main
        // format; ready() is called only after this.
        header.getNext().add(edu);
        header.ready(null);

        // The project's part: styles from the template, then the header rows.
        try (SXSSFWorkbook wb = new SXSSFWorkbook(); OutputStream out = new FileOutputStream(file)) {
            // The merge argument is JSON keyed by entity number whose value is itself a JSON
            // string mapping the comma-separated field list number,name to a group caption, the
            // same comma-separated form that MergeColBO splits.
            ExportSheetStyle styles = ExcelStyleUtil.getPreViewExportSheetStyle(template, wb, null,
                "{\"demo_person\":\"{\\\"number,name\\\":\\\"基本信息\\\"}\"}");
            SXSSFSheet sheet = wb.createSheet("人员");
            SXSSFSheet drop = wb.createSheet("下拉选项");
            // The main sheet takes the header; the second sheet is handed over for dropdown
            // options. The last argument is the styles' answer on whether demo_person has merged
            // columns.
            GenImportTplHeaderWriter.writeHeader(wb, sheet, drop, styles, header, 0, template,
                new ExportDataWriterFormat(), styles.isExistMergeCol("demo_person"));
            wb.write(out);
        }

        System.out.println("Wrote " + file);
        // DataFormatter gives each cell's text as it is displayed, whatever the cell type.
        DataFormatter fmt = new DataFormatter();
        try (Workbook book = WorkbookFactory.create(file)) {
            for (Sheet s : book) {
                System.out.println("== sheet " + s.getSheetName());
                // Prints at most seven rows, 0 through 6, of each sheet, fewer if the sheet's last
                // row number is lower.
                for (int r = 0; r <= Math.min(s.getLastRowNum(), 6); r++) {
                    // getRow gives null for a row that was never created; such a row prints as an
                    // empty list.
                    Row row = s.getRow(r);
                    List<String> cells = new ArrayList<>();
                    if (row != null) {
                        for (Cell c : row) {
                            // Cell text written with \r\n line breaks is joined with " / " so each
                            // row prints on one line.
                            cells.add(fmt.formatCellValue(c).replace("\r\n", " / "));
                        }
                    }
                    // Rows hidden by zero height are marked so they can be told apart from visible
                    // header rows.
                    System.out.println("row " + r + (row != null && row.getZeroHeight() ? " (hidden)" : "") + ": " + cells);
                }
            }
        }
    }

    /**
     * Registers demo_person in EntityMetadataCache with four simple properties and the demo_edu
     * entry, then registers form metadata in which only birthday has a field appearance, carrying
     * the mask yyyy/MM/dd.
     */
    private static void registerPersonEntity() {
        MainEntityType person = new MainEntityType("demo_person");
        person.setDisplayName(new LocaleString("人员"));
        person.registerSimpleProperty(prop(new TextProp(), "number"));
        person.registerSimpleProperty(prop(new TextProp(), "name"));
        ComboProp gender = prop(new ComboProp(), "gender");
        gender.setComboItems(new ArrayList<>(Arrays.asList(new ValueMapItem("1", new LocaleString("男")),
            new ValueMapItem("2", new LocaleString("女")))));
        person.registerSimpleProperty(gender);
        person.registerSimpleProperty(prop(new DateProp(), "birthday"));
        EntryType edu = new EntryType("demo_edu");
        edu.registerSimpleProperty(prop(new TextProp(), "school"));
        // The entry is registered as a collection property under demo_edu, the same key the entry
        // format uses.
        person.registerCollectionProperty(new EntryProp("demo_edu", edu));
        EntityMetadataCache.register(person);

        FormMetadata form = new FormMetadata();
        form.setKey("demo_person");
        form.setEntityId("demo_person");
        FieldAp birthday = new FieldAp();
        birthday.setKey("birthday");
        birthday.setMask("yyyy/MM/dd");
        form.getItems().add(birthday);
        MetadataDao.register(form);
    }

    /**
     * Builds a hies_diaetplconf record that sets number, name, instruction, importtype and an
     * entity reference whose id and number are both demo_person; source and hidelogotypelineflag
     * are registered but left unset.
     */
    private static DynamicObject template() {
        MainEntityType type = new MainEntityType("hies_diaetplconf");
        for (String key : new String[] {"number", "name", "source", "instruction"}) {
            type.registerSimpleProperty(prop(new TextProp(), key));
        }
        ComboProp importtype = prop(new ComboProp(), "importtype");
        importtype.setComboItems(new ArrayList<>(Arrays.asList(new ValueMapItem("new", new LocaleString("新增")))));
        type.registerSimpleProperty(importtype);
        type.registerSimpleProperty(prop(new BooleanProp(), "hidelogotypelineflag"));
        EntityType entityObject = new EntityType("bos_entityobject");
        entityObject.registerSimpleProperty(prop(new TextProp(), "id"));
        entityObject.registerSimpleProperty(prop(new TextProp(), "number"));
        // entity is a base-data reference whose complex type is the bos_entityobject type built
        // above, so its value is a whole DynamicObject.
        BasedataProp entity = new BasedataProp();
        entity.setName("entity");
        entity.setComplexType(entityObject);
        type.registerComplexProperty(entity);

        DynamicObject ref = new DynamicObject(entityObject);
        ref.set("id", "demo_person");
        ref.set("number", "demo_person");
        DynamicObject tpl = new DynamicObject(type);
        tpl.set("number", "DEMO_PERSON_IMPT");
        tpl.set("name", "人员导入模板");
        // The instruction holds a newline, giving two text lines.
        tpl.set("instruction", "带*的列必填\n日期写成 yyyy/MM/dd");
        tpl.set("importtype", "new");
        tpl.set("entity", ref);
        return tpl;
    }

    /**
     * Appends key to the format's field list and stores its property map under the same key. Prop
     * is always looked up on demo_person, including for the education field school.
     */
    private static Map<String, Object> field(ExportHeaderWriterFormat format, String key, String caption,
            String inputType, boolean mustInput) {
        Map<String, Object> property = new HashMap<>();
        property.put("DisplayName", caption);
        property.put("InputType", inputType);
        property.put("MustInput", mustInput);
        property.put("Prop", EntityMetadataCache.getDataEntityType("demo_person").findProperty(key));
        format.getFields().add(key);
        format.getProperties().put(key, property);
        return property;
    }

    /**
     * Returns the same instance it names, keeping the subtype, so ComboProp methods can still be
     * called and registration can be done inline.
     */
    private static <T extends DynamicSimpleProperty> T prop(T p, String name) {
        p.setName(name);
        return p;
    }
}
