/*
 * Holds the string keys for template configuration: keys of form fields and entries, the values
 * stored in some of those fields, tab and control keys, page parameter names and page cache keys.
 * Every member is implicitly public, static and final. As compile-time constant strings they are
 * copied into the classes that use them, so a changed value takes effect only after those classes
 * are recompiled. Some keys share one string, such as FIELD_MAIN_ENTITY_UNIQUE and
 * PARAM_MAINENTITYUNIQUEVAL, so a map keyed by both keeps a single entry.
 */
package kd.hr.hies.common.constant;

/**
 * @desc 模板配置常量
 */
public interface TemplateConfConst {

    /**
     * Allocation policy values are the digit strings "0" and "1". They are text and must be
     * compared with equals, and "1" is also the string used for DOWNLOADCOND_Y.
     */
    public static final String ALLOCATIONPOLICY_GLOBAL = "0";
    public static final String ALLOCATIONPOLICY_CUSTOM = "1";

    //基本信息字段
    public static final String FIELD_ID = "id";
    public static final String FIELD_PID = "pid";
    public static final String FIELD_SEQ = "seq";
    public static final String FIELD_CREATOR = "creator";

    public static final String FIELD_ORG_FIELD = "orgfield";
    /**
     * The key string is "createtime", so look the field up by this value rather than by the
     * constant's name.
     */
    public static final String FIELD_CREATEDATE = "createtime";

    //基本信息 主实体、查询实体、插件.
    public static final String FIELD_MAIN_ENTITY = "entity";
    public static final String FIELD_QUERY_ENTITY = "queryentity";
    public static final String FIELD_PLUGIN = "plugin";

    // 模板类型
    public static final String FIELD_TEMPLATETYPE = "tmpltype";
    // 实体类型
    public static final String FIELD_ENTITYTYPE = "entitytype";
    /**
     * Entity type values: String.equals is case-sensitive, so "se" would not match ENTITYTYPE_SE.
     */
    public static final String ENTITYTYPE_SE = "SE";
    public static final String ENTITYTYPE_MESS = "MESS";
    public static final String ENTITYTYPE_MEMS = "MEMS";

    public static final String FIELD_IMPORTTYPE = "importtype";
    public static final String FIELD_INSTRUCTION = "instruction";
    public static final String FIELD_ENABLEDOWNCOND = "enabledowncond";

    //模板类型值
    public static final String TEMPLATETYPE_IMPT = "IMPT";
    /**
     * The two template type codes stored under FIELD_TEMPLATETYPE.
     */
    public static final String TEMPLATETYPE_EXPT = "EXPT";

    //关联字段条件下载启用.启用是.1
    public static final String DOWNLOADCOND_Y = "1";

    //主表实体唯一属性
    public static final String FIELD_MAIN_ENTITY_UNIQUE = "mainentityuniqueval";

    /**
     * Key of the entity relation entry, declared ahead of the sub-entity and relation keys that
     * follow it.
     */
    public static final String ENTRY_ENTITY = "entityrelation";

    //主次实体身份实体
    public static final String FIELD_SUB_ENTITY = "rentity";
    //主次实体唯一属性
    public static final String FIELD_RELATION_ENTITY_UNIQUE = "entityuniqueval";
    /**
     * Relation keys come in pairs of a value key and a name key for its display text, e.g.
     * "entityuniqueval" with "entityuniquename".
     */
    public static final String FIELD_RELATION_ENTITY_UNIQUE_NAME = "entityuniquename";
    //关联关系字段
    public static final String FIELD_RELATION_LEFT_PROP = "relationleftprop";
    /**
     * The right property's name key is declared separately, further down, as
     * FIELD_RELATION_RIGHT_PROP_NAME.
     */
    public static final String FIELD_RELATION_RIGHT_PROP = "relationrightprop";
    //关联关系字段名称
    public static final String FIELD_RELATION_LEFT_PROP_NAME = "relationleftpropname";
    //关联过滤条件
    public static final String RELATION_CONDITION = "relationcondition";

    /**
     * Name key paired with FIELD_RELATION_RIGHT_PROP, as FIELD_RELATION_LEFT_PROP_NAME is for the
     * left property.
     */
    public static final String FIELD_RELATION_RIGHT_PROP_NAME = "relationrightpropname";

    //适用范围
    public static final String FIELD_APPLY_SCOPE = "applyscope";

    //分配策略
    public static final String FIELD_ALLOCATIONPOLICY = "allocationpolicy";

    // faceconfig Tab
    public static final String KEY_OBJECT_TAB = "objtabap";
    /**
     * Apply-scope tab key "tabap"; the template scope tab KEY_TPLSCOPE below uses a different key,
     * "tabpageap2".
     */
    public static final String KEY_APPLY_SCOPE_TAB = "tabap";

    public static final String KEY_SUBENTITY_ENTRY = "advconap7";
    /**
     * Entry keys for the field tree, the custom field list and the template tree, followed by the
     * child entity field key.
     */
    public static final String TREE_ENTRY_ENTITY = "treeentryentity";
    public static final String CUSFIELD_ENTRY_ENTITY = "cusfieldentryentity";
    public static final String TPL_TREE_ENTRY_ENTITY = "tpltreeentryentity";
    public static final String FIELD_CHILD_ENTITY_ID = "childentity";

    /** 实体名称 */
    public static final String FIELD_ENTITYNAME = "tplentityname";
    /** 实体标识 */
    public static final String FIELD_ENTITYNUMBER = "fieldnumber";
    /** 字段名称 */
    public static final String FIELD_FIELDNAME = "fieldname";
    /** 自定义属性名称 */
    public static final String FIELD_CUSFIELDNAME = "cusfieldname";
    /** 自定义属性标识 */
    public static final String FIELD_CUSFIELD = "cusfieldid";
    /** 默认值业务字段名称 */
    public static final String FIELD_DEFFIELDNAME = "deffieldname";
    /** 默认值业务字段编码 */
    public static final String FIELD_DEFFIELDNUMBER = "deffieldnumber";
    /** 默认值名称 */
    public static final String FIELD_DEFFIELDVALNAME = "deffieldvalname";
    /** 默认值属性 */
    public static final String FIELD_DEFFIELDVALPROP = "deffieldvalprop";
    /** 实体描述 */
    public static final String FIELD_ENTITYDESCRIPTION = "entitydescription";
    /** 显示名称 */
    public static final String FIELD_DISPLAYNAME = "displayname";
    /** 默认值前缀 */
    public static final String DEFVAL_FLAG = "$dynamicFlag_";
    /** 默认值动态：默认值属性 */
    public static final String FIELD_DEFVALPROP = "defvalprop";
    /** 默认值动态：默认值名称 */
    public static final String FIELD_DEFVALNAME = "defvalname";


    /**
     * Flag keys for whether a field is imported and whether input is required, kept separate from
     * the import attribute key FIELD_IMPTATTR below.
     */
    public static final String FIELD_ISIMPORT = "isimport";
    public static final String FIELD_ISMUSTINPUT = "ismustinput";

    /**
     * 导入属性 1 必填. 2 选填
     */
    public static final String FIELD_IMPTATTR = "imptattr";
    /**
     * 导出属性. 1 导出. 2不导出
     */
    public static final String FIELD_EXPTATTR = "exptattr";
    /**
     * 临时导入属性.
     */
    public static final String FIELD_IMPTATTR_TEMP = "imptattrtemp";
    /**
     * 临时导出属性.
     */
    public static final String FIELD_EXPTATTR_TEMP = "exptattrtemp";

    /**
     * 是否关联条件抓取数据下载
     */
    public static final String FIELD_ISDOWNLOADCOND = "isdownloadcond";
    /**
     * 是否按条件获取数据
     */
    public static final String FIELD_ISCONDGETDATA = "iscondgetdata";
    /**
     * 下载条件
     */
    public static final String FIELD_DOWNCONDITION = "downcondition";
    /**
     * 字段说明
     */
    public static final String FIELD_FIELDIMPORTDESC = "fieldimportdesc";
    /**
     * 是否字段
     */
    public static final String FIELD_ISFIELD = "isfield";
    /**
     * Flag key "isvirfield", declared between FIELD_ISFIELD and FIELD_ISCUSFIELD.
     */
    public static final String FIELD_ISVIRFIELD = "isvirfield";
    
    /**
     * 是否自定义字段
     */
    public static final String FIELD_ISCUSFIELD = "iscusfield";

    /**
     * 字段信息列表显示项
     */
    public static final String FIELD_ISCHECKED = "ischecked";
    /**
     * 控制字段
     */
    public static final String FIELD_CONTROLFIELD = "controlfield";

    /**
     * 本地上传提示
     */
    public static final String FLEX_LOCALUPLOAD_REMIND = "localuploadremind";

    /**
     * 自定义模板
     */
    public static final String PANEL_ATTACHMENT_CUSTOMTPL = "advconapcustomtpl";
    /**
     * 导出模板
     */
    public static final String PANEL_ATTACHMENT_EXPTPL = "advconapexptpl";
    /**
     * 说明sheet
     */
    public static final String PANEL_ATTACHMENT_DESCSHEET = "advconapdescsheet";
    /**
     * 基础元数据版本
     */
    public static final String FIELD_METAVERSION="metaversion";
    /**
     * 基础来源。用于区分正常导入、全量导入等
     */
    public static final String FIELD_SOURCE="source";

    /**
     * 是否SHEET字段
     */
    public static final String FIELD_ISSHEET="issheet";

    /**
     * SHEET标识基础资料字段
     */
    public static final String FIELD_SHEETBDFIELDS= "sheetbdfields";

    /**
     * SHEET标识基础资料字段名称
     */
    public static final String FIELD_SHEETBDFIELDNAMES= "sheetbdfieldnames";
    /*
     * 自定义参数.
     */
    /**
     * 业务实体ID .
     */
    public static final String PARAM_BIND_ENTITY_ID = "entityId";
    
    /**
     * 业务关联实体ID .
     */
    public static final String PARAM_BIND_QUERY_ENTITY_ID = "queryentityId";
    
    
    /**
     * 自定义实体和字段信息参数
     */
    public static final String PARAM_ENTITYFIELDMAP = "entityFieldMap";
    

    /**
     * 数据字段. 返回数据给模板sheet进行使用.
     */
    public static final String PARAM_BIND_ENTITY_DATA = "datamap";
    /**
     * sheet条件页信息 .
     */
    public static final String PARAM_CONDITION_PAGEDATA = "conditionPageData";
    /**
     * 数据字段. 当前操作是否新增或编辑.
     */
    public static final String PARAM_OPERATIONSTATUS = "operationStatus";


    /**
     * 参数.是否为导入属性 .
     */
    public static final String PARAM_BIND_ISIMPORT = "isImport";
    /**
     * 选中的字段
     */
    public static final String PARAM_CHECKEDFIELD = "checkedField";
    
    /**
     * 是否打开标记
     */
    public static final String PARAM_BIND_ISOPEN = "isOpen";
    /**
     * 是否清空标记
     */
    public static final String PARAM_BIND_ISCLEAR = "isClear";

    /**
     * 是否可以编辑 .
     */
    public static final String PARAM_BIND_CANEDIT = "canEdit";
    /**
     * Page parameter names are camel case, unlike the lower-case field keys. Map lookups on them
     * are case-sensitive, so "canedit" would not find "canEdit".
     */
    public static final String PARAM_BIND_BASECANEDIT = "baseCanEdit";

    /**
     * 是否关联条件匹配数据下载.
     */
    public static final String PARAM_BIND_ISDOWNLOADCOND = "isDownloadCond";
    /**
     * Same string as FIELD_MAIN_ENTITY_UNIQUE, so as a parameter name it cannot be told apart from
     * the field key.
     */
    public static final String PARAM_MAINENTITYUNIQUEVAL = "mainentityuniqueval";
    /**
     * Parameter names for field JSON and condition field JSON. Keep the exact casing, "fieldJson"
     * and "condfieldJson", when reading them.
     */
    public static final String PARAM_FIELDJSON = "fieldJson";
    
    public static final String PARAM_CONDFIELDJSON = "condfieldJson";
    
    /**
     * 参数.页面执行按钮.  如:参数查询过滤
     */
    public static final String PARAM_BTN = "btn";

    /**
     * Parameter "downcond" is a different key from PARAM_BIND_ISDOWNLOADCOND ("isDownloadCond")
     * and from the field key FIELD_DOWNCONDITION.
     */
    public static final String PARAM_DOWNCOND = "downcond";

    public static final String PARAM_IS_SHOW_VIRENTITY = "isShowVirEntity";

    /**
     * 表单.模板字段配置
     */
    public static final String FORM_TPL_FIELD_CONF = "hies_tplfieldconf_new";

    /**
     * 缓存key.当前选中的业务对象
     */
    public static final String CACHE_KEY_TAB_PAGE = "tabPage";

    /**
     * 缓存key.当前选中的业务对象id
     */
    public static final String CACHE_KEY_TAB_PAGE_ID = "tabPageId";

    /**
     * 控件标识 .
     */
    /***业务实体分配 .*/
    public static final String KEY_ASSIGN = "assign";
    /** 模板信息Tab. */
    public static final String KEY_TITLEAPANEL="titleapanel";
    /** 模板页签Tab. */
    public static final String KEY_TPLTABAP="tpltabap";
    /** 模板关联信息Tab. */
    public static final String KEY_BASEINFOAP="baseinfoap";
    /** 模板适用范围Tab. */
    public static final String KEY_TPLSCOPE="tabpageap2";

    /**
     * sheet字段配置
     */
    public static final String CONDENTRYENTITY = "condentryentity";
    /**
     * Keys declared with the condition entry CONDENTRYENTITY. FIELD_CONDENTITY holds
     * "condentitynumber", not "condentity".
     */
    public static final String FIELD_CONDNUMBER = "condnumber";
    public static final String FIELD_CONDNAME = "condname";
    public static final String FIELD_NEEDDISABLE = "needdisable";
    public static final String FIELD_CONDENTITY = "condentitynumber";

    /**
     * Download condition keys (field, display name, value) and the custom page value and name
     * pair.
     */
    public static final String FIELD_CONDITIONFIELD = "conditionfield";
    public static final String FIELD_DOWNCONDITIONNAME = "downconditionname";
    public static final String FIELD_DOWNCONDITIONVAL = "downconditionval";
    public static final String FIELD_CUSTOMPAGE_VAL = "custompageval";
    public static final String FIELD_CUSTOMPAGE_NAME = "custompagename";

    /**
     * 模板适用范围、生成模式
     */
    public static final String FIELD_TPLSCOPE = "tplscope";
    /**
     * Generation mode key. Its values, "localupload" and "sysgen", are in TplGenModeConstant, and
     * the scope values for FIELD_TPLSCOPE are in TplScopeConst.
     */
    public static final String FIELD_TPLGENMODE = "tplgenmode";
    public static final String FIELD_HIDELOGOTYPELINEFLAG = "hidelogotypelineflag";
    /**
     * 设置配置条件
     */
    public static final String BTN_CONFIGFIELDCOND = "configfieldcond";
    
    /**
     * Toolbar keys for new and delete, declared next to the org role list entry key
     * ENTYR_ORGROLELIST.
     */
    public static final String BAR_ORG_ROLE_NEW = "org_role_new";
    public static final String BAR_ORG_ROLE_DEL = "org_role_del";
    /** 权限管理单据体. */
    public static final String ENTYR_ORGROLELIST = "orgrolelist";
    /** 自定义模板标签页. */
    public static final String ATTPANELAP_CUSTOMTPL = "attpanelapcustomtpl";

    /**
     * 默认值字段面板
     */
    public static final String DEFFIELD_PANELAP="flexpanelap5";

    /**
     * 查询实体提示面板
     */
    public static final String QUERYENTITYTIPS_PANELAP="flexpanelap12";

    /**
     * 业务实体分组维度
     */
    public static final String KEY_HR_VIRENTITY="HR_VIRENTITY";

}
