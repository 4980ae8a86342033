/*
 * Covers three small forms, each opened directly by its form id. The first is the template list,
 * whose data provider fills the description, queryentity and importtype columns from stored
 * templates. The second is the hint form, whose text comes from a configured prompt with image
 * paths made absolute. The third is the field picker hies_entityobjectfields, opened over a
 * three-field tree with one field preselected, whose OK returns the ticked ids and names.
 */
package kd.hr.hies.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.AbstractFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hrmp.hrcs.servicehelper.HRCSService;

/** F9 (template list, hint) and F10 (entity field picker tv_fields), each opened by its form id. */
class TemplateSmallFormsTest {

    /**
     * The template is always bound to hrpi_testperson; a null applyScope stores allocationpolicy 0
     * and any other scope stores 1.
     */
    private static void saveTemplate(String number, String tmpltype, String applyScope) {
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("hies_diaetplconf");
        tpl.set("number", number);
        tpl.set("name", number);
        tpl.set("tmpltype", tmpltype);
        tpl.set("importtype", "new");
        tpl.set("allocationpolicy", applyScope == null ? "0" : "1");
        tpl.set("applyscope", applyScope);
        tpl.set("entity", "hrpi_testperson");
        SaveServiceHelper.save(new DynamicObject[] {tpl});
    }

    @Test
    void templateListColumnsFilledByTheDataProvider() {
        // F9EXPT has no scope, while F9IMPT is scoped to the role and org tab pages, in that
        // order.
        saveTemplate("F9EXPT", "EXPT", null);
        saveTemplate("F9IMPT", "IMPT", ",roletabpageap,orgtabpageap,");
        ListView list = (ListView) FormView.open("hies_diaetplconf_list", null);
        DynamicObjectCollection rows = list.getDataProvider().getData(0, 100);
        // The list may hold rows from other data, so only numbers starting with F9 are checked;
        // the count below pins them to exactly two.
        for (DynamicObject row : rows) {
            if (row.getString("number").startsWith("F9")) {
                // The description is derived from the scope: no scope gives the global label, and
                // the two tab pages give two labels joined by a comma in scope order.
                assertEquals(row.getString("number").equals("F9EXPT") ? "全局" : "角色,组织", row.getString("description"));
                assertEquals("hrpi_testperson", ((DynamicObject) row.get("queryentity")).getPkValue());
                // Both templates were saved with importtype new, yet the export row shows an empty
                // import type.
                assertEquals(row.getString("number").equals("F9EXPT") ? "" : "new", row.getString("importtype"));
            }
        }
        assertEquals(2, rows.stream().filter(r -> r.getString("number").startsWith("F9")).count());
    }

    @Test
    void hintTextComesFromTheConfiguredPromptWithFullImageUrls() {
        // One image path is absolute and one is relative, so both forms of path are covered.
        HRCSService.putPromptContent("hies_templatehint", "hintap",
            Collections.singletonList("看图 <img src=\"/img/b.png\"> <img src=\"help/x.png\">"));
        AbstractFormView view = FormView.open("hies_templatehint", null);
        Hint hint = view.getControl("hintap");
        // Both paths end up under the same base: /img/b.png loses its leading slash and help/x.png
        // is prefixed as it stands.
        assertEquals("看图 <img src=\"http://localhost:8080/ierp/img/b.png\"> <img src=\"http://localhost:8080/ierp/help/x.png\">",
            hint.getConent());
    }

    /**
     * Builds a root node with id root and three leaf fields, passes the tree as a JSON string, and
     * preselects the field name through selectfieldvalue.
     */
    private static AbstractFormView openFieldPicker(String selectedNames) {
        TreeNode root = new TreeNode("", "root", "字段");
        root.addChild(new TreeNode("root", "number", "工号"));
        root.addChild(new TreeNode("root", "name", "姓名"));
        root.addChild(new TreeNode("root", "dept", "部门"));
        Map<String, Object> params = new HashMap<>();
        params.put("treenodes", SerializationUtils.toJsonString(root));
        params.put("selectfieldvalue", "name");
        params.put("selectfieldname", selectedNames);
        params.put("rootNodeId", "root");
        return FormView.open("hies_entityobjectfields", params);
    }

    @Test
    void fieldPickerReturnsTheTickedFieldsValuesAndNames() {
        AbstractFormView view = openFieldPicker("姓名");
        // Only name starts ticked, matching selectfieldvalue.
        assertEquals(Collections.singletonList("name"), view.getTreeView("tv_fields").getTreeState().getCheckedNodeIds());

        // The root is ticked as well, yet it is absent from the returned ids below, so only field
        // leaves are returned.
        view.getTreeView("tv_fields").treeNodeCheck("", "root", true);
        view.getTreeView("tv_fields").treeNodeCheck("root", "dept", true);
        view.click("btnok");

        Map<?, ?> back = (Map<?, ?>) view.getReturnData();
        // Ids come back joined by a comma and names by a full-width semicolon, both in tree order.
        assertEquals("name,dept", back.get("currNodeIds"));
        assertEquals("姓名；部门", back.get("currNodeNames"));
        assertTrue(view.isClosed());
    }

    @Test
    void fieldPickerWithNothingTickedReturnsAnEmptyMap() {
        AbstractFormView view = openFieldPicker("");
        // Ticking and then unticking name clears the one preselected field, so nothing is ticked
        // when OK is pressed.
        view.getTreeView("tv_fields").treeNodeCheck("root", "name", true);
        view.getTreeView("tv_fields").treeNodeCheck("root", "name", false);
        view.click("btnok");
        // With nothing ticked the return data is an empty map rather than null.
        assertEquals(0, ((Map<?, ?>) view.getReturnData()).size());
    }
}
