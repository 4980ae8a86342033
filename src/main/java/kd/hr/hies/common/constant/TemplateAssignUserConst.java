/*
 * Keys for the user toolbar, buttons and userlist, the user entity and its property, two custom
 * filter keys, and the person fields shown for users.
 */
package kd.hr.hies.common.constant;

public interface TemplateAssignUserConst {
	//工具条
	String TOOLBAR_USER = "toolbar_user";
	//按钮
	String BAR_ADDUSR = "user_new";
	//按钮
	String BAR_DELUSR = "user_del";

	// ---------实体列表模板的特殊控件-----------
	String LIST_USER = "userlist";

	//--------实体列表（用户）--------------
	String ENTITY_USER = "bos_user";
	String PROP_USER_ID = "user";
	/**
	 * The two filter keys, "CustomFilter_UserIds" and "CustomQFilter_UserIds", differ only by the
	 * letter Q, so a value stored under one cannot be read under the other.
	 */
	String CUSTOMFILTER_USERIDS = "CustomFilter_UserIds";
    String CUSTOM_QFILTER_USER = "CustomQFilter_UserIds";

	String FIELD_PERSON_NUMBER = "personnumber";
	String FIELD_PERSON_NAME = "personname";
	String FIELD_POSITION = "position";
	String FIELD_USERORG = "userorg";
	String FIELD_COMPANY = "company";

}
