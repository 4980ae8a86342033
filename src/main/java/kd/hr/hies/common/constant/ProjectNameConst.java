/*
 * Identifiers of the template configuration entity and related hies entities, followed by the
 * entry and list keys used inside the template.
 */
package kd.hr.hies.common.constant;

public interface ProjectNameConst {

	/**
	 * Same value as HIESConstant.DIAE_TPL_PAGE. DIAETPLCONF_TREEENTRYENTITY and
	 * DIAETPLCONF_ENTITYRELATION below equal HIESConstant.TPL_TREE_ENTRY_ENTITY and
	 * ENTITY_RELATION.
	 */
	String HIES_DIAETPLCONF = "hies_diaetplconf";

	String HIES_DISPLAYFIELD = "hies_displayfield";

	String HIES_CONDITIONFIELD = "hies_conditionfield";

	String HIES_DOWNCONDITIONS = "hies_downconditions";

	String HIES_TPLFIELDSTYLECONF = "hies_tplfieldstyleconf";

	String HIES_FIELDDEFAULTVAL = "hies_fielddefaultval";


	//————列表————

	/*  实体单据字段  */
	String DIAETPLCONF_TREEENTRYENTITY = "tpltreeentryentity";
	/*  实体关系实体  */
	String DIAETPLCONF_ENTITYRELATION = "entityrelation";
	/*  分配用户  */
	String DIAETPLCONF_USERLIST = "userlist";
	/*  分配角色  */
	String DIAETPLCONF_ROLELIST = "rolelist";
	/*  分配组织  */
	String DIAETPLCONF_ORGLIST = "orglist";
	/*  分配组织和角色  */
	String DIAETPLCONF_ORGROLELIST = "orgrolelist";

}
