/*
 * Builds a report of HR import and export buttons on form metadata when the control keyed buttonap
 * is clicked, filling three grids: button rows, template plugin rows and per-page error rows. The
 * click handler first fills the shared fields hrImptOperate, apps and clouds, which addkey,
 * builderVal and writeTable read, so those helpers must run only after that step. For each
 * selected page it maps operation keys to operation types, collects enabled plugins from the
 * basedata form and its list, and records each visible button or dropdown item whose operation
 * type is tracked. Plugins gathered per app go to a remote getHiesPlugin service, whose result
 * filters the list plugin column.
 */
package kd.hr.hies.formplugin;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.HiesCommonRes;
import kd.hr.hies.common.dto.Result;
import kd.hr.hies.common.util.MethodUtil;

/**
 * 导入导出按钮钩子分析
 *
 */
@ExcludeFromJacocoGeneratedReport
public class GenerateHRImptButtonAnalysisReporterPlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(GenerateHRImptButtonAnalysisReporterPlugin.class);

    /**
     * Used only by getOpPlugin to load an operation's metadata as a JSON string.
     */
    private MetadataService metadataService = (MetadataService) ServiceFactory.getService(MetadataService.class);

    /**
     * Operation type to localized label for the six tracked import and export types; rebuilt on
     * every click and read by addkey and builderVal, which call it directly and so need it filled
     * first.
     */
    private Map<String, String> hrImptOperate = null;

    /**
     * App id to "number,cloudId", rebuilt on every click; click and writeTable split the value and
     * use part 0, the app number, as the app key.
     */
    private Map<String, String> apps = null;

    /**
     * Cloud id to cloud number, used by writeTable to fill the cloud column from part 1 of an apps
     * value.
     */
    private Map<String, String> clouds = null;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the control keyed buttonap gets a click listener; click checks this key again
        // before writing any grid.
        this.addClickListeners("buttonap");
    }

    @Override
    public void click(EventObject evt) {
        Button bt = (Button) evt.getSource();
        String op = bt.getKey();
        // type picks the page filter in loadAllPages: all, meta (page numbers in val) or app (app
        // numbers in val).
        String type = (String) getModel().getValue("type");
        // 需要查询的导入导出按钮
        hrImptOperate = initHrImptOperate();
        // 所有应用
        apps = initApp();
        // 所有云
        clouds = initCloud();
        // 处理失败的页面
        Map<String, String> errorPageMap = Maps.newHashMapWithExpectedSize(16);
        // 分析所有的应用 {应用<页面编码+插件|对象不是列表页时插件值为空>}
        Map<String, Map<String, List<String>>> appPagePluginMap = Maps.newHashMapWithExpectedSize(16);
        // 分析页所有导入导出按钮
        Map<String, Map<String, String>> allPageMap = Maps.newHashMapWithExpectedSize(16);
        if ("buttonap".equals(op)) {
            // All three grids are emptied before any query, so a rerun, or a run that stops early
            // because no page matches, leaves no rows from an earlier click.
            clearEntry("entryentity");
            clearEntry("entryentity1");
            clearEntry("entryentity2");
            DynamicObjectCollection all = loadAllPages(type);
            // No matching page, including the empty-input cases in loadAllPages, ends the run with
            // the grids left empty and no template rows written.
            if (all.size() == 0) {
                return;
            }
            for (DynamicObject page : all) {
                String pageId = page.getString("id");
                String pageNumber = page.getString("number");
                String bizappid = page.getString("bizappid");
                // Any exception for one page is caught below so the remaining pages are still
                // analyzed; that page then shows up in the error grid.
                try {
                    // 将当前表单的所有操作存储到map中
                    Map<String, String> opTypeMap = getPageOpType(pageId);
                    // The apps value is "number,cloudId", so split[0] is the app number that keys
                    // appPagePluginMap; writeTable rebuilds the same key from bizappid to find the
                    // page's plugins.
                    String[] split = StringUtils.split(apps.get(bizappid), ",");
                    Map<String, List<String>> pagePluginMap = appPagePluginMap.computeIfAbsent(split[0],
                            key -> Maps.newHashMapWithExpectedSize(16));

                    // 记录当前页的插件信息，插件的来源有表单上插件和列表上的插件
                    pagePluginMap.put(pageNumber, getPageListPlugin(pageId));
                    // 获取当前页的导入导出按钮信息
                    Map<String, String> btnMap = getButtonInfo(pageNumber, pageId, opTypeMap, bizappid);

                    // This put runs after the plugin list was stored, so every page in allPageMap
                    // has a plugin list under its app; if getButtonInfo throws, the stored plugin
                    // list still goes to callPluginAnalysis.
                    allPageMap.put(pageNumber, btnMap);
                } catch (Exception e) {
                    LOGGER.info("GenerateHRImptButtonAnalysisReporterPlugin_pageNumber={}", pageNumber);
                    // Keyed by page number with the exception message as value, later written by
                    // writeErrorTable.
                    errorPageMap.put(pageNumber, e.getMessage());
                }
            }
            // Keys of the returned map decide which list plugins writeTable shows.
            Map<String, Object> hiesPluginsMap = callPluginAnalysis(appPagePluginMap);

            writeTable(allPageMap, appPagePluginMap, hiesPluginsMap);
            writeErrorTable(errorPageMap);

            // The template report does not depend on the pages above; it is read from the template
            // configuration table on each click.
            Map<String, String> tplPlugin = getTplPlugin();
            writeTplTable(tplPlugin);
        }
    }

    /**
     * Reads id, number, modeltype and bizappid of form metadata matching a fixed isv value plus a
     * filter chosen by type; type must not be null, as a switch on a null String throws
     * NullPointerException.
     */
    private DynamicObjectCollection loadAllPages(String type) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_formmeta");
        QFilter qFilter = new QFilter("isv", "=", "kingdee");
        switch (type) {
            case "all":
                break;
            case "meta":
                String pageIds = (String) getModel().getValue("val");
                // Example: val "p1,p2" narrows the query to number in [p1, p2].
                String[] splitPageIds = StringUtils.split(pageIds, ",");
                if (splitPageIds.length > 0) {
                    qFilter.and(new QFilter("number", "in", splitPageIds));
                } else {
                    // With no page numbers the condition 1 <> 1 matches nothing, so the query
                    // returns no rows and click stops.
                    qFilter.and(new QFilter("1", "<>", 1));
                    showErrorNotification();
                }
                break;
            case "app":
                String appNumbersText = (String) getModel().getValue("val");
                String[] splitApps = StringUtils.split(appNumbersText, ",");
                if (splitApps.length > 0) {
                    HRBaseServiceHelper bizappHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
                    // App numbers are turned into app ids because page rows store bizappid, not
                    // the app number.
                    DynamicObjectCollection collection = bizappHelper.queryOriginalCollection("id",
                            new QFilter[]{new QFilter("number", "in", splitApps)});
                    List<String> ids = new ArrayList<>(collection.size());
                    collection.forEach(dy -> ids.add(dy.getString("id")));
                    qFilter.and(new QFilter("bizappid", "in", ids));
                } else {
                    qFilter.and(new QFilter("1", "<>", 1));
                    showErrorNotification();
                }
                break;
            // Any other type, like all, adds no filter beyond isv.
            default:
        }
        return helper.queryOriginalCollection("id,number,modeltype,bizappid",
                new QFilter[]{qFilter});
    }

    /**
     * 获取页面上插件
     */
    private List<String> getPageListPlugin(String pageId) {
        // Only BasedataFormAp items contribute: enabled plugins on the form itself, then enabled
        // plugins of each FormAp in its list metadata; other controls are ignored.
        FormMetadata metadata = (FormMetadata) MetadataDao.readMeta(pageId, MetaCategory.Form);
        // A list, so the same class name can appear twice; callPluginAnalysis removes duplicates
        // per app.
        List<String> plugins = new LinkedList<>();
        metadata.getItems().forEach(control -> {
            // 基础资料
            if (control instanceof BasedataFormAp) {
                BasedataFormAp basedataForm = (BasedataFormAp) control;
                basedataForm.getPlugins().forEach(pl -> {
                    if (pl.isEnabled()) {
                        plugins.add(pl.getClassName());
                    }
                });
                if (basedataForm.getListMeta() != null) {
                    // 列表插件
                    basedataForm.getListMeta().getItems().forEach(listControl -> {
                        if (listControl instanceof FormAp) {
                            FormAp formAp = (FormAp) listControl;
                            formAp.getPlugins().forEach(pl -> {
                                if (pl.isEnabled()) {
                                    plugins.add(pl.getClassName());
                                }
                            });
                        }
                    });
                }
            }
        });
        return plugins;
    }

    /**
     * Builds operation key to operation type from the entity metadata; the type, not the key, is
     * what hrImptOperate is keyed by.
     */
    private Map<String, String> getPageOpType(String pageId) {
        Map<String, String> opType = Maps.newHashMapWithExpectedSize(16);
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(pageId, MetaCategory.Entity);
        if (entityMetadata == null) {
            FormMetadata metadata = (FormMetadata) MetadataDao.readMeta(pageId, MetaCategory.Form);
            // Pages whose id is not an entity id are resolved through their form metadata's entity
            // id.
            entityMetadata = (EntityMetadata) MetadataDao.readMeta(metadata.getEntityId(), MetaCategory.Entity);
            if (entityMetadata == null) {
                // No entity by either route: the exception message lands in the error grid for
                // this page.
                throw new KDBizException(ResManager.loadKDString("页面已经被删除。",
                        HiesCommonRes.GenerateHRImptButtonAnalysisReporterPlugin_1.resId(),
                        "hrmp-hies-common", new Object[0]));
            }
        }
        entityMetadata.getItems().forEach(entityItem -> {
            if (entityItem instanceof BaseEntity) {
                BaseEntity baseEntity = (BaseEntity) entityItem;
                // A later item with the same operation key overwrites the earlier type.
                baseEntity.getOperations().forEach(op -> opType.put(op.getKey(), op.getOperationType()));
            } else if (entityItem instanceof QueryEntity) {
                QueryEntity queryEntity = (QueryEntity) entityItem;
                queryEntity.getOperations().forEach(op -> opType.put(op.getKey(), op.getOperationType()));
            }
        });
        return opType;
    }

    /**
     * Returns button label "name(key)" to the value from builderVal, for bar items on the basedata
     * list and for bar items and buttons on the form itself.
     */
    private Map<String, String> getButtonInfo(String pageNumber, String pageId, Map<String, String> opTypeMap, String bizappid) {
        FormMetadata metadata = (FormMetadata) MetadataDao.readMeta(pageId, MetaCategory.Form);
        Map<String, String> btnMap = Maps.newHashMapWithExpectedSize(16);
        metadata.getItems().forEach(control -> {
            if (control instanceof BasedataFormAp) {
                BasedataFormAp basedataForm = (BasedataFormAp) control;
                // Returning here skips only this control inside the forEach; the other controls
                // are still scanned.
                if (basedataForm.getListMeta() == null) {
                    return;
                }

                basedataForm.getListMeta().getItems().forEach(item -> {
                    if (item instanceof BarItemAp) {
                        addkey(pageNumber, item, opTypeMap, btnMap, bizappid);
                    }
                });

            } else if (control instanceof BarItemAp) {
                // Bar items are tested before plain buttons; both go through addkey, which casts
                // the control to ButtonAp.
                addkey(pageNumber, control, opTypeMap, btnMap, bizappid);
            } else if (control instanceof ButtonAp) {
                addkey(pageNumber, control, opTypeMap, btnMap, bizappid);
            }
        });
        return btnMap;
    }

    /**
     * Adds the control and its dropdown items to btnMap when their operation resolves to a tracked
     * type; labels are map keys, so two entries with the same label and key keep only the last
     * value.
     */
    private void addkey(String pageNumber, ControlAp item, Map<String, String> opType, Map<String, String> btnMap, String bizappid) {
        ButtonAp biap = (ButtonAp) item;
        String visibleText = item.getVisible();
        String[] visibleParts = StringUtils.split(visibleText, ",");
        // 不可见或可见参数为空，不处理
        if (item.isInvisible() || ObjectUtils.isEmpty(visibleParts)) {
            return;
        }
        // The operation key is mapped to its operation type; a key missing from the entity gives
        // null, which is never in hrImptOperate.
        String realOpKey = opType.get(biap.getOperationKey());
        if (StringUtils.isNotEmpty(biap.getOperationKey())
                && hrImptOperate.containsKey(realOpKey)) {
            String val = builderVal(pageNumber, biap.getOperationKey(), bizappid, opType);

            // Example key: a button named Import with key btnimport becomes Import(btnimport).
            btnMap.put(biap.getName().getLocaleValue() + '(' + biap.getKey() + ')', val);
        }
        biap.getDropdownItems().forEach(ddl -> {
            String ddlVisible = ddl.getVisible();
            String[] ddlParts = StringUtils.split(ddlVisible, ",");
            // Dropdown items are filtered only on their visible setting; isInvisible is not
            // checked for them.
            if (ObjectUtils.isEmpty(ddlParts)){
                return;
            }
            String ddlRealOpKey = opType.get(ddl.getOperationKey());
            if (StringUtils.isNotEmpty(ddl.getOperationKey())
                    && hrImptOperate.containsKey(ddlRealOpKey)) {
                String val = builderVal(pageNumber, ddl.getOperationKey(), bizappid, opType);

                btnMap.put(ddl.getTitle().getLocaleValue() + '(' + ddl.getKey() + ')', val);
            }
        });
    }

    /**
     * Example: bizappid a1, operation type importdata_hr and one enabled plugin p.X give
     * a1&label(importdata_hr)&p.X plus a line separator; with no enabled plugin the string ends in
     * & and the plugin part is empty.
     */
    private String builderVal(String pageNumber, String opKey, String bizappid, Map<String, String> opType) {
        StringBuilder builder = new StringBuilder();
        String realOpKey = opType.get(opKey);
        // The page number is passed as the entity id when loading the operation's metadata.
        String plugin = getOpPlugin(pageNumber, opKey);
        builder.append(bizappid).append("&").append(hrImptOperate.get(realOpKey))
                .append('(').append(realOpKey)
                .append(')').append("&").append(plugin);
        return builder.toString();
    }

    /**
     * Writes one entryentity row per recorded button, with cloud, app, page, button, operation
     * label and type, plugin flag, operation plugins and list plugins.
     */
    private void writeTable(Map<String, Map<String, String>> allPageMap, Map<String, Map<String, List<String>>> appPagePluginMap, Map<String, Object> hiesPluginsMap) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        allPageMap.forEach((key, btnMap) -> {
            if (btnMap == null) {
                return;
            }
            btnMap.forEach((key2, val2) -> {
                String[] parts = StringUtils.split(val2, "&");
                TableValueSetter valueSetter = new TableValueSetter();
                valueSetter.addField("txtcloud");
                valueSetter.addField("txtapp");
                valueSetter.addField("txtpage");
                valueSetter.addField("txtbtn");
                valueSetter.addField("txtop");
                valueSetter.addField("ckhasplugin");
                valueSetter.addField("txtopplugin");
                valueSetter.addField("txtlistplugin");
                // parts[0] is the bizappid, mapped through apps to "number,cloudId"; part 0 gives
                // the app number and part 1 the cloud id looked up in clouds.
                String appInfo = apps.get(parts[0]);
                String[] splitApp = StringUtils.split(appInfo, ",");
                String appId = splitApp[0];
                // A third part exists only when the operation had at least one enabled plugin,
                // since the plugin part is otherwise empty.
                boolean hasPlugin = parts.length > 2;
                StringBuilder pageListPlugins = new StringBuilder();
                Map<String, List<String>> pagePlugins = appPagePluginMap.get(appId);
                if (pagePlugins != null) {
                    // key is the page number; its list is present because click stores it before
                    // recording the page's buttons.
                    List<String> plugins = pagePlugins.get(key);
                    plugins.forEach(pl -> {
                        // Only list plugins that appear as keys of the remote result are listed,
                        // one per line.
                        if (hiesPluginsMap.containsKey(pl)) {
                            pageListPlugins.append(pl).append(System.lineSeparator());
                        }
                    });
                }
                valueSetter.addRow(
                        clouds.get(splitApp[1]), appId, key, key2, parts[1],
                        hasPlugin, hasPlugin ? parts[2] : "",
                        pageListPlugins.toString()
                );
                // Each row is created with its own batch call.
                model.batchCreateNewEntryRow("entryentity", valueSetter);
            });
        });
    }

    /**
     * 输出导入导出模板插件信息
     */
    private void writeTplTable(Map<String, String> tplPlugin) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // One entryentity1 row per template number from getTplPlugin; templates whose plugin JSON
        // was empty or parsed to no items are absent.
        tplPlugin.forEach((key, val) -> {
            String[] parts = StringUtils.split(val, "&");
            TableValueSetter valueSetter = new TableValueSetter();
            valueSetter.addField("txtbtpl");
            valueSetter.addField("txtentity");
            valueSetter.addField("ddltype");
            valueSetter.addField("txtplugin1");

            // val is "entity&tmpltype&plugins" as built in getTplPlugin; key is the template
            // number. The plugin part is empty when no plugin is enabled, so the split may give
            // only two parts.
            valueSetter.addRow(key, parts[0], parts[1], parts.length > 2 ? parts[2] : "");
            model.batchCreateNewEntryRow("entryentity1", valueSetter);
        });
    }

    private void writeErrorTable(Map<String, String> errorPageMap) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // One entryentity2 row per failed page: the page number and the exception message, which
        // can be null.
        errorPageMap.forEach((key, val) -> {
            TableValueSetter valueSetter = new TableValueSetter();
            valueSetter.addField("txtpage2");
            valueSetter.addField("txterror");

            valueSetter.addRow(key, val);
            model.batchCreateNewEntryRow("entryentity2", valueSetter);
        });
    }

    private Map<String, String> initApp() {
        Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper bizappHelper = new HRBaseServiceHelper("bos_devportal_bizapp");
        // A null filter reads all apps. Example value: an app with number a and cloud id c is
        // stored as "a,c".
        DynamicObjectCollection bizapps = bizappHelper.queryOriginalCollection("id,number,bizcloud", null);
        bizapps.forEach(dy -> map.put(dy.getString("id"), dy.getString("number") + ',' + dy.getString("bizcloud")));
        return map;
    }

    private Map<String, String> initCloud() {
        Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper cloudHelper = new HRBaseServiceHelper("bos_devportal_bizcloud");
        DynamicObjectCollection collection = cloudHelper.queryOriginalCollection("id,number",
                null);
        // Cloud id to cloud number for all clouds, with no filter.
        collection.forEach(dy -> map.put(dy.getString("id"), dy.getString("number")));
        return map;
    }

    /**
     * 获取操作插件
     */
    private String getOpPlugin(String entityId, String operationKey) {
        // Collects class names of enabled plugins in the operation's plugins JSON array, one per
        // line; an empty string means no metadata, no parameter or no enabled plugin.
        StringBuilder opPlugins = new StringBuilder();
        String operateStr = metadataService.loadEntityOperationMeta(entityId, operationKey);

        JSONObject jsonObject = JSONObject.parseObject(operateStr);
        if (jsonObject == null) {
            return "";
        }
        JSONObject parameter = jsonObject.getJSONObject("parameter");
        if (parameter == null) {
            return "";
        }
        // The plugins may live in a nested object, "parameter" inside "parameter"; otherwise they
        // are read from "parameter" itself, as GenerateButtonAnalysisReporterPlugin does.
        JSONObject innerParameter = parameter.getJSONObject("parameter");
        if (innerParameter != null) {
            parameter = innerParameter;
        }
        String pluginstr = parameter.getString("plugins");
        List<Map<String, Object>> plugins =
                JSONObject.parseObject(pluginstr, new TypeReference<List<Map<String, Object>>>() {
                });
        if (plugins != null && plugins.size() > 0) {
            for (Map<String, Object> p : plugins) {
                // Boolean.TRUE.equals makes a missing or non-boolean Enabled value count as
                // disabled.
                if (Boolean.TRUE.equals(p.get("Enabled"))) {
                    opPlugins.append((String) p.get("ClassName")).append(System.lineSeparator());
                }
            }
        }
        return opPlugins.toString();
    }

    /**
     * Maps template number to "entity&tmpltype&plugins"; a repeated template number keeps the last
     * row.
     */
    private Map<String, String> getTplPlugin() {
        Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hies_diaetplconf");
        DynamicObjectCollection collection = helper.queryOriginalCollection(
                "id,number,tmpltype,entity,plugin",
                new QFilter[]{new QFilter("plugin", "!=", " ")});
        collection.forEach(row -> {
            StringBuilder builder = new StringBuilder();
            String pluginstr = row.getString("plugin");
            String number = row.getString("number");
            builder.append(row.getString("entity")).append("&")
                    .append(row.getString("tmpltype")).append("&");
            // The map entry is added only when the plugin JSON parses to a non-empty list; if all
            // its plugins are disabled the plugin part stays empty.
            if (StringUtils.isNotEmpty(pluginstr)) {
                List<Map<String, Object>> plugins =
                        JSONObject.parseObject(pluginstr, new TypeReference<List<Map<String, Object>>>() {
                        });
                if (plugins != null && plugins.size() > 0) {
                    for (Map<String, Object> p : plugins) {
                        if (Boolean.TRUE.equals(p.get("Enabled"))) {
                            builder.append((String) p.get("ClassName")).append(System.lineSeparator());
                        }
                    }
                    map.put(number, builder.toString());
                }
            }
        });
        return map;
    }

    private void showErrorNotification() {
        // Shows a localized error asking the user to fill in the object value; loadAllPages still
        // runs its query, which returns no rows.
        this.getView().showErrorNotification(ResManager.loadKDString("请填写对象值。",
                HiesCommonRes.GenerateHRImptButtonAnalysisReporterPlugin_0.resId(),
                "hrmp-hies-common", new Object[0]));
    }

    private Map<String, String> initHrImptOperate() {
        // Keys are operation types, not operation keys: values from getPageOpType are matched
        // against them. Labels come from the localized resource bundle.
        Map<String, String> paltOperate = Maps.newHashMapWithExpectedSize(16);
        paltOperate.put("importdata_hr", ResManager.loadKDString("导入数据",
                HiesCommonRes.GenerateHRImptButtonAnalysisReporterPlugin_2.resId(),
                "hrmp-hies-common", new Object[0]));
        paltOperate.put("export_from_impttpl_hr", ResManager.loadKDString("按导入模板导出",
                HiesCommonRes.GenerateHRImptButtonAnalysisReporterPlugin_3.resId(),
                "hrmp-hies-common", new Object[0]));
        paltOperate.put("export_from_list_hr", ResManager.loadKDString("按列表导出",
                HiesCommonRes.GenerateHRImptButtonAnalysisReporterPlugin_4.resId(),
                "hrmp-hies-common", new Object[0]));
        paltOperate.put("export_from_expttpl_hr", ResManager.loadKDString("按导出模板导出",
                HiesCommonRes.GenerateHRImptButtonAnalysisReporterPlugin_5.resId(),
                "hrmp-hies-common", new Object[0]));
        paltOperate.put("import_entrydata_hr", ResManager.loadKDString("导入分录数据",
                HiesCommonRes.GenerateHRImptButtonAnalysisReporterPlugin_6.resId(),
                "hrmp-hies-common", new Object[0]));
        paltOperate.put("export_entrydata_hr", ResManager.loadKDString("导出分录数据",
                HiesCommonRes.GenerateHRImptButtonAnalysisReporterPlugin_7.resId(),
                "hrmp-hies-common", new Object[0]));
        return paltOperate;
    }

    private void clearEntry(String entryentity) {
        DynamicObjectCollection all = getModel().getEntryEntity(entryentity);
        // Indices 0 to size-1 select every row, so the whole grid is deleted; an empty grid passes
        // an empty array.
        int[] row = new int[all.size()];
        for (int i = 0; i < all.size(); i++) {
            row[i] = i;
        }
        this.getModel().deleteEntryRows(entryentity, row);
    }

    /**
     * For each app number, unions the plugins of all its pages into a set, which drops duplicates,
     * and calls getHiesPlugin on the app's routed service.
     */
    private Map<String, Object> callPluginAnalysis(Map<String, Map<String, List<String>>> appPagePluginMap) {
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(16);
        appPagePluginMap.forEach((key, val) -> {
            Set<String> plugins = new HashSet<>(16);
            val.values().forEach(it -> it.forEach(it2 -> plugins.add(it2)));
            String routeAppId = MethodUtil.getRouteAppId(key);

            Result result = (Result) DispatchServiceHelper.invokeService("kd.hr.hies.api.servicehelper",
                    routeAppId, "IApiService", "getHiesPlugin", new Object[]{plugins});

            // A failed result is skipped, so that app's list plugins come out empty in the grid;
            // maps from several apps are merged, and a later app's value replaces an earlier one
            // for the same key.
            if (result.isSuccess()) {
                resultMap.putAll((Map) result.getData());
            }
        });
        return resultMap;
    }

}
