/*
 * Tests how VirEntityCfgOp handles the save and delete operations. It uses the store that
 * DB.reset() clears, and it passes join entities, query fields and relations as JSON strings in
 * the operation's option. After each beginOperationTransaction call it counts or loads the rows of
 * hies_virobjjoinentity, hies_virobjqueryfield and hies_virobjentityrel whose virentitycfg is the
 * config id. field() adds every field it builds to the shared fields list, and that list is what
 * the queryFields option serializes, so the second save is set up by removing one entry from the
 * list.
 */
package kd.hr.hies.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * VirEntityCfgOp as the save and delete operations of hies_virentitycfg run it (the designer
 * puts the join entities, query fields and relations in the operation's option).
 */
class VirEntityCfgOpTest {

    /**
     * Holds the query-field JSON objects in the order field() added them, and each save submits
     * exactly this list. JUnit 5 makes a new instance for each test by default, so the list starts
     * empty in each test.
     */
    private final List<JSONObject> fields = new ArrayList<>();

    @BeforeEach
    void data() {
        // Resets the DB before seeding, so that every test starts from the same two entity
        // objects.
        DB.reset();
        for (String number : Arrays.asList("hrpi_testperson", "hrpi_testdept")) {
            DynamicObject e = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            e.set("id", number);
            e.set("number", number);
            // The name is the number followed by "名", so the hrpi_testdept join row is expected to
            // read back an entityname of "hrpi_testdept名".
            e.set("name", number + "名");
            SaveServiceHelper.save(new DynamicObject[] {e});
        }
    }

    /**
     * Builds one joinEntities entry whose alias equals the entity number, so relations and fields
     * can refer to the entity by its number.
     */
    private static JSONObject join(String number, String type, String longNumber, int index) {
        JSONObject e = new JSONObject();
        e.put("entityNumber", number);
        e.put("entityAlias", number);
        e.put("type", type);
        e.put("longNumber", longNumber);
        e.put("index", index);
        return e;
    }

    /**
     * Builds a query field whose fieldPath equals its alias and whose fieldName is a zh_CN
     * multilingual object. A null code leaves fieldNumber for the operation to assign. The field
     * is also appended to fields, so calling this method is enough to submit it.
     */
    private JSONObject field(String entity, String alias, String name, String code) {
        JSONObject f = new JSONObject();
        f.put("entityNumber", entity);
        f.put("fieldAlias", alias);
        f.put("fieldPath", alias);
        f.put("fieldName", JSON.parseObject("{\"zh_CN\":\"" + name + "\"}"));
        f.put("valueType", "string");
        f.put("fieldNumber", code);
        fields.add(f);
        return f;
    }

    /**
     * Maps each query-field row's fieldalias to its fieldnumber. The TreeMap sorts the entries so
     * failure messages are stable; Map equality itself ignores order.
     */
    private static Map<String, String> codes(long cfgId) {
        Map<String, String> codes = new TreeMap<>();
        for (DynamicObject f : BusinessDataServiceHelper.load("hies_virobjqueryfield", "fieldalias,fieldnumber",
                new QFilter[] {new QFilter("virentitycfg", "=", cfgId)})) {
            codes.put(f.getString("fieldalias"), f.getString("fieldnumber"));
        }
        return codes;
    }

    private static int count(String entity, long cfgId) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[] {new QFilter("virentitycfg", "=", cfgId)}).length;
    }

    @Test
    void saveWritesJoinEntitiesCodedFieldsAndRelationsAndDeleteRemovesThem() {
        // The main entity gets the plain aliases "number" and "name", and hrpi_testdept gets the
        // same two names with its entity prefix, so both codes collide and the suffix rule has to
        // apply.
        field("hrpi_testperson", "number", "工号", null);
        field("hrpi_testperson", "name", "姓名", null);
        field("hrpi_testdept", "hrpi_testdept.name", "部门名称", null);
        field("hrpi_testdept", "hrpi_testdept.number", "部门编码", null);
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("hies_virentitycfg");
        cfg.set("number", "cfg1");
        VirEntityCfgOp op = new VirEntityCfgOp();
        // The main entity gets longNumber "0" at index 0, and hrpi_testdept gets "0!1" at index 1.
        op.getOption().setVariableValue("joinEntities", JSON.toJSONString(Arrays.asList(
            join("hrpi_testperson", "main", "0", 0), join("hrpi_testdept", "sub", "0!1", 1))));
        op.getOption().setVariableValue("queryFields", JSON.toJSONString(fields));
        // Defines one left join from hrpi_testperson to hrpi_testdept with two conditions: a field
        // comparison, dept.id = hrpi_testdept.id, and a value comparison, number = 'A1'.
        op.getOption().setVariableValue("entityRelations", "[{\"entityAlias\":\"hrpi_testperson\",\"joinEntityAlias\":"
            + "\"hrpi_testdept\",\"joinType\":\"left\",\"conditions\":[{\"leftProp\":\"dept.id\",\"compareType\":\"=\","
            + "\"rightProp\":\"hrpi_testdept.id\",\"rightPropType\":\"field\"},{\"leftProp\":\"number\","
            + "\"compareType\":\"=\",\"rightPropType\":\"value\",\"rightPropVal\":\"'A1'\"}]}]");
        // The plugin runs on the unsaved config, and the config itself is saved afterwards. Its id
        // is read only after the save, and the child rows are then looked up by that id.
        op.beginOperationTransaction(new BeginOperationTransactionArgs("save", new DynamicObject[] {cfg}));
        SaveServiceHelper.save(new DynamicObject[] {cfg});
        long cfgId = cfg.getLong("id");

        // The type filter "sub" keeps only the hrpi_testdept join row, so joins[0] is that row.
        DynamicObject[] joins = BusinessDataServiceHelper.load("hies_virobjjoinentity", "entityalias,type,longnumber,entityname",
            new QFilter[] {new QFilter("virentitycfg", "=", cfgId), new QFilter("type", "=", "sub")});
        assertEquals("0!1", joins[0].getString("longnumber"));
        assertEquals("hrpi_testdept名", joins[0].getString("entityname"));

        // a code is "hr_" + the alias without its entity; a taken code gets the next suffix
        Map<String, String> expected = new TreeMap<>();
        expected.put("number", "hr_number");
        expected.put("name", "hr_name");
        // "hrpi_testdept.name" loses its prefix and becomes "name". Since hr_name is already taken
        // by the main entity's field, the next suffix gives hr_name1; "hrpi_testdept.number"
        // becomes hr_number1 the same way.
        expected.put("hrpi_testdept.name", "hr_name1");
        expected.put("hrpi_testdept.number", "hr_number1");
        assertEquals(expected, codes(cfgId));

        DynamicObject relation = BusinessDataServiceHelper.load("hies_virobjentityrel",
            "entityid,joinentityid,jointype,joinconditions.seq,joinconditions.rightproptype,joinconditions.rightpropval",
            new QFilter[] {new QFilter("virentitycfg", "=", cfgId)})[0];
        // joinentityid references the join row, and reading entityalias through it shows that the
        // joined side is hrpi_testdept.
        assertEquals("hrpi_testdept", relation.getDynamicObject("joinentityid").getString("entityalias"));
        // Index 1 is the second condition, the value comparison, and its stored value keeps the
        // quotes: 'A1'.
        assertEquals("'A1'", relation.getDynamicObjectCollection("joinconditions").get(1).getString("rightpropval"));

        // saved again from the store without "name" (the submitted fields carry no ids, so they are
        // matched by alias): kept fields keep their rows and codes, "name" goes
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(cfgId, EntityMetadataCache.getDataEntityType("hies_virentitycfg"));
        // Index 1 in insertion order is "name" (number, name, hrpi_testdept.name,
        // hrpi_testdept.number).
        fields.remove(1);
        VirEntityCfgOp again = new VirEntityCfgOp();
        // Reuses the joinEntities JSON string from the first operation's option unchanged.
        again.getOption().setVariableValue("joinEntities", op.getOption().getVariableValue("joinEntities"));
        again.getOption().setVariableValue("queryFields", JSON.toJSONString(fields));
        // This second save sets no entityRelations option and does not call
        // SaveServiceHelper.save.
        again.beginOperationTransaction(new BeginOperationTransactionArgs("save", new DynamicObject[] {stored}));
        expected.remove("name");
        // The codes are read right after the plugin call, so the plugin's call alone updates the
        // stored query-field rows.
        assertEquals(expected, codes(cfgId));
        // Without an entityRelations option, the relation row from the first save no longer
        // exists.
        assertEquals(0, count("hies_virobjentityrel", cfgId));

        VirEntityCfgOp delete = new VirEntityCfgOp();
        // The delete runs on a freshly loaded config and sets no option variables.
        delete.beginOperationTransaction(new BeginOperationTransactionArgs("delete",
            new DynamicObject[] {BusinessDataServiceHelper.loadSingle(cfgId, EntityMetadataCache.getDataEntityType("hies_virentitycfg"))}));
        // A sum of zero means that none of the three child tables has a row left for this config.
        assertEquals(0, count("hies_virobjjoinentity", cfgId) + count("hies_virobjqueryfield", cfgId)
            + count("hies_virobjentityrel", cfgId));
    }
}
