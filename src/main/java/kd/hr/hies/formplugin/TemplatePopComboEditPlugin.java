/*
 * Multi-select popup for enumeration values. When new data is created, it adds one entry row per
 * element of the "items" parameter, holding a caption and a value. After binding, it preselects
 * rows whose value appears in the "values" parameter. On OK, it returns the selected values as a
 * list of strings, after requiring at least one selection for export templates and enforcing the
 * "maxselect" cap.
 */
package kd.hr.hies.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.HiesCommonRes;

/**
 * @Description 枚举值选择控件
 */
@ExcludeFromJacocoGeneratedReport
public class TemplatePopComboEditPlugin extends AbstractFormPlugin {

    private static final String ENTRYENTITY = "entryentity";

    private static final String VALUE = "value";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter params = this.getView().getFormShowParameter();
        JSONArray items = (JSONArray) params.getCustomParam("items");
        if (items == null || items.isEmpty()) {
            return;
        }
        
        // Rows are created in one batch and then filled by position, so row i takes items[i].
        getModel().batchCreateNewEntryRow(ENTRYENTITY, items.size());
        DynamicObjectCollection dynColl = getModel().getEntryEntity(ENTRYENTITY);
        int i = 0;
        String lang = RequestContext.get().getLang().name();
        for (DynamicObject dyn : dynColl) {
            JSONObject item = items.getJSONObject(i);
            Object caption = item.get("caption");
            // A caption may be a map keyed by the request language's enum name, from which the
            // current language's text is taken; any other caption is stored as is.
            dyn.set("name", caption instanceof Map ? ((Map) caption).get(lang) : caption);
            dyn.set(VALUE, item.getString(VALUE));
            ++i;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter params = this.getView().getFormShowParameter();
        JSONArray values = (JSONArray) params.getCustomParam("values");
        DynamicObjectCollection dynColl = getModel().getEntryEntity(ENTRYENTITY);
        int i = 0;
        List<Integer> selectRowKeys = new ArrayList<>(10);
        for (DynamicObject dyn : dynColl) {
            Object val = dyn.getString(VALUE);
            // The row value is a string, so only string elements of "values" can match under
            // JSONArray.contains; a null "values" selects nothing.
            if (values != null && values.contains(val)) {
                selectRowKeys.add(i);
            }
            ++i;
        }
        if (!selectRowKeys.isEmpty()) {
            EntryGrid grid = (EntryGrid) this.getControl(ENTRYENTITY);
            int[] selRks = new int[selectRowKeys.size()];
            i = 0;
            for (Integer rk : selectRowKeys) {
                selRks[i++] = rk;
            }
            // Selects every matching row and puts focus on the first one; matches at rows 1 and 3
            // give selRks [1, 3] with focus on row 1.
            grid.selectRows(selRks, selectRowKeys.get(0));

        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctlSource = (Control) evt.getSource();
        if ("btnok".equals(ctlSource.getKey())) {
            IFormView view = this.getView();
            FormShowParameter params = view.getFormShowParameter();

            // The caller must supply "maxselect" as an Integer; unboxing a missing value throws
            // before any check runs.
            int maxselect = (Integer) params.getCustomParam("maxselect");
            List<String> values = new ArrayList<>(10);
            AbstractGrid grid = (AbstractGrid) this.getControl(ENTRYENTITY);
            IDataModel model = this.getModel();
            // Values are collected in the order the grid reports its selected rows, each read from
            // the value column of that row.
            for (int i : grid.getEntryState().getSelectedRows()) {
                values.add((String) model.getValue(VALUE, i));
            }
            
            // Only export templates require a selection; for any other type an empty list can be
            // returned.
            if("EXPT".equals(params.getCustomParam("tmpltype")) && values.isEmpty()){
                view.showErrorNotification(ResManager.loadKDString("请至少勾选一个属性。", HiesCommonRes.TemplatePopComboEditPlugin_0.resId(), "hrmp-hies-common", new Object[0]));
                return;
            }
            
            // Selecting more than the cap shows a tip and keeps the popup open; for example
            // maxselect 3 with 4 rows selected.
            if (values.size() > maxselect) {
            	String msgfmt = ResManager.loadKDString("最多支持选择%s条数据。", HiesCommonRes.TemplatePopComboEditPlugin_1.resId(), "hrmp-hies-common", new Object[0]);
                view.showTipNotification(String.format(msgfmt, maxselect));
                return;
            }
            view.returnDataToParent(values);
            view.close();
        }
    }

}
