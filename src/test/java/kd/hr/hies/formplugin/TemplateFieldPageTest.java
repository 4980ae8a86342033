package kd.hr.hies.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.FieldFeatures;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.hr.hies.common.dto.CustomTabPage;
import kd.hr.hies.common.dto.EntityFieldContext;
import kd.hr.hies.common.util.TemplateEntityFieldUtil;
import kd.hr.hies.common.util.TemplateFormCommonUtil;

/**
 * The field page hies_tplfieldconf_new in its tab of the template bill hies_diaetplconf, on the test entity
 * hrpi_testperson (head: number, name, dept, gender, enable, birthday; entry workentry: company, startdate).
 * The test plays the template bill's own plug-ins (not in this project): it builds the bill's field rows and
 * opens the tab page with the project's utilities, as the bill does when an entity is chosen.
 */
class TemplateFieldPageTest {

    static final String ENTITY = "hrpi_testperson";

    AbstractFormView bill;
    AbstractFormView page;

    /** The designer metadata of the test entity: every field importable and exportable. */
    static void registerDesignMetadata() {
        registerDesignMetadata(ENTITY, "number", "name", "dept", "olddept", "gender", "enable", "birthday", "age", "company", "startdate");
    }

    /** The designer metadata of an entity with these fields importable and exportable. */
    static void registerDesignMetadata(String entity, String... keys) {
        EntityMetadata em = new EntityMetadata();
        em.setId(entity);
        em.setKey(entity);
        List<EntityItem<?>> items = new ArrayList<>();
        for (String key : keys) {
            TextField f = new TextField();
            f.setKey(key);
            f.setFeatures(new FieldFeatures(true, true));
            items.add(f);
        }
        em.setItems(items);
        MetadataDao.register(em);
        FormMetadata fm = new FormMetadata();
        fm.setId(entity);
        fm.setKey(entity);
        fm.setEntityId(entity);
        fm.setItems(new ArrayList<>());
        MetadataDao.register(fm);
    }

    @BeforeEach
    void openImportTemplate() {
        openPage("IMPT");
    }

    void openPage(String tmpltype) {
        registerDesignMetadata();
        openPage(ENTITY, tmpltype);
    }

    /** Opens the field page of a new template on this entity (its designer metadata registered). */
    void openPage(String entityNumber, String tmpltype) {
        boolean isImport = "IMPT".equals(tmpltype);
        AbstractFormView home = FormView.open("hies_testparent", null);
        FormShowParameter billParam = new FormShowParameter();
        billParam.setFormId("hies_diaetplconf");
        home.showForm(billParam);
        bill = home.getChildView("hies_diaetplconf");
        DynamicObject entity = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_entityobject"));
        entity.set("id", entityNumber);
        entity.set("number", entityNumber);
        entity.set("name", new LocaleString("测试人员"));
        bill.getModel().setValue("entity", entity);
        bill.getModel().setValue("queryentity", entity);
        bill.getModel().setValue("tmpltype", tmpltype);
        bill.getModel().setValue("importtype", "new");
        EntityFieldContext ctx = new EntityFieldContext(bill, entityNumber, "tpltreeentryentity", isImport, true, false, false, "");
        TemplateEntityFieldUtil.newInstance().addTreeEntryRow(ctx);
        for (DynamicObject r : bill.getModel().getEntryEntity("tpltreeentryentity")) {
            r.set("ischecked", true); // a template that holds every field
        }
        TemplateFormCommonUtil.addTabPage(bill, new CustomTabPage(entityNumber, "测试人员"), entityNumber, entityNumber, isImport, false,
            true, true, false, false, "", null, OperationStatus.ADDNEW, false);
        page = bill.getChildView("hies_tplfieldconf_new");
    }

    static List<String> numbers(DynamicObjectCollection rows) {
        List<String> list = new ArrayList<>();
        for (DynamicObject row : rows) {
            list.add(row.getString("fieldnumber"));
        }
        return list;
    }

    int row(String fieldNumber) {
        return numbers(page.getModel().getEntryEntity("treeentryentity")).indexOf(fieldNumber);
    }

    DynamicObject billRow(String fieldNumber) {
        for (DynamicObject r : bill.getModel().getEntryEntity("tpltreeentryentity")) {
            if (fieldNumber.equals(r.getString("fieldnumber"))) {
                return r;
            }
        }
        return null;
    }

    /** Ticking fields and an entry adds their rows and marks the bill's rows; unticking removes them. */
    @Test
    void tickAndUntickTreeNodes() {
        TreeView tree = page.getTreeView("treeviewap");
        tree.treeNodeCheck("hrpi_testperson", "gender", false);
        assertEquals(-1, row("gender"));
        assertFalse(billRow("gender").getBoolean("ischecked"));
        tree.treeNodeCheck("hrpi_testperson", "gender", true);
        assertTrue(row("gender") > 0);
        assertTrue(billRow("gender").getBoolean("isimport"));
        tree.treeNodeCheck("1010", "workentry", false);
        assertEquals(-1, row("company"));
        tree.treeNodeCheck("1010", "workentry", true);
        assertTrue(row("company") > 0);
    }

    static List<String> childIds(TreeNode node) {
        List<String> ids = new ArrayList<>();
        for (TreeNode child : node.getChildren()) {
            ids.add(child.getId());
        }
        return ids;
    }

    /**
     * F1 on a query entity (hrpi_fullemp joined with hrpi_testdept): the tree shows the main and the joined entity
     * with their fields offered by the query's metadata; a search finds a joined entity's field.
     */
    @Test
    void queryEntityTreeShowsMainAndJoinedEntity() {
        registerDesignMetadata("hrpi_fullemp", "number", "name", "gender");
        registerDesignMetadata("hrpi_testdept", "number", "name");
        registerDesignMetadata("hrpi_fullempquery", "number", "name", "gender");
        openPage("hrpi_fullempquery", "IMPT");
        TreeView tree = page.getTreeView("treeviewap");
        assertEquals(Arrays.asList("hrpi_fullemp", "hrpi_testdept"), childIds(tree.findNode("1010")));
        assertEquals(Arrays.asList("number", "name", "gender"), childIds(tree.findNode("hrpi_fullemp")));
        assertEquals(Arrays.asList("number", "name"), childIds(tree.findNode("hrpi_testdept")));
        page.search("searchap", "名称");
        assertEquals(Arrays.asList("hrpi_fullemp", "hrpi_testdept"), childIds(tree.findNode("1010")));
        assertEquals(Arrays.asList("name"), childIds(tree.findNode("hrpi_testdept")));
    }

    /** A new custom field row after the selected row, then move up, move down and delete. */
    @Test
    void newMoveAndDeleteCustomField() {
        int at = row("dept");
        page.selectRow("treeentryentity", at);
        assertTrue(page.itemClick("fieldcoftoolbar", "new"));
        DynamicObjectCollection rows = page.getModel().getEntryEntity("treeentryentity");
        DynamicObject cus = rows.get(at + 1);
        assertTrue(cus.getBoolean("iscusfield"));
        assertEquals(rows.get(at).get("pid"), cus.get("pid"));
        assertEquals(1, bill.getModel().getEntryEntity("tpltreeentryentity").stream().filter(r -> r.getBoolean("iscusfield")).count());

        page.itemClick("fieldcoftoolbar", "moveentryup");
        assertEquals(at, rows.indexOf(cus));
        assertEquals(at + 1, cus.getInt("seq"));
        page.itemClick("fieldcoftoolbar", "moveentrydown");
        assertEquals(at + 1, rows.indexOf(cus));

        page.itemClick("fieldcoftoolbar", "delete");
        assertEquals(-1, page.getModel().getEntryEntity("treeentryentity").indexOf(cus));
        assertEquals(0, bill.getModel().getEntryEntity("tpltreeentryentity").stream().filter(r -> r.getBoolean("iscusfield")).count());
    }

    /** Quick move picks a target in hies_quickmove and the row moves below it. */
    @Test
    void quickMoveBelowTheChosenField() {
        page.selectRow("treeentryentity", row("birthday"));
        page.itemClick("fieldcoftoolbar", "quickmove");
        AbstractFormView move = page.getChildView("hies_quickmove");
        move.click("choosefield");
        AbstractFormView picker = move.getChildView("hies_subentityfieldf7");
        Map<String, Object> picked = new HashMap<>();
        picked.put("currNodeId", "hrpi_testperson.name_" + (row("name") + 1));
        picked.put("currNodeName", "姓名");
        picker.returnDataToParent(picked);
        picker.close();
        move.getModel().setValue("position", "below");
        move.click("btnok");
        assertEquals(row("name") + 1, row("birthday"));
    }

    /** The base-data fields chosen for the code-table sheet come back to the row. */
    @Test
    void sheetBaseDataFields() {
        int dept = row("dept");
        page.getModel().setValue("issheet", "1", dept);
        page.clickCell("sheetbdfieldnames", dept);
        AbstractFormView sheet = page.getChildView("hies_bdsheetfieldconf");
        assertEquals("hrpi_testdept", sheet.getChildView("hies_basedatafield").getFormShowParameter().getCustomParam("baseDataKey"));
        sheet.click("btnok");
        assertEquals(1, sheet.getTipNotifications().size());
        sheet.getPageCache().put("hrpi_testdept", "{\"selectfieldvalue\":\"number,name\",\"selectfieldname\":\"编码,名称\"}");
        sheet.click("btnok");
        assertEquals("number,name", page.getModel().getValue("sheetbdfields", dept));
        assertEquals("编码,名称", page.getModel().getValue("sheetbdfieldnames", dept));
    }

    /** The edited display names come back as entitydescription and displayname on the row and the bill. */
    @Test
    void displayName() {
        int name = row("name");
        page.clickCell("displayname", name);
        AbstractFormView names = page.getChildView("hies_displayfield");
        names.getModel().setValue("displayname", new LocaleString("zh_CN", "姓名(必填)"), 0);
        names.click("btnok");
        assertEquals("姓名(必填)", page.getModel().getValue("displayname", name));
        assertTrue(billRow("name").getString("entitydescription").contains("姓名(必填)"));
    }

    /** The export properties chosen in hies_popcombo come back into exptattr on the row and the bill. */
    @Test
    void exportAttributes() {
        openPage("EXPT");
        int dept = row("dept");
        page.clickCell("exptattr", dept);
        AbstractFormView pop = page.getChildView("hies_popcombo");
        DynamicObjectCollection items = pop.getModel().getEntryEntity("entryentity");
        assertEquals("number", items.get(1).getString("value"));
        pop.selectRow("entryentity", 1);
        pop.click("btnok");
        assertEquals("number", page.getModel().getValue("exptattrtemp", dept));
        assertEquals("编码", page.getModel().getValue("exptattr", dept));
        assertEquals("number", billRow("dept").getString("exptattr"));
    }

    /** Sets a fixed default in hies_fielddefaultval for the field's row and confirms it. */
    void fixedDefault(String field, Object value) {
        page.clickCell("defvalname", row(field));
        AbstractFormView dialog = page.getChildView("hies_fielddefaultval");
        dialog.getModel().setValue(field, value);
        dialog.click("btnok");
    }

    /** Fixed defaults for a text, combo, boolean, date and integer field reach the row and the bill. */
    @Test
    void fixedDefaultValues() {
        fixedDefault("name", "张三");
        assertEquals("张三", page.getModel().getValue("defvalname", row("name")));
        assertEquals("张三", billRow("name").getString("defvalprop"));
        fixedDefault("gender", "2");
        assertEquals("女", page.getModel().getValue("defvalname", row("gender")));
        assertEquals("2", billRow("gender").getString("defvalprop"));
        fixedDefault("enable", "1");
        assertEquals("是", page.getModel().getValue("defvalname", row("enable")));
        assertEquals("1", billRow("enable").getString("defvalprop"));
        fixedDefault("birthday", new java.util.Date(86400000L));
        assertEquals("86400000", billRow("birthday").getString("defvalprop"));
        fixedDefault("age", 30);
        assertEquals("30", String.valueOf(page.getModel().getValue("defvalname", row("age"))));
        assertEquals("30", billRow("age").getString("defvalprop"));
    }

    /** Adds a cusfieldentryentity row and picks the field (outside the template) for it. */
    void defaultForFieldOutsideTemplate(String field) {
        page.getTreeView("treeviewap").treeNodeCheck(ENTITY, field, false);
        page.itemClick("insertcusfieldbar", "cusnewentry");
        pickCusField(field);
    }

    /** Picks the field of the first cusfieldentryentity row in hies_subentityfieldf7. */
    void pickCusField(String field) {
        page.clickCell("deffieldname", 0);
        AbstractFormView picker = page.getChildView("hies_subentityfieldf7");
        picker.returnDataToParent(java.util.Collections.singletonMap("currNodeId", ENTITY + "." + field));
        picker.close();
    }

    /** Adds a cusfieldentryentity row for the field and sets its fixed default in hies_fielddefaultval. */
    void cusFieldDefault(String field, Object value) {
        defaultForFieldOutsideTemplate(field);
        page.clickCell("deffieldvalname", 0);
        AbstractFormView dialog = page.getChildView("hies_fielddefaultval");
        dialog.getModel().setValue(field, value);
        dialog.click("btnok");
    }

    /** Unticking an entity that holds a field with a kept default unticks its other fields without asking. */
    @Test
    void untickingAnEntityWithAKeptDefaultAsksNothing() {
        defaultForFieldOutsideTemplate("gender");
        page.getTreeView("treeviewap").treeNodeCheck("1010", ENTITY, false);
        assertEquals(-1, row("birthday"));
        assertThrows(IllegalStateException.class, () -> page.answerConfirm(kd.bos.form.MessageBoxResult.Yes));
    }

    /** A default for a field outside the template reaches the bill's defvalprop; clearing it clears it. */
    @Test
    void defaultOfFieldOutsideTheTemplate() {
        cusFieldDefault("gender", "1");
        assertEquals("男", page.getModel().getValue("deffieldvalname", 0));
        assertEquals("1", billRow("gender").getString("defvalprop"));
        page.getModel().setValue("deffieldvalname", "", 0);
        assertEquals("", billRow("gender").getString("defvalprop").trim());
    }

    /** Clearing the field of a cusfieldentryentity row clears the default that field had on the bill. */
    @Test
    void clearingTheFieldClearsItsDefaultOnTheBill() {
        cusFieldDefault("gender", "2");
        page.getModel().setValue("deffieldname", "", 0);
        assertEquals("", page.getModel().getValue("deffieldnumber", 0));
        assertEquals("", billRow("gender").getString("defvalprop").trim());
    }

    /** Picking another field for a cusfieldentryentity row clears the default the old field had on the bill. */
    @Test
    void pickingAnotherFieldClearsTheOldFieldsDefaultOnTheBill() {
        cusFieldDefault("gender", "2");
        pickCusField("age");
        assertEquals("age", page.getModel().getValue("deffieldnumber", 0));
        assertEquals("", billRow("gender").getString("defvalprop").trim());
    }

    /** Sets a default by formula for a field outside the template: the tree node double-clicked in hies_functiontemplate_new. */
    AbstractFormView formulaDefault(String field, String node) {
        defaultForFieldOutsideTemplate(field);
        page.clickCell("deffieldvalname", 0);
        AbstractFormView dialog = page.getChildView("hies_fielddefaultval");
        dialog.getModel().setValue("radiogroupfield", "2");
        AbstractFormView func = dialog.getChildView("hies_functiontemplate_new");
        TreeView fields = func.getTreeView("treeviewap");
        fields.treeNodeDoubleClick("0", node);
        kd.bos.ext.form.control.CustomControl expr = func.getControl("expressioncontrol");
        func.fireCustomEvent("expressioncontrol", "returnExpressionText", ((String) expr.getData().get("displayExpression")).trim());
        dialog.click("btnok");
        return func;
    }

    /** A default by formula, built in hies_functiontemplate_new from the field tree, is stored as "$dynamicFlag_" + expression. */
    @Test
    void defaultByFormula() {
        formulaDefault("name", "number");
        assertEquals("[工号]", page.getModel().getValue("deffieldvalname", 0));
        assertEquals("$dynamicFlag_$number$", billRow("name").getString("defvalprop"));
    }

    /**
     * A base-data field takes by formula another field of its base data, offered by its id type; the base
     * data's own fields after its base-data field org stay on the base data's entity.
     */
    @Test
    void baseDataDefaultByFormula() {
        AbstractFormView func = formulaDefault("dept", "olddept.id");
        assertEquals("原部门(long)", func.getTreeView("treeviewap").findNode("olddept.id").getText());
        Map<?, ?> entities = com.alibaba.fastjson.JSON.parseObject(func.getPageCache().get("baseDataNumMap"));
        assertEquals("bos_org", entities.get("olddept.org.id"));
        assertEquals("hrpi_testdept", entities.get("olddept.name"));
        assertEquals("[原部门]", page.getModel().getValue("deffieldvalname", 0));
        assertEquals("$dynamicFlag_$olddept.id$", billRow("dept").getString("defvalprop"));
    }

    /** The bill's field tree restored with download conditions on shows their column on the field page. */
    @Test
    void restoredFieldTreeShowsDownloadConditions() {
        bill.getModel().setValue("enabledowncond", "1");
        LinkedHashMap<String, String> allEntity = new LinkedHashMap<>();
        allEntity.put(ENTITY + ":" + ENTITY, "测试人员");
        TemplateEntityFieldUtil.buildAndRestoreFieldTree(bill, bill.getModel(), allEntity, OperationStatus.EDIT);
        AbstractFormView restored = bill.getChildView("hies_tplfieldconf_new");
        assertTrue(restored != page && restored.isVisible("isdownloadcond"));
        assertTrue(billRow("gender").getBoolean("ischecked"));
    }

    /** Ticking the root node 1010 after unticking a field brings the field back. */
    @Test
    void tickingTheRootTicksEveryField() {
        TreeView tree = page.getTreeView("treeviewap");
        tree.treeNodeCheck("hrpi_testperson", "gender", false);
        tree.treeNodeCheck("", "1010", true);
        assertTrue(row("gender") > 0);
    }
}
