/*
 * Collects the string keys of the entity configuration pages: control and button keys, and keys
 * for join entities, query fields, entity relations and field tree nodes. It also holds the form
 * numbers of the related pages and the field keys of entity, field and join-condition rows. All
 * members are implicitly public static final strings, matched by exact, case-sensitive text.
 */
package kd.hr.hies.common.constant;

public interface VirEntityCfgConstants {

    String CUSTOM_CONTROL = "customcontrolap";
    String RULE_DATE_KEY="ruledate";
    String BTN_SAVE = "bar_save";

    /**
     * Three of these keys pair with an origin twin, so a current value and its original can sit
     * under separate keys in one map.
     */
    String KEY_JOIN_ENTITIES = "joinEntities";
    String KEY_ORIGIN_JOIN_ENTITIES = "originJoinEntities";
    String KEY_QUERY_FIELDS = "queryFields";
    String KEY_ORIGIN_QUERY_FIELDS = "originQueryFields";
    String KEY_ENTITY_RELATIONS = "entityRelations";
    String KEY_ORIGIN_ENTITY_RELATIONS = "originEntityRelations";
    String KEY_ALL_FIELD_TREE_NODES = "allFieldTreeNodes";


    String PAGE_SET_ENTITY_RELATION = "hbp_setentityrelation";
    String PAGE_MODIFY_FIELD_NAME = "hbp_modifyfieldname";
    String PAGE_VIRENTITYCFG = "hies_virentitycfg";
    String PAGE_VIROBJJOINENTITY = "hies_virobjjoinentity";
    String PAGE_VIROBJENTITYREL = "hies_virobjentityrel";
    String PAGE_VIROBJQUERYFIELD = "hies_virobjqueryfield";

    String VIRENTITYCFG_ID = "virentitycfg";
    String INDEX = "index";

    String LONG_NUMBER = "longnumber";
    String ENTITY = "entity";
    String ENTITY_ID = "entityid";
    String ENTITY_NUMBER = "entitynumber";
    String ENTITY_NAME = "entityname";
    String ENTITY_ALIAS = "entityalias";
    String TYPE = "type";
    String TYPE_MAIN = "main";
    String TYPE_SUB = "sub";
    String FIELD_NAME = "fieldname";
    String FIELD_NUMBER = "fieldnumber";
    String FIELD_ALIAS = "fieldalias";
    String FIELD_PATH = "fieldpath";
    String ORI_FIELD_NAME = "orifieldname";
    String IS_ENTRY_FIELD = "isentryfield";
    String IS_SUBENTRY_FIELD = "issubentryfield";
    String VALUE_TYPE = "valuetype";
    String COMPLEX_TYPE = "complextype";

    String CONTROL_TYPE = "controltype";
    String JOIN_TYPE = "jointype";

    String JOIN_ENTITY_ID = "joinentityid";
    String JOIN_ENTITY_ALIAS = "joinentityalias";
    String ENTRY_JOIN_CONDITION = "joinconditions";
    String LEFT_PROP = "leftprop";
    String LEFT_DISPLAY_NAME = "leftdisplayname";
    String COMPARE_TYPE = "comparetype";
    String RIGHT_PROP = "rightprop";
    String RIGHT_DISPLAY_NAME = "rightdisplayname";
    String RIGHT_PROP_TYPE = "rightproptype";
    /**
     * The two values declared for RIGHT_PROP_TYPE, "field" and "value"; RIGHT_PROP_VAL is a
     * separate key declared right after them.
     */
    String RIGHT_PROP_TYPE_FIELD = "field";
    String RIGHT_PROP_TYPE_VAL = "value";
    String RIGHT_PROP_VAL = "rightpropval";
    String LOGIC_TYPE = "logictype";
    /**
     * A single "!" character. String.split treats it literally because "!" is not a regex
     * metacharacter, so splitting "a!b" gives "a" and "b".
     */
    String FLAG_SPLIT_ENTITY_LONG_NUMBER = "!";
    String BIZ_APP = "bizapp";
    String CLOUD = "cloud";
    /**
     * 原始业务实体分组维度的主对象
     */
    String KEY_SEARCH_OBJ_SECOND_IS_CHECK ="searchObjSecondIsCheck";
    /**
     * 主对象切换时新的主对象id
     */
    String KEY_SEARCH_OBJ_SECOND_CHANGE ="searchObjSecondChange";

}
