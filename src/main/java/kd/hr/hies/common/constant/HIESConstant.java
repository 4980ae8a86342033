/*
 * Shared keys, form and entity identifiers, select lists, separators, row offsets and precompiled
 * patterns for the hies import and export code. As interface fields they are all implicitly
 * public, static and final. The computed values, the line separator and the Pattern objects, are
 * set once when the interface initialises, and a compiled Pattern can be shared across threads.
 */
package kd.hr.hies.common.constant;

import java.util.regex.Pattern;

public interface HIESConstant {
	String IMP_EXP_APPID = "imp-exp";
	String APPID = "hies";
	String RESMANAGER_HRMP_HIES_COMMON = "hrmp-hies-common";
	String RESMANAGER_HRMP_HIES_EXPORT = "hrmp-hies-export";
	String RESMANAGER_HRMP_HIES_IMPORT = "hrmp-hies-import";
	String RESMANAGER_HRMP_HIES_ENTRY = "hrmp-hies-entry";

	String PAGE_HIES_DIAETPLSELECT = "hies_diaetplselect";
	String PAGE_HIES_DIAETPLSELEENTI = "hies_diaetplseleenti";
	String PAGE_HIES_HRVIRENTITYREG = "hies_hrvirentityreg";
	String PAGE_HIES_VIROBJQUERYFIELD = "hies_virobjqueryfield";
	String PAGE_HIES_DIAEDATADOWN = "hies_diaedatadown";

	String IMPORT_JOBFORMINFO = "import_jobforminfo";
	String EXPORT_JOBFORMINFO = "export_jobforminfo";
	String IMPORT_TASKPKID = "import_taskPKid";
	String EXPORT_TASKPKID = "export_taskPKid";

	String PAGE_HIES_DIAESYSPARAM = "hies_diaesysparam";

	/**
	 * Read once from the JVM system property when the interface initialises, so a later change to
	 * line.separator is not seen here; on Unix-like systems it is "\n".
	 */
	String LINE_SEPARATOR = System.getProperty("line.separator");

	String BASE_DATA_SPLIT = "##";

	/*模板*/
	String DIAE_TPL_PAGE = "hies_diaetplconf";

	/*entityNumber*/
	String MAIN_ENTITY_NUMBER = "entity.number";
	/**
	 * Comma-separated select list. Dotted entries such as tpltreeentryentity.fieldnumber and
	 * entityrelation.rentity address sub-fields of an entry, using the same names that the KEY_*
	 * constants below hold without the prefix.
	 */
	String TPL_SEL_FIELD = "number,entity,entitytype,baseinfoformat,entityrelation,entityrelation.rentity,entityrelation.relationleftprop,entityrelation.relationrightprop,plugin,importtype,tpltreeentryentity,tpltreeentryentity.childentity,tpltreeentryentity.fieldnumber,tpltreeentryentity.ismustinput,tpltreeentryentity.isimport,tpltreeentryentity.isfield,tpltreeentryentity.entitydescription,tpltreeentryentity.seq,tpltreeentryentity.pid";

	String IMPORT_TYPE = "importtype";
	String MULTI_ENTITY_SINGLE_SHEET = "MESS";

	String ENTITY_RELATION = "entityrelation";
	String ENTITY_RELATION_ENTITY_NUM = "rentity.number";

	String MAIN_ENTITY_UNIQUE_KEYS = "mainentityuniqueval";
	String RELATION_ENTITY_UNIQUE_KEYS = "entityuniqueval";

	/*模板实体（hies_diaetplconf）对应的树形结构*/
	String TPL_TREE_ENTRY_ENTITY = "tpltreeentryentity";

	/*忽略的sheet多语言标识*/
	String IGNORE_SHEETS = "DDM";
	/*敏感字段多语言标识*/
	String SENSITIVE_SHEETS = "sensitive_fields_sheet";

	/**
	 * A single '#', while BASE_DATA_SPLIT is the doubled form, so text joined with "##" also
	 * contains this separator.
	 */
	String PARSER_SPLIT = "#";

	String KEY_IS_FIELD = "isfield";
	String KEY_FIELD_NUMBER = "fieldnumber";
	String KEY_FIELD_NAME = "entitydescription";
	String KEY_IS_IMPORT = "isimport";
	String KEY_IS_MUSTINPUT = "ismustinput";
	String KEY_CHILD_ENTITY = "childentity";
	String KEY_RELATION_LEFT_PROP = "relationleftprop";
	String KEY_RELATION_RIGHT_PROP = "relationrightprop";

	/*系统参数表单*/
	String SYSTEM_PARAMS = "hies_diaesysparam";

	/*按点切割*/
	String CONVERT_DOT_SPLIT = "\\.";
	/**
	 * Literal dot for contains or indexOf, unlike CONVERT_DOT_SPLIT, which String.split needs: a
	 * bare "." regex matches every character, so "a.b".split(".") returns an empty array.
	 */
	String CONTAINS_DOT_SPLIT = ".";
	/**
	 * Holds a comma, not a dot, despite its name.
	 */
	String CONTAINS_DOT = ",";

	/*基础资料状态*/
	String BASE_DATA_SELECT_FEILD = "id,status,enable";

	/*是否最新版本*/
	String IS_CURRENT_VERSION = "iscurrentversion";

	String EXT_PARAM = "extParam";
	// 是否系统跟终止
	String SYS_TERMINATOR = "sysTerminator";
	// 是否用户跟终止
	String USER_HASTERMINATOR = "userHasTerminator";
	String IMPORT_PLUGIN = "importPlugin";
	String EXPORT_PLUGIN = "exportPlugin";
	String SOURCE_IP = "sourceIp";
	String EXCUTE_IP = "excuteIp";
	String USER_STARTTIME = "userStartTime";
	String USER_REALSTARTTIME = "userRealStartTime";
	String USER_ENDTIME = "userEndTime";

	// 存量不需要执行以下校验
	String CALLOP_STANDEXPENSE = "callopStandExpense";
	String DISABLE_REPEAT_DATA_VALIDATOR = "disableRepeatDataValidator";

	String DATASOURCE = "initdatasource";
	String INIT_STATUS = "initstatus";
	String DATA_STATUS = "datastatus";
	String BILL_STATUS = "billstatus";
	String INIT_BATCH = "initbatch";
	/**
	 * A String, so it must be compared with equals against other strings, not with the int 2.
	 */
	String COMPLETED = "2";
	/*初始化数据来源*/
	String INIT_SOURCE = "init@#$source";

	/**
	 * Start row indexes for import and export templates: the import template's main-entity rows
	 * begin five indexes after the export template, which starts at index 0.
	 */
	int IMPORTTPL_MAINENTITY_START_ROW_INDEX = 5;
	int EXPORTTPL_START_ROW_INDEX = 0;

	/** 自定义参数操作插件V2Job集合 */
	String OP_PLUGINS = "opPlugins";
	/** 自定义参数列表插件V2Job集合 */
	String LIST_PLUGINS = "listPlugins";

	// 导入数据来源(控制字段可见性)
	String SOURCE = "source";
	// 单据体标题行样式
	String FIELDSTYLE = "fieldstyle";
	// 单据体不同Sheet页合并引入字段列表
	String FIELDMERGE = "fieldmerge";

	/**提交OP */
	String SUBMIT_OP="submitOP";
	/**预览数据OP */
	String PRE_VIEW="preView";
	String USER_PLUGINS = "userPlugins";

	String SERIAL_MODEL = "serialModel";
	String SM_PART_INSTORE = "sMPartInstore";

	String SERVICE_APPID = "ServiceAppId";
	String PAGE_APPID = "appId";

	/*特殊字符校验*/
	Pattern SpecCharPattern = Pattern.compile("[\n`~!@#$^&*()+=|{}':;',\\[\\]<>/?~！@#￥……&*（）+|{}【】‘；：”“’。， 、？]");
	/*正则匹配中文字符*/
	Pattern CHINESE_PATTERN = Pattern.compile("[\\u4e00-\\u9fa5]");
	/*自定义参数编码*/
	Pattern CUSTOM_NUMBER_PATTERN = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_]*$");
	/*自定义参数名称*/
	Pattern CUSTOM_NAME_PATTERN = Pattern.compile("^[\\u4e00-\\u9fa5_a-zA-Z0-9]+$");

	/** 实时执行器标识 */
	String REALTIME_EXECUTOR ="RealtimeExecutor";
	/** 导入导出-性能监控拓展参数的key */
	String PERFORMANCE = "performance";
	String EXI_VALI_PERF= "exiValiPerf";
	String TRACE = "trace";
	/**抽样点位标识的key（给值为true）*/
	String SAMPLING = "sampling";
	/**分文件之后挂载点列表*/
	String CACHE_MAP = "cacheMap";
	/**模版json*/
	String PAGE_JSON = "pageJson";

	String IS_RECOVERY_TASK = "isRecoveryTask";
	String IS_CURRENT_LIST = "isCurrentList";
	/**OTClassify-其他-1010*/
	Long OTCLASSIFY_1010 = 1010L;
	/**劳动关系重建中*/
	Long LABRELSTATUSPRD_ING = 1010L;

	String CUSTPARAM_QUERY_ENTITYID="queryEntityId";

	/*构造结果返回URL所需参数*/
	String SERVER_URL = "serverUrl";
	/**
	 * UPLOAD_ID ("uploadId") and FILE_UPLOAD_ID ("fileuploadid") differ in prefix and letter case,
	 * so they are two distinct keys in any case-sensitive map.
	 */
	String UPLOAD_ID = "uploadId";
	String FILE_UPLOAD_ID = "fileuploadid";
	String CLIENT_URL = "clientUrl";
	String FILE_NAME = "filename";
	/* RequestContext的key */
	String REQUEST_CONTEXT = "requestContext";
}
