/*
 * Plays the part of the designer's custom control on hies_virentitycfg. It fires the control's
 * events, reads the control's latest sent message, and answers the relation and field-name dialogs
 * the designer opens. The entityNodes and selectedFields lists mirror what the control would hold.
 * saveAll hands them back through getAllData so the save operation writes join entities, query
 * fields and relations, which the tests then load from the store. The order is init, then the main
 * entity drag, sub-entity drags with relations, a rename and field selection, and only then the
 * save.
 */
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
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.AbstractFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.labelandreport.ModifyFieldNameBo;

/**
 * The virtual-entity designer hies_virentitycfg (VirEntityCfgEdit and its processors),
 * acted on as its custom control would, and the operation plug-in VirEntityCfgOp its save and delete
 * run.
 */
class VirEntityCfgEditTest {

    /**
     * Reassigned when a stored configuration is reopened, so event and sent act on whichever
     * designer was opened last.
     */
    private AbstractFormView view;
    /** What the test, as the designer control, sends back with getAllData. */
    private final List<JSONObject> entityNodes = new ArrayList<>();
    /**
     * The field nodes marked selected, sent back as queryFields when saving.
     */
    private final List<JSONObject> selectedFields = new ArrayList<>();

    @BeforeEach
    void open() {
        VirFixture.data();
        // Each test starts from a reset store holding the fixture's clouds, apps and entities,
        // with a new configuration in ADDNEW status.
        view = openCfg(null);
    }

    /**
     * A null id opens a blank designer in ADDNEW status; any other id opens that stored
     * configuration in EDIT status.
     */
    private static AbstractFormView openCfg(Long pkId) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("hies_virentitycfg");
        p.setPkId(pkId);
        p.setStatus(pkId == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return FormView.open(p);
    }

    /**
     * Only the most recent message sent to the control is returned; this fails if nothing has been
     * sent yet.
     */
    private Map<String, Object> sent() {
        CustomControl control = view.getControl("customcontrolap");
        List<Map<String, Object>> sent = control.getSentData();
        return sent.get(sent.size() - 1);
    }

    /**
     * longNumber is the node's path in the join tree, for example 0 for the main entity and 0!1
     * for its first sub, and parentLongNumber is the parent's path (null for the main entity).
     */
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
        // Strings go through unchanged, so JSON text from toJSONString is not encoded a second
        // time; any other object is serialized with fastjson.
        view.fireCustomEvent("customcontrolap", name, args instanceof String ? (String) args : JSON.toJSONString(args));
    }

    /** The field nodes the control got with addEntity, flattened, by field alias. */
    private static Map<String, JSONObject> fieldNodes(Map<String, Object> addEntity) {
        Map<String, JSONObject> nodes = new TreeMap<>();
        // Round-trips the tree through JSON so every node is a JSONObject, whatever type the
        // control was sent.
        collect(JSON.parseObject(JSON.toJSONString(addEntity.get("fieldTreeNode"))), nodes);
        return nodes;
    }

    private static void collect(JSONObject node, Map<String, JSONObject> nodes) {
        // Nodes without a true field flag, such as entity group nodes, are not collected, but
        // their children are still walked.
        if (node.getBooleanValue("field")) {
            nodes.put(node.getString("fieldAlias"), node);
        }
        JSONArray children = node.getJSONArray("children");
        for (int i = 0; children != null && i < children.size(); i++) {
            collect(children.getJSONObject(i), nodes);
        }
    }

    /**
     * Marks the named nodes selected in place and fails with the known aliases listed if an alias
     * is missing.
     */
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

    /** Drags a sub entity in and relates it to its parent through the relation dialog. */
    private Map<String, JSONObject> dragAndRelate(String number, String alias, String longNumber, String parent,
            int index, String leftProp, String rightProp) {
        // A newly dragged sub entity arrives with joinType none. The relation dialog it opens is
        // told the main entity alias, and its answer is a left join with one equality condition,
        // which the designer forwards to the control as setEntityRelation. The sub entity's own
        // field nodes are returned.
        event("dragEntity", joinEntity(number, alias, "sub", longNumber, parent, index));
        Map<String, Object> added = sent();
        assertEquals("addEntity", added.get("method"));
        JSONObject node = JSON.parseObject(JSON.toJSONString(added.get("entityNode")));
        JSONObject relation = node.getJSONObject("entityRelation");
        assertEquals("none", relation.getString("joinType"));
        event("clickRelevance", relation.toJSONString());
        AbstractFormView relDialog = view.getChildView("hbp_setentityrelation");
        assertEquals("hrpi_testperson", relDialog.getFormShowParameter().getCustomParam("mainEntityAlias"));
        relation.put("joinType", "left");
        JSONObject condition = new JSONObject();
        condition.put("leftProp", leftProp);
        condition.put("compareType", "=");
        condition.put("rightProp", rightProp);
        condition.put("rightPropType", "field");
        condition.put("logicType", "and");
        relation.put("conditions", Arrays.asList(condition));
        relDialog.returnDataToParent(relation.toJSONString());
        relDialog.close();
        assertEquals("setEntityRelation", sent().get("method"));
        // The local copy must carry the new relation, or the node saved through getAllData would
        // still have joinType none.
        node.put("entityRelation", relation);
        entityNodes.add(node);
        return fieldNodes(added);
    }

    private long saveAll() {
        // the toolbar's save only asks the control for all its data; the save runs on its answer
        assertFalse(view.itemClick("tbmain", "save"));
        // The request to the control names the save operation, and that operation is echoed back
        // in the getAllData payload below.
        assertEquals("save", sent().get("operate"));
        JSONObject all = new JSONObject();
        all.put("entityNodes", entityNodes);
        all.put("queryFields", selectedFields);
        all.put("operate", "save");
        event("getAllData", all);
        // A non-zero id shows the save ran; on failure the tips are printed as the assertion
        // message.
        long cfgId = view.getModel().getDataEntity().getLong("id");
        assertTrue(cfgId != 0, view.getTipNotifications().toString());
        return cfgId;
    }

    /** Builds person + dept in the designer, relates them, renames a field, then saves through getAllData. */
    private long buildAndSave() {
        assertEquals("init", sent().get("method"));
        // the entities of the HR clouds' apps are offered to drag
        assertEquals(Arrays.asList("hrpi_share", "hrpi_testdept", "hrpi_testperson"),
                new ArrayList<>(new TreeSet<>((List<?>) sent().get("entities"))));
        JSONObject main = joinEntity("hrpi_testperson", "hrpi_testperson", "main", "0", null, 0);
        event("dragEntity", main);
        entityNodes.add(main);
        Map<String, JSONObject> personFields = fieldNodes(sent());
        // The department goes under path 0 as 0!1 at index 1, joined on the person's dept.id.
        Map<String, JSONObject> deptFields = dragAndRelate("hrpi_testdept", "hrpi_testdept", "0!1", "0", 1,
                "dept.id", "hrpi_testdept.id");

        // rename a field through the field-name dialog
        JSONObject rename = new JSONObject();
        rename.put("fieldAlias", "name");
        event("modifyFieldName", rename);
        AbstractFormView nameDialog = view.getChildView("hbp_modifyfieldname");
        ModifyFieldNameBo newName = new ModifyFieldNameBo();
        newName.setFieldAlias("name");
        newName.setName(new LocaleString("人员姓名"));
        nameDialog.returnDataToParent(newName);
        nameDialog.close();
        assertEquals("modifyFieldName", sent().get("method"));
        // The rename is mirrored locally so the saved field carries the new name.
        personFields.get("name").put("name", newName.getName());

        // Three person fields and two department fields, five in all, which matches the five
        // query-field rows checked later.
        selectedFields.addAll(select(personFields, "number", "name", "dept.id"));
        selectedFields.addAll(select(deptFields, "hrpi_testdept.number", "hrpi_testdept.name"));
        return saveAll();
    }

    @Test
    void designerSavesEntitiesFieldsAndRelationThroughTheOperation() {
        long cfgId = buildAndSave();
        // The number is never set here, yet the saved configuration carries hrPersonVirEntity.
        assertEquals("hrPersonVirEntity", view.getModel().getValue("number"));

        DynamicObject[] joins = BusinessDataServiceHelper.load("hies_virobjjoinentity", "entityalias,longnumber,type,entityname",
                new QFilter[] {new QFilter("virentitycfg", "=", cfgId)});
        assertEquals(2, joins.length);
        Map<String, String> types = new HashMap<>();
        for (DynamicObject join : joins) {
            types.put(join.getString("entityalias"), join.getString("type") + "@" + join.getString("longnumber"));
        }
        // Stored as type@longnumber, so the department keeps its sub type and its path 0!1.
        assertEquals("sub@0!1", types.get("hrpi_testdept"));

        // the selected fields, the renamed one under its new name
        DynamicObject[] fields = BusinessDataServiceHelper.load("hies_virobjqueryfield", "fieldname",
                new QFilter[] {new QFilter("virentitycfg", "=", cfgId), new QFilter("fieldalias", "=", "name")});
        assertEquals("人员姓名", fields[0].getString("fieldname"));
        assertEquals(5, rows("hies_virobjqueryfield", cfgId, null).length);

        DynamicObject[] relations = BusinessDataServiceHelper.load("hies_virobjentityrel",
                "entityid,joinentityid,jointype,joinconditions.leftprop,joinconditions.rightprop",
                new QFilter[] {new QFilter("virentitycfg", "=", cfgId)});
        // One relation row, from the main person entity to the department, with the condition as
        // set in the dialog.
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
    void storedConfigLocksPresetRelationsAndRefusesToDropAnEntityATemplateUses() {
        buildAndSave();
        // a third entity below hrpi_testdept; a template uses one of its fields
        Map<String, JSONObject> below = dragAndRelate("hrpi_testperson", "hrpi_testpersonδ1", "0!1!1", "0!1", 2,
                "hrpi_testdept.number", "hrpi_testpersonδ1.number");
        selectedFields.addAll(select(below, "hrpi_testpersonδ1.name"));
        long cfgId = saveAll();
        DynamicObject used = BusinessDataServiceHelper.load("hies_virobjqueryfield", "fieldnumber", new QFilter[] {
            new QFilter("virentitycfg", "=", cfgId), new QFilter("fieldalias", "=", "hrpi_testpersonδ1.name")})[0];
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("hies_diaetplconf");
        tpl.set("number", "tpl1");
        tpl.set("name", "模板1");
        // The template's only tree row points at the stored field number of
        // hrpi_testpersonδ1.name, so that field becomes used by a template.
        tpl.getDynamicObjectCollection("tpltreeentryentity").addNew().set("fieldnumber", used.getString("fieldnumber"));
        VirFixture.save(tpl);

        // fields preset by the system on both sides of a relation: the relation opens read-only
        for (String alias : Arrays.asList("hrpi_testdept.number", "hrpi_testpersonδ1.name")) {
            DynamicObject field = BusinessDataServiceHelper.load("hies_virobjqueryfield", "issyspreset", new QFilter[] {
                new QFilter("virentitycfg", "=", cfgId), new QFilter("fieldalias", "=", alias)})[0];
            field.set("issyspreset", true);
            VirFixture.save(field);
        }

        // Reopening in EDIT status sends the stored entity nodes to the control; the loop picks
        // out the relation of the repeated entity.
        view = openCfg(cfgId);
        JSONObject repeated = null;
        for (Object node : JSON.parseArray(JSON.toJSONString(sent().get("entityNodes")))) {
            if ("hrpi_testpersonδ1".equals(((JSONObject) node).getString("entityAlias"))) {
                repeated = ((JSONObject) node).getJSONObject("entityRelation");
            }
        }
        event("clickRelevance", repeated.toJSONString());
        // With those fields preset, the relation dialog opens with pageStatus view.
        assertEquals("view", view.getChildView("hbp_setentityrelation").getFormShowParameter().getCustomParam("pageStatus"));

        JSONObject deptInfo = new JSONObject();
        deptInfo.put("entityInfo", joinEntity("hrpi_testdept", "hrpi_testdept", "sub", "0!1", "0", 1));
        // The department has hrpi_testpersonδ1 below it, whose field tpl1 uses, so the delete is
        // refused with a single tip, and the page cache still lists all three join entities.
        event("delEntity", deptInfo);
        assertEquals(Arrays.asList("虚实体配置下有字段被导入导出模板引用，不可删除，请取消引用关系后操作重试。"), view.getTipNotifications());
        assertEquals(3, JSON.parseArray(view.getPageCache().get("joinEntities")).size());

        // once no template uses it, the main entity goes after the confirmation, clearing the design
        new HRBaseServiceHelper("hies_diaetplconf").deleteByFilter(new QFilter[] {new QFilter("number", "=", "tpl1")});
        JSONObject mainInfo = new JSONObject();
        mainInfo.put("entityInfo", joinEntity("hrpi_testperson", "hrpi_testperson", "main", "0", null, 0));
        // With tpl1 gone, deleting the main entity first asks for confirmation; only the Yes
        // answer sends confirmDelete and leaves the joinEntities cache as an empty JSON array.
        event("delEntity", mainInfo);
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("confirmDelete", sent().get("method"));
        assertEquals("[]", view.getPageCache().get("joinEntities"));
    }
}
