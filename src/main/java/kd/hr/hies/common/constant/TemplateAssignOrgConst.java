/*
 * Keys for the organisation toolbar, buttons and orglist on the template page, and for the org
 * entity, its property and the include-sub-org field.
 */
package kd.hr.hies.common.constant;

public interface TemplateAssignOrgConst {
	//工具条
	String TOOLBAR_ORG = "toolbar_org";
	//按钮
	String BAR_ADDORG = "org_new";
	//按钮
	String BAR_DELORG = "org_del";

	// ---------实体列表模板的特殊控件-----------
	String LIST_ORG = "orglist";

	//--------实体列表（组织形态）--------------
	String ENTITY_ORG = "haos_adminorghr";
	String PROP_ORG_ID = "org";
	String FIELD_ISINCLUDESUBORG = "isincludesuborg";
}
