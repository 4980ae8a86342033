package kd.hr.hies.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.AbstractFormView;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * V5 and V6: the virtual-entity designer hies_virentitycfg (VirEntityCfgEdit and its processors),
 * acted on as its custom control would, and the operation plug-in VirEntityCfgOp its save and delete
 * run.
 */
class VirEntityCfgEditTest {

    private AbstractFormView view;

    @BeforeEach
    void open() {
        VirFixture.data();
        view = openCfg(null);
    }

    private static AbstractFormView openCfg(Long pkId) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("hies_virentitycfg");
        p.setPkId(pkId);
        p.setStatus(pkId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return FormView.open(p);
    }

    private Map<String, Object> sent() {
        CustomControl control = view.getControl("customcontrolap");
        List<Map<String, Object>> sent = control.getSentData();
        return sent.get(sent.size() - 1);
    }

    private static JSONObject joinEntity(String number, String alias, String type, String longNumber,
            String parentLongNumber, int index) {
        JSONObject e = new JSONObject();
        e.put("entityNumber", number);
        e.put("entityAlias", alias);
        e.put("type", type);
        e.put("longNumber", longNumber);
        e.put("parentLongNumber", parentLongNumber);
        e.put("index", index);
        return e;
    }

    private void event(String name, Object args) {
        view.fireCustomEvent("customcontrolap", name, args instanceof String ? (String) args : JSON.toJSONString(args));
    }

    /** The field nodes the control got with addEntity, flattened, by field alias. */
    private static Map<String, JSONObject> fieldNodes(Map<String, Object> addEntity) {
        Map<String, JSONObject> nodes = new TreeMap<>();
        collect(JSON.parseObject(JSON.toJSONString(addEntity.get("fieldTreeNode"))), nodes);
        return nodes;
    }

    private static void collect(JSONObject node, Map<String, JSONObject> nodes) {
        if (node.getBooleanValue("field")) {
            nodes.put(node.getString("fieldAlias"), node);
        }
        JSONArray children = node.getJSONArray("children");
        for (int i = 0; children != null && i < children.size(); i++) {
            collect(children.getJSONObject(i), nodes);
        }
    }

    private static List<JSONObject> select(Map<String, JSONObject> nodes, String... aliases) {
        List<JSONObject> selected = new ArrayList<>();
        for (String alias : aliases) {
            JSONObject node = nodes.get(alias);
            assertNotNull(node, alias + " in " + nodes.keySet());
            node.put("selected", true);
            selected.add(node);
        }
        return selected;
    }

    private static DynamicObject[] rows(String entity, long cfgId, String order) {
        return new HRBaseServiceHelper(entity).query("id", new QFilter[] {new QFilter("virentitycfg", "=", cfgId)}, order);
    }

    /** Builds person + dept in the designer, relates and renames, then saves through getAllData. */
    private long buildAndSave() {
        assertEquals("init", sent().get("method"));
        event("dragEntity", joinEntity("hrpi_testperson", "hrpi_testperson", "main", "0", null, 0));
        Map<String, JSONObject> personFields = fieldNodes(sent());
        event("dragEntity", joinEntity("hrpi_testdept", "hrpi_testdept", "sub", "0!1", "0", 1));
        Map<String, Object> added = sent();
        assertEquals("addEntity", added.get("method"));
        JSONObject deptNode = JSON.parseObject(JSON.toJSONString(added.get("entityNode")));
        JSONObject relation = deptNode.getJSONObject("entityRelation");
        assertEquals("hrpi_testperson", relation.getString("entityAlias"));
        assertEquals("none", relation.getString("joinType"));
        Map<String, JSONObject> deptFields = fieldNodes(added);

        // relate: the relation dialog returns the join type and its condition
        event("clickRelevance", relation.toJSONString());
        AbstractFormView relDialog = view.getChildView("hbp_setentityrelation");
        assertEquals("hrpi_testperson", relDialog.getFormShowParameter().getCustomParam("mainEntityAlias"));
        relation.put("joinType", "left");
        JSONObject condition = new JSONObject();
        condition.put("leftProp", "dept.id");
        condition.put("compareType", "=");
        condition.put("rightProp", "hrpi_testdept.id");
        condition.put("rightPropType", "field");
        condition.put("logicType", "and");
        relation.put("conditions", Arrays.asList(condition));
        relDialog.returnDataToParent(relation.toJSONString());
        relDialog.close();
        assertEquals("setEntityRelation", sent().get("method"));
        deptNode.put("entityRelation", relation);

        // rename a field through the field-name dialog
        JSONObject rename = new JSONObject();
        rename.put("fieldAlias", "name");
        event("modifyFieldName", rename);
        AbstractFormView nameDialog = view.getChildView("hbp_modifyfieldname");
        Map<String, String> newName = new HashMap<>();
        newName.put("zh_CN", "人员姓名");
        rename.put("name", newName);
        nameDialog.returnDataToParent(rename.toJSONString());
        nameDialog.close();
        assertEquals("modifyFieldName", sent().get("method"));
        personFields.get("name").put("name", newName);

        List<JSONObject> fields = select(personFields, "number", "name", "dept.id");
        fields.addAll(select(deptFields, "hrpi_testdept.number", "hrpi_testdept.name"));
        JSONObject all = new JSONObject();
        all.put("entityNodes", Arrays.asList(joinEntity("hrpi_testperson", "hrpi_testperson", "main", "0", null, 0), deptNode));
        all.put("queryFields", fields);
        all.put("operate", "save");
        event("getAllData", all);
        long cfgId = view.getModel().getDataEntity().getLong("id");
        assertTrue(cfgId != 0, view.getTipNotifications().toString());
        return cfgId;
    }

    @Test
    void designerSavesEntitiesFieldsAndRelationThroughTheOperation() {
        long cfgId = buildAndSave();
        // the toolbar's save only asks the control for its data (the save runs from getAllData)
        assertEquals("hrPersonVirEntity", view.getModel().getValue("number"));

        DynamicObject[] joins = BusinessDataServiceHelper.load("hies_virobjjoinentity", "entityalias,longnumber,type,entityname",
                new QFilter[] {new QFilter("virentitycfg", "=", cfgId)});
        assertEquals(2, joins.length);
        Map<String, String> types = new HashMap<>();
        for (DynamicObject join : joins) {
            types.put(join.getString("entityalias"), join.getString("type") + "@" + join.getString("longnumber"));
        }
        assertEquals("sub@0!1", types.get("hrpi_testdept"));

        // codes: "hr_" + the alias without the entity prefix; the second "hr_number" gets suffix 1
        DynamicObject[] fields = BusinessDataServiceHelper.load("hies_virobjqueryfield", "fieldalias,fieldnumber,fieldname,status,controltype",
                new QFilter[] {new QFilter("virentitycfg", "=", cfgId)});
        Map<String, String> codes = new TreeMap<>();
        Map<String, String> names = new HashMap<>();
        for (DynamicObject field : fields) {
            codes.put(field.getString("fieldalias"), field.getString("fieldnumber"));
            names.put(field.getString("fieldalias"), field.getString("fieldname"));
            assertEquals("C", field.getString("status"));
        }
        Map<String, String> expected = new TreeMap<>();
        expected.put("number", "hr_number");
        expected.put("name", "hr_name");
        expected.put("dept.id", "hr_dept_id");
        expected.put("hrpi_testdept.number", "hr_number1");
        expected.put("hrpi_testdept.name", "hr_name1");
        expected.put("hrpi_testdept.id", "hr_id");
        assertEquals(expected, codes);
        assertEquals("人员姓名", names.get("name"));

        DynamicObject[] relations = BusinessDataServiceHelper.load("hies_virobjentityrel",
                "entityid,joinentityid,jointype,joinconditions.leftprop,joinconditions.rightprop",
                new QFilter[] {new QFilter("virentitycfg", "=", cfgId)});
        assertEquals(1, relations.length);
        DynamicObject relation = relations[0];
        assertEquals("left", relation.getString("jointype"));
        assertEquals("hrpi_testperson", relation.getDynamicObject("entityid").getString("entityalias"));
        assertEquals("hrpi_testdept", relation.getDynamicObject("joinentityid").getString("entityalias"));
        DynamicObject cond = relation.getDynamicObjectCollection("joinconditions").get(0);
        assertEquals("dept.id", cond.getString("leftprop"));
        assertEquals("hrpi_testdept.id", cond.getString("rightprop"));
    }

    @Test
    void storedConfigRefusesToDropAnEntityWhoseFieldATemplateUses() {
        long cfgId = buildAndSave();
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("hies_diaetplconf");
        tpl.set("number", "tpl1");
        tpl.set("name", "模板1");
        tpl.getDynamicObjectCollection("tpltreeentryentity").addNew().set("fieldnumber", "hr_name1");
        VirFixture.save(tpl);

        view = openCfg(cfgId);
        JSONObject deptInfo = new JSONObject();
        deptInfo.put("entityInfo", joinEntity("hrpi_testdept", "hrpi_testdept", "sub", "0!1", "0", 1));
        event("delEntity", deptInfo);
        assertEquals(Arrays.asList("虚实体配置下有字段被导入导出模板引用，不可删除，请取消引用关系后操作重试。"), view.getTipNotifications());

        // the main entity: confirm, then the whole configuration is cleared in the designer
        JSONObject mainInfo = new JSONObject();
        mainInfo.put("entityInfo", joinEntity("hrpi_testperson", "hrpi_testperson", "main", "0", null, 0));
        new HRBaseServiceHelper("hies_diaetplconf").deleteByFilter(new QFilter[] {new QFilter("number", "=", "tpl1")});
        event("delEntity", mainInfo);
        view.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        assertEquals("confirmDelete", sent().get("method"));
        assertEquals("[]", view.getPageCache().get("joinEntities"));
    }

    @Test
    void deleteRemovesTheJoinEntitiesFieldsAndRelations() {
        long cfgId = buildAndSave();
        view = openCfg(cfgId);
        assertTrue(view.invokeOperation("delete").isSuccess());
        assertEquals(0, rows("hies_virobjjoinentity", cfgId, null).length);
        assertEquals(0, rows("hies_virobjqueryfield", cfgId, null).length);
        assertEquals(0, rows("hies_virobjentityrel", cfgId, null).length);
    }

    @Test
    void resaveKeepsCodesOfKeptFieldsAndDropsRemovedOnes() {
        long cfgId = buildAndSave();
        view = openCfg(cfgId);
        JSONArray joins = JSON.parseArray(view.getPageCache().get("joinEntities"));
        List<JSONObject> fields = new ArrayList<>();
        for (Object f : JSON.parseArray(view.getPageCache().get("allFieldTreeNodes"))) {
            JSONObject node = (JSONObject) f;
            if (Arrays.asList("number", "hrpi_testdept.name").contains(node.getString("fieldAlias"))) {
                node.put("selected", true);
                fields.add(node);
            }
        }
        JSONArray relations = JSON.parseArray(view.getPageCache().get("entityRelations"));
        for (Object j : joins) {
            JSONObject join = (JSONObject) j;
            if ("sub".equals(join.getString("type"))) {
                join.put("entityRelation", relations.get(0));
            }
        }
        JSONObject all = new JSONObject();
        all.put("entityNodes", joins);
        all.put("queryFields", fields);
        all.put("operate", "save");
        event("getAllData", all);

        DynamicObject[] kept = BusinessDataServiceHelper.load("hies_virobjqueryfield", "fieldalias,fieldnumber",
                new QFilter[] {new QFilter("virentitycfg", "=", cfgId)});
        Map<String, String> codes = new TreeMap<>();
        for (DynamicObject field : kept) {
            codes.put(field.getString("fieldalias"), field.getString("fieldnumber"));
        }
        Map<String, String> expected = new TreeMap<>();
        expected.put("number", "hr_number");
        expected.put("hrpi_testdept.name", "hr_name1");
        expected.put("hrpi_testdept.id", "hr_id");
        assertEquals(expected, codes);
        assertFalse(view.getErrorNotifications().iterator().hasNext(), view.getErrorNotifications().toString());
    }
}
