/*
 * Keys for the role toolbar, buttons and rolelist. Roles have two entity keys: one for the role
 * list object and one for the assign-role form.
 */
package kd.hr.hies.common.constant;

public interface TemplateAssignRoleConst {
	//工具条
	String TOOLBAR_ROLE = "toolbar_role";
	//按钮
	String BAR_ADDROLE = "role_new";
	//按钮
	String BAR_DELROLE = "role_del";

	// ---------实体列表模板的特殊控件-----------
	String LIST_ROLE = "rolelist";

	//--------实体对象（角色）--------------
	String ENTITY_ROLELIST = "hrcs_rolelist";

	//--------实体列表（分配角色）--------------
	String FORM_ENTITY_ROLE = "perm_role";
	String PROP_ROLE_ID = "role";
}
