/*
 * Reports whether any template configuration record in "hies_diaetplconf" for the given entity has
 * tree entry rows marked as a virtual field and as imported, with all three conditions passed
 * together to one existence query.
 */
package kd.hr.hies.common.util;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRQFilterHelper;

public class TemplateHelper {
	
	private static final HRBaseServiceHelper templateCfgHelper = new HRBaseServiceHelper("hies_diaetplconf");
	
	/**
	 * 判断该实体下是否存在需导入的虚拟字段
	 */
	public static boolean isExistsVirField(String entityNumber) {
		QFilter entityFilter = HRQFilterHelper.buildEql("entity", entityNumber);
		QFilter isVirFieldFilter = HRQFilterHelper.buildEql("tpltreeentryentity.isvirfield", "1");
		QFilter isImportFieldFilter = HRQFilterHelper.buildEql("tpltreeentryentity.isimport", "1");
		return templateCfgHelper.isExists(new QFilter[] {entityFilter,isVirFieldFilter,isImportFieldFilter });
	}

}
