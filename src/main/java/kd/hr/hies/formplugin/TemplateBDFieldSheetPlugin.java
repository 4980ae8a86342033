/*
 * Builds a tabbed picker for base-data fields. After binding, it reads the "customTabPages" JSON
 * array passed in by the caller and adds one tab per entry, each holding a flex panel and an
 * embedded "hies_basedatafield" form that receives any earlier selection. On OK, it reads each
 * tab's selection from the page cache under that tab's key. It returns nothing if any tab has no
 * selection; otherwise it sends the combined values and names to the parent. The single-tab and
 * multi-tab cases use different string formats, both for the incoming "sheetbdfields" parameter
 * and for the returned data.
 */
package kd.hr.hies.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.dto.CustomTabPage;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * @Description: 选择基础资料字段
 */
@ExcludeFromJacocoGeneratedReport
public class TemplateBDFieldSheetPlugin extends AbstractFormPlugin {

    private static final String KEY_PANEL_SUFFIX = "panel";
    private static final String FCONTROL_TABPAGEAP = "tabap";
    /**
     * Custom parameter holding a JSON array of objects, each carrying the tab key and tab name
     * entries named below; it is read both when building the tabs and when OK is clicked.
     */
    public static final String PARAM_CUSTOM_TABPAGES = "customTabPages";
    public static final String TAB_PAGEKEY = "tabPageKey";
    public static final String TAB_PAGENAME = "tabPageName";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONArray customTabPages = (JSONArray) customParams.get(PARAM_CUSTOM_TABPAGES);
        // A missing or empty tab array adds no tabs, so the dialog shows only its static layout.
        if (CollectionUtils.isNotEmpty(customTabPages)) {
            String selectFieldValues = (String)customParams.get("sheetbdfields");
            int tabSize = customTabPages.size();
            // With more than one tab, "sheetbdfields" is parsed as a JSON object keyed by tab key;
            // for example {"a":"x,y","b":"z"} gives tab a "x,y" and tab b "z". With one tab, the
            // raw string is passed through unchanged.
            if(tabSize > 1){
                // The empty default means every tab receives null as its earlier selection when
                // "sheetbdfields" is blank.
                Map<String, String> selectFieldMap = new HashMap<>(tabSize);
                if(StringUtils.isNotBlank(selectFieldValues)){
                    selectFieldMap = JSON.parseObject(selectFieldValues, new TypeReference<LinkedHashMap<String, String>>() {});
                }
                for (Object customTabPage : customTabPages) {
                    JSONObject jsonObject = (JSONObject) customTabPage;
                    String tabPageKey = jsonObject.getString(TAB_PAGEKEY);
                    addTabPage(this.getView(), new CustomTabPage(tabPageKey,
                            jsonObject.getString(TAB_PAGENAME)), selectFieldMap.get(tabPageKey));
                }
            }else{
                // Only a size of exactly one reaches this branch, because the empty case is
                // excluded above.
                JSONObject jsonObject = (JSONObject) customTabPages.get(0);
                String tabPageKey = jsonObject.getString(TAB_PAGEKEY);
                addTabPage(this.getView(), new CustomTabPage(tabPageKey,
                        jsonObject.getString(TAB_PAGENAME)), selectFieldValues);
            }
        }
    }

    /**
     * Creates tab metadata whose id and key are both the tab key, plus a flex panel keyed as the
     * tab key followed by "panel". It adds the created tab control to the "tabap" container and
     * refreshes that container, then embeds the field form into the new tab.
     */
    public void addTabPage(IFormView formView, CustomTabPage tabPage, String selectFieldValues) {
        Container container = (Container) this.getView().getControl(FCONTROL_TABPAGEAP);
        TabPageAp tabPageAp = new TabPageAp();
        tabPageAp.setId(tabPage.getTabPageKey());
        tabPageAp.setKey(tabPage.getTabPageKey());
        tabPageAp.setName(new LocaleString(tabPage.getTabPageName()));
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(tabPage.getTabPageKey()+"panel");
        flexPanelAp.setId(tabPage.getTabPageKey()+"panel");
        flexPanelAp.createControl();
        tabPageAp.getItems().add(flexPanelAp);
        container.addControls(Lists.newArrayList(tabPageAp.createControl()));
        formView.updateView(FCONTROL_TABPAGEAP);
        showFormInContainer(tabPage.getTabPageKey(), selectFieldValues);
    }

    /**
     * Opens "hies_basedatafield" inside the container whose key equals the tab key, so each tab
     * hosts its own instance. That instance gets the tab key as "baseDataKey" and the earlier
     * selection as "sheetbdfields".
     */
    public void showFormInContainer(String tabPageKey, String selectFieldValues) {
        Map<String, Object> param = Maps.newHashMapWithExpectedSize(1);
        param.put("formId", "hies_basedatafield");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(10);
        customParams.put("baseDataKey", tabPageKey);
        customParams.put("sheetbdfields", selectFieldValues);
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(tabPageKey);
        this.getView().showForm(showParameter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
            Map<String, Object> customParams =
                    this.getView().getFormShowParameter().getCustomParams();
            JSONArray customTabPages = (JSONArray) customParams.get(PARAM_CUSTOM_TABPAGES);
            if (CollectionUtils.isEmpty(customTabPages)) {
                return;
            }
            int baseDataTypeSize = customTabPages.size();
            Map<String, String> selectFieldResult = new LinkedHashMap<>(baseDataTypeSize);
            Map<String, String> selectFieldNameResult = new LinkedHashMap<>(baseDataTypeSize);
            HashMap<String, String> returnMap = Maps.newHashMapWithExpectedSize(2);
            Set<String> noSelectFieldTabs = new HashSet<>(baseDataTypeSize);
            for (Object customTabPage : customTabPages) {
                JSONObject jsonObject = (JSONObject) customTabPage;
                String tabPageKey = jsonObject.getString(TAB_PAGEKEY);
                // Each tab's cached entry is a JSON object whose "selectfieldvalue" and
                // "selectfieldname" entries are read below; a blank entry marks the tab as having
                // no selection.
                String selectFields = getPageCache().get(tabPageKey);
                if(StringUtils.isNotBlank(selectFields)){
                    // Once one tab lacks a selection, later tabs are not parsed, because the check
                    // after the loop discards the results anyway.
                    if (!CollectionUtils.isEmpty(noSelectFieldTabs)){
                        continue;
                    }
                    Map<String, String> selectFieldMap = JSON.parseObject(selectFields, new TypeReference<LinkedHashMap<String, String>>() {});
                    selectFieldResult.put(tabPageKey, selectFieldMap.get("selectfieldvalue"));
                    // Values are keyed by tab key, while names are keyed by tab display name for
                    // the readable summary.
                    selectFieldNameResult.put(jsonObject.getString(TAB_PAGENAME), selectFieldMap.get("selectfieldname"));
                }else{
                    noSelectFieldTabs.add(jsonObject.getString(TAB_PAGENAME));
                }
            }
            // Any tab without a selection shows a tip and keeps the dialog open, so the parent
            // receives nothing.
            if(CollectionUtils.isNotEmpty(noSelectFieldTabs)){
                this.getView().showTipNotification(ResManager.loadKDString("请至少勾选一个字段。", HiesCommonRes.TemplateBDFieldSheetPlugin_0.resId(), "hrmp-hies-common", new Object[0]));
                return;
            }
            if(MapUtils.isNotEmpty(selectFieldResult)){
                // With one tab the plain selection string is returned, since joining a single
                // value adds no comma. With several tabs a JSON object keyed by tab key is
                // returned, such as {"a":"x,y","b":"z"}.
                if(baseDataTypeSize == 1){
                    returnMap.put("selectfieldvalue", Joiner.on(",").join(selectFieldResult.values()));
                }else{
                    returnMap.put("selectfieldvalue", JSON.toJSONString(selectFieldResult));
                }
            }
            if(MapUtils.isNotEmpty(selectFieldNameResult)){
                if(baseDataTypeSize == 1){
                    returnMap.put("selectfieldname", Joiner.on(",").join(selectFieldNameResult.values()));
                }else{
                    // Builds one "name：fields" part per tab and joins the parts with "。", adding a
                    // trailing "。"; tabs A and B give "A：n1。B：n2。".
                    List<String> selectFieldNames = new ArrayList<>(selectFieldNameResult.size());
                    for (Map.Entry<String, String> entry : selectFieldNameResult.entrySet()) {
                        selectFieldNames.add(entry.getKey().concat("：").concat(entry.getValue()));
                    }
                    String sign = "。";
                    returnMap.put("selectfieldname", String.join(sign, selectFieldNames).concat(sign));
                }
            }
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        } else if ("btncancel".equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }
    }
}
