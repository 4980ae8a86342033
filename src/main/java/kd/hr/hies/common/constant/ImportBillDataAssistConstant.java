/*
 * Map keys that each start with '$', naming helper values kept beside imported data: operation
 * type, group and item ids, Excel index and start and end indexes, use-org id, base-data and
 * referenced-bill details, and flags.
 */
package kd.hr.hies.common.constant;

public interface ImportBillDataAssistConstant {
	String DATA_IMPT_OPTYPE_KEY = "$opType";
	String DATA_IMPT_GROUPID_KEY = "$groupId";
	String DATA_IMPT_ITEMID_KEY = "$itemId";
	String EXCEL_INDEX = "$excelIndex";
	String EXCEL_START_INDEX = "$startIndex";
	String EXCEL_END_INDEX = "$endIndex";
	String USE_ORG_ID_KEY = "$useOrgId";

	String BASE_DATA_BELONG_ENTITY = "$basedataBelongEntity";
	String BASE_DATA_ENTITY_JSON = "$basedataentity";
    String BASE_DATA_FIELD_KEY = "$basedataFieldKey";

	String REL_BASE_DATA_FIELD_KEY = "$relBDFieldNumber";

	String CONTROLLED_BASE_DATA_FLAG = "$isBaseDataCtrl";
	String DEFAULT_VALUE_FLAG = "$isDefaultValue";
	String FIELD_NAME_OF_DEFAULT = "$fieldNameOfDefaultValue";
	/**
	 * This is the key name "$bdSplit", not the separator itself; the separator text is
	 * HIESConstant.BASE_DATA_SPLIT.
	 */
	String BASE_DATA_SPLIT_KEY = "$bdSplit";

	String REF_BILL_ENTITY_JSON = "$refbillentity";
}
