/*
 * Control keys for the sub-entity toolbar, buttons and entityrelation list, plus the entity and
 * property used to pick sub-entities.
 */
package kd.hr.hies.common.constant;

public interface TemplateAddSubEntityConst {
	//工具条
	public static final String TOOLBAR_SUBENTITY = "toolbar_subentity";
	//按钮
	public static final String BAR_ADDSUBENTITY = "subentity_new";
	//按钮
	public static final String BAR_DELSUBENTITY = "subentity_del";

	// ---------实体列表模板的特殊控件-----------
	public static final String LIST_SUBENTITY = "entityrelation";

	//--------实体列表（实体对象）--------------
	public static final String ENTITY_OBJ = "hbp_entityobject";
	/**
	 * "rentity" is the same field that HIESConstant.ENTITY_RELATION_ENTITY_NUM reads as
	 * rentity.number.
	 */
	public static final String PROP_SUBENTITY_ID = "rentity";
}
