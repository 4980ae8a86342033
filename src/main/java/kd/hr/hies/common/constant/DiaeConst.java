/*
 * Collects the string keys used by the import and export module: page and form identifiers, button
 * and operation keys, query string pieces, request parameter names, task info field names and
 * template configuration fields. Nested interfaces group the keys by the page or request they
 * belong to. Every value is a compile-time constant inlined into referencing classes, so a changed
 * value takes effect there only after they are recompiled.
 */
package kd.hr.hies.common.constant;

public interface DiaeConst {

    public static final String IMPORT_APPID = "imp-exp";

    public static final String sysId = "hrmp-hies-common";

    public static final String PAGE_HIES_DIAESYSPARAM = "hies_diaesysparam";

    public static final String OP_REFRESH = "refresh";

    public static final String BTN_OK = "btnok";

    public static final String BTN_CANCEL = "btncancel";

    public static final String bizAppId = "bizappid";

    public static final String bizCloudId = "bizcloudid";

    public static final String KEY_STATUS_STOP = "stop";

    /**
     * Five zeros, kept as a string so the leading zeros survive.
     */
    public static final String baseStartNo = "00000";

    /**
     * Literal placeholder text, including the ${ and the trailing dot; nothing in this interface
     * expands it.
     */
    public static final String $_CURRENT_ENV = "${current_env.}";

    /**
     * Together with SEPARATOR1 and WHY, these are the separators of a query string, as in
     * page?a=1&b=2.
     */
    public static final String SEPARATOR = "&";

    public static final String SEPARATOR1 = "=";

    public static final String WHY = "?";

    public static final String APP = "app";

    public static final String BILLFORMID = "billformid";

    public static final String RIGHT_APP = "rightapp";

    public static final String FORMID = "formid";

    public static final String VIEW = "view";

    public static final String APP_NAME = "appname";

    public static final String APP_MAIN_NUMBER = "appmainnumber";

    public static final String SUB_MAIN_TAB_KEY = "_submaintab_";

    public static final String PAGE_PREFIX = "hric_init";

    public static final String PAGE_KEY_BASEDATAFIELD = "hies_basedatafield";

    public static final String PAGE_KEY_BDSHEETFIELDCONF = "hies_bdsheetfieldconf";

    public static final String PAGE_KEY_QUICKMOVE = "hies_quickmove";

    public static final String BT_TBL_CLOSE = "tblclose";

    public static final String SELECT_FIELD_VALUE = "selectfieldvalue";

    public static final String SELECT_FIELD_NAME = "selectfieldname";

    public static final String FSEQ = "fseq";


    // 请求参数
    public interface RequestParam {

        String CUSTPARAM_PAGEID = "pageId";
        String CUSTPARAM_TPL_PKID = "tplpkid";
        String CUSTPARAM_EXPORT_FILENAME = "exportFileName";
        /**
         * The request key is the literal exportModle, and its values come from ExportModule.
         */
        String CUSTPARAM_EXPORT_MODULE = "exportModle";
        String CUSTPARAM_TMPLTYPE = "tmpltype";
        String CUSTPARAM_OPRCATEGORY = "OprCategory";
        String CUSTPARAM_ISFILLPARENT = "isFillParent";
        String CUSTPARAM_ISSELECT = "isSelect";
        String CUSTPARAM_ENTITYNAME = "entityname";
        String CUSTPARAM_OPRTYPE = "oprtype";
        String CUSTPARAM_STATUS = "status";
        String CUSTPARAM_ERRDATA = "errdata";
        String CUSTPARAM_QUERY_STARTDATE = "queryStartDate";
        String CUSTPARAM_QUERY_ENDDATE = "queryEndDate";
        String CUSTPARAM_ISMANAGER = "isManager";
        String CUSTPARAM_OPRFORMID = "oprFormId";

    }

    // 导出模块 RequestParam.CUSTPARAM_EXPORT_MODULE
    public interface ExportModule {
        /**
         * The two values that the export module parameter takes: by list or by template.
         */
        String BYLIST = "ByList";
        String TPL = "Tpl";
    }

	/**
	 * Has no modifier, yet it is public and static like the other nested interfaces, because
	 * interface members always are.
	 */
	interface DynamicTextColumnDesc{
		String operator = "operator";
		String costTimeDesc = "costtimedesc";
		
	}

    //控制服务 任务信息
    public interface TaskInfo {
        public static final String pageCode = "hies_taskinfo";
        public static final String pageCode_inh = "hies_taskinfo_mgr";
        public static final String taskPkId = "taskPkId";

        public static final String isHyperlink4Oprtype = "isHyperlink4Oprtype";

        /**
         * Field names of a task info record; appName reaches the name through the app reference as
         * a dotted path.
         */
        interface Field {

            String taskId = "taskid";
            String creator = "creator";
            String createTime = "createtime";
            String modifier = "modifier";
            String modifyTime = "modifytime";
            String intTor = "inttor";
            String intreason = "intreason";
            String sTime = "stime";
            String eTime = "etime";
            String oprtype = "oprtype";
            String oprcategory = "oprcategory";
            /**
             * Separate URL fields are kept for the uploaded file, all data, error data and the
             * download.
             */
            String uploadFileUrl = "uploadfileurl";
            String allDataFileUrl = "alldatafileurl";
            String errDataFileUrl = "errdatafileurl";
            String downloadFileUrl = "downloadfileurl";
            /**
             * Log tag fields for performance, system errors, data validation and plugin runs, one
             * key each.
             */
            String performanceLogTag = "performancelog_tag";
            String systemErrLogTag = "systemerrlog_tag";
            String dataValidLogTag = "datavalidlog_tag";
            String pluginRunLogTag = "pluginrunlog_tag";
            String f7Name = "name";
            String businessFieldId = "businessfield";
            String appId = "app";
            String appName = "app.name";
            String status = "status";
            String result = "result";

            String totalCost = "totalcost";
            String oprPage = "oprpage";
            String operate = "operate";
            /**
             * failamount and totalamount are lowercase with no separator, like the other stored
             * keys.
             */
            String failamount = "failamount";
            String totalamount="totalamount";

            String reqparam = "reqparam";

            // 扩展参数
            String extparam = "extparam";


        }

    }

    // 加密实体配置
    public interface EntityEncryptConf {

        public static final String pageCode = "hies_entityencryptconf";

    }

    public interface DiaeTplConf {
        String FIELD_ORGROLE = "orgrole";//所属组织角色
        String FIELD_ORGROLENUMBER = "orgrolenumber";//所属组织角色编码
        String FIELD_ISINCLUDESUBORGROLE = "isincludesuborgrole";//是否包含子组织
    }
}
