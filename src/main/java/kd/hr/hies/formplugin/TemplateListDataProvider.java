/*
 * Post-processes each page of template configuration list rows after the base provider loads them.
 * For each row it fills "description" with an apply-scope item taken from the "hies_diaetplconf"
 * metadata, defaults an empty query entity to the row's main entity, and blanks the import type on
 * export templates.
 */
package kd.hr.hies.formplugin;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * @Description 模板配置列表DataProvider
 */
@ExcludeFromJacocoGeneratedReport
public class TemplateListDataProvider extends ListDataProvider {

    private static final String KEY_TPLAPPLYSCOPE = "description";

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        if (rows.isEmpty()) {
            return rows;
        }
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hies_diaetplconf");
        for (DynamicObject row : rows) {
            // Rows whose allocation policy is "0" show that policy's own combo item named "0". All
            // other rows show the multi-select combo item matching their applyscope string.
            if ("0".equals(row.get("allocationpolicy"))) {
                row.set(KEY_TPLAPPLYSCOPE, ((ComboProp) mainType.getAllFields().get("allocationpolicy")).getItemByName("0"));
            } else {
                String applyScope = row.getString("applyscope");
                row.set(KEY_TPLAPPLYSCOPE, ((MulComboProp) mainType.getAllFields().get("applyscope")).getItemByName(applyScope));
            }

            Object queryEntity = row.get("queryentity");
            Object mainEntity = row.get("entity");
            // A row with no query entity displays its main entity in that column instead.
            if(Objects.isNull(queryEntity)){
                row.set("queryentity", mainEntity);
            }
            // Rows of type "EXPT" show an empty import type.
            boolean isExport = "EXPT".equals(row.getString("tmpltype"));
            if (isExport) {
                row.set("importtype", "");
            }
        }
        return rows;
    }

}
