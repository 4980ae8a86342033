/*
 * Scans form metadata for the pages chosen by the "type" and "val" fields and reports the buttons
 * and dropdown items that run one of six platform import/export operation types, or whose key
 * contains a fragment listed in "txtlikeop". click reloads the lookup maps into fields, loads the
 * pages, and for each page reads its operation types (getPageOpType) and its buttons
 * (getButtonInfo, then addkey). This builds a map per page from button label to an
 * "appId&opName(opType)&plugins" string. writeTable splits that string and resolves app and cloud
 * numbers through the apps and clouds fields, so those must be loaded first. Pages that fail are
 * written with their exception message to the second grid.
 */
package kd.hr.hies.formplugin;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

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
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.HiesCommonRes;

@ExcludeFromJacocoGeneratedReport
public class GenerateButtonAnalysisReporterPlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(GenerateButtonAnalysisReporterPlugin.class);


    private MetadataService metadataService = (MetadataService) ServiceFactory.getService(MetadataService.class);
    /**
     * Maps a platform operation type to its localized display name; addkey reads it, so click must
     * rebuild it before any page is scanned.
     */
    private Map<String, String> paltOperate = null;
    /**
     * Holds the fragments from txtlikeop; each key equals its value, so a fragment entered twice
     * is stored once.
     */
    private Map<String, String> customOp = Maps.newHashMapWithExpectedSize(6);


    /**
     * Maps an application id to "number,cloudId", as built by initApp and split again in
     * writeTable.
     */
    private Map<String, String> apps = null;
    /**
     * Maps a cloud id to its number, used to fill the cloud column from the second part of an apps
     * value.
     */
    private Map<String, String> clouds = null;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the "buttonap" control gets the listener, and click checks that key again before
        // doing any work.
        this.addClickListeners("buttonap");
    }


    @Override
    public void click(EventObject evt) {
        Button bt = (Button) evt.getSource();
        String op = bt.getKey();

        String type = (String) this.getModel().getValue("type");
        String txtlikeop = (String) this.getModel().getValue("txtlikeop");

        // These lookups, and the custom operation fragments, are reloaded on every click so that
        // they reflect the current data. writeTable reads them through the fields.
        paltOperate = this.initPaltOperate();
        // Clearing first keeps fragments from an earlier click from matching now; an empty
        // txtlikeop leaves the map empty, so isLikeCustomOp then returns false for every key.
        customOp.clear();
        if (StringUtils.isNotEmpty(txtlikeop)) {
            // For example, "print,audit" yields the two fragments "print" and "audit".
            String[] split = StringUtils.split(txtlikeop, ",");
            Arrays.asList(split).forEach(item -> customOp.put(item, item));
        }
        apps = this.initApp();
        clouds = this.initCloud();

        // Maps a page number to the message of the exception raised while reading that page.
        Map<String, String> errorPageMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, Map<String/*btn*/, String/*op*/>> allPageMap = Maps.newHashMapWithExpectedSize(16);

        if ("buttonap".equals(op)) {
            // Both grids are emptied first because rows are only appended later, so a second run
            // would otherwise add to the first run's results.
            this.clearEntry("entryentity");
            this.clearEntry("entryentity2");

            DynamicObjectCollection all = this.loadAllPages(type);
            // After the grids are cleared, an empty result stops here, so both grids stay empty.
            if (all.size() == 0) {
                this.getView().showTipNotification("No data.");
                return;
            }
            LOGGER.info("loadAllPages_count={}", all.size());
            for (DynamicObject page : all) {
                String pageId = page.getString("id");
                String pageNumber = page.getString("number");
                String bizappid = page.getString("bizappid");

                // The per-page try lets one unreadable page, such as one whose entity was deleted,
                // be logged and recorded while the scan goes on.
                try {
                    Map<String, String> opTypeMap = this.getPageOpType(pageId);
                    Map<String, String> btnMap = this.getButtonInfo(pageNumber, pageId, opTypeMap, bizappid);
                    // A page without matching buttons is still stored with an empty map;
                    // writeTable adds no rows for it.
                    allPageMap.put(pageNumber, btnMap);
                } catch (Exception e) {
                    LOGGER.info("GenerateButtonAnalysisReporterPlugin_pageNumber={}", pageNumber);
                    errorPageMap.put(pageNumber, e.getMessage());
                }
            }
            this.writeTable(allPageMap);
            this.writeErrorTable(errorPageMap);
        }
    }

    /**
     * 通过元数据加载要分析的页面
     */
    private DynamicObjectCollection loadAllPages(String type) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_formmeta");
        // Every type starts from this isv filter and only narrows it further.
        QFilter qFilter = new QFilter("isv", "=", "kingdee");
        switch (type) {
            case "app":
                String apps = (String) this.getModel().getValue("val");
                String[] splitApps = StringUtils.split(apps, ",");
                // Form metadata stores the application id, so for "app" the entered app numbers
                // are first turned into ids.
                if (splitApps.length > 0) {
                    HRBaseServiceHelper helper1 = new HRBaseServiceHelper("bos_devportal_bizapp");
                    DynamicObjectCollection collection = helper1.queryOriginalCollection("id", new QFilter[]{new QFilter("number", "in", splitApps)});
                    List<String> ids = new ArrayList<>(collection.size());
                    collection.forEach(dy -> ids.add(dy.getString("id")));
                    qFilter.and(new QFilter("bizappid", "in", ids));
                } else {
                    // When the split yields no entries, "1 <> 1" matches no row, so the query
                    // returns nothing and click shows its "No data." tip after this error.
                    qFilter.and(new QFilter("1", "<>", 1));
                    this.showErrorNotification();
                }
                break;
            case "meta":
                String pageIds = (String) this.getModel().getValue("val");
                String[] splitPageIds = StringUtils.split(pageIds, ",");
                if (splitPageIds.length > 0) {
                    qFilter.and(new QFilter("number", "in", splitPageIds));
                } else {
                    qFilter.and(new QFilter("1", "<>", 1));
                    this.showErrorNotification();
                }
                break;
            // "all" and any unrecognized type keep only the isv filter, so every page it matches
            // is analyzed.
            case "all":
            default:
                break;

        }
        // click reads id, number and bizappid from each returned row.
        return helper.queryOriginalCollection("id,number,modeltype,bizappid", new QFilter[]{qFilter});
    }

    /**
     * 获取页面的操作类型
     */
    private Map<String, String> getPageOpType(String pageId) {
        // Maps an operation key to its operation type, such as a key on a page mapped to
        // "importdata".
        Map<String, String> opType = Maps.newHashMapWithExpectedSize(16);

        // The page id is first tried as entity metadata; if none exists it is read as a form and
        // its entity id is followed.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(pageId, MetaCategory.Entity);
        if (entityMetadata == null) {
            FormMetadata metadata = (FormMetadata) MetadataDao.readMeta(pageId, MetaCategory.Form);
            entityMetadata = (EntityMetadata) MetadataDao.readMeta(metadata.getEntityId(), MetaCategory.Entity);
            if (entityMetadata == null) {
                // The exception is caught in click, which records the page and its message for the
                // error grid.
                throw new KDBizException(ResManager.loadKDString("\u9875\u9762\u5df2\u7ecf\u88ab\u5220\u9664\u3002",
                        HiesCommonRes.GenerateButtonAnalysisReporterPlugin_1.resId(), "hrmp-hies-common"));
            }
        }

        // Operations are gathered from every BaseEntity or QueryEntity item; if two items share an
        // operation key, the later one overwrites the earlier.
        entityMetadata.getItems().forEach(xx -> {
            if (xx instanceof BaseEntity) {
                BaseEntity bf = ((BaseEntity) xx);
                bf.getOperations().forEach(op -> opType.put(op.getKey(), op.getOperationType()));
            } else if (xx instanceof QueryEntity) {
                QueryEntity bf = ((QueryEntity) xx);
                bf.getOperations().forEach(op -> opType.put(op.getKey(), op.getOperationType()));
            }
        });

        return opType;
    }

    /**
     * 获取页面的按钮与操作的对应关系
     */
    private Map<String, String> getButtonInfo(String pageNumber, String pageId, Map<String, String> opType, String bizappid) {
        // The same page id is read as form metadata to reach its controls.
        FormMetadata metadata = (FormMetadata) MetadataDao.readMeta(pageId, MetaCategory.Form);

        Map<String, String> btnMap = Maps.newHashMapWithExpectedSize(16);
        metadata.getItems().forEach(xx -> {
            // Base data forms carry list metadata, so toolbar items of that list are also scanned
            // and reported under the same page.
            if (xx instanceof BasedataFormAp) {
                BasedataFormAp bf = ((BasedataFormAp) xx);
                if (bf.getListMeta() == null) {
                    return;
                }
                bf.getListMeta().getItems().forEach(item -> {
                    if (item instanceof BarItemAp) {
                        this.addkey(pageNumber, item, opType, btnMap, bizappid);
                    }
                });
            } else if (xx instanceof BarItemAp) {
                this.addkey(pageNumber, xx, opType, btnMap, bizappid);
            } else if (xx instanceof ButtonAp) {
                this.addkey(pageNumber, xx, opType, btnMap, bizappid);
            }
        });

        // Keys have the form "label(key)", one per reported button or dropdown item.
        return btnMap;
    }


    /**
     * Adds btnMap entries for the button and for each of its dropdown items. The value is
     * "bizappid&displayName(opType)&plugins"; for example, a button in app "A1" whose operation
     * type is "importdata" with one enabled plugin "x.P" gives "A1&<import
     * name>(importdata)&x.P,".
     */
    private void addkey(String pageNumber, ControlAp item, Map<String, String> opType, Map<String, String> btnMap, String bizappid) {
        ButtonAp biap = (ButtonAp) item;

        String visible0 = item.getVisible();
        String[] split0 = StringUtils.split(visible0, ",");

        // A button that is marked invisible or whose visible string has no comma-separated entries
        // is skipped along with all its dropdown items, since the return comes before them.
        if (item.isInvisible() || ObjectUtils.isEmpty(split0)) {
            return;
        }

        // This is null when the operation key is not in the entity's operations; paltOperate has
        // no null key, so only a custom fragment match can then include the button.
        String realOpKey = opType.get(biap.getOperationKey());
        StringBuilder builder = new StringBuilder();

        // A button qualifies only if it has an operation key and either its operation type is a
        // platform type or its own key contains a custom fragment.
        if (StringUtils.isNotEmpty(biap.getOperationKey()) && (this.paltOperate.containsKey(realOpKey)
                || this.isLikeCustomOp(biap.getKey()))) {
            String plugin = "";
            // Only the import operation type has its enabled plugin classes looked up; others
            // leave the third part empty.
            if ("importdata".equalsIgnoreCase(realOpKey)) {
                plugin = this.getPlugin(pageNumber, biap.getOperationKey());
            }

            String opkey = this.paltOperate.get(realOpKey);
            // A button matched only by a custom fragment has no platform name, so its own key is
            // shown instead.
            if (StringUtils.isEmpty(opkey)) {
                opkey = biap.getKey();
            }

            // A null realOpKey is appended as the text "null".
            builder.append(bizappid).append("&").append(opkey)
                    .append('(').append(realOpKey).append(')')
                    .append("&").append(plugin);

            // A repeated label and key on one page overwrites the earlier entry.
            btnMap.put(biap.getName().getLocaleValue() + '(' + biap.getKey() + ')', builder.toString());
        }

        // Dropdown items are checked whether or not the parent button qualified, and only their
        // visible string gates them.
        biap.getDropdownItems().forEach(ddl -> {

            String visible = ddl.getVisible();
            String[] split = StringUtils.split(visible, ",");
            if (ObjectUtils.isEmpty(split)) {
                return;
            }
            String realOpKey2 = opType.get(ddl.getOperationKey());

            StringBuilder builder2 = new StringBuilder();

            if (StringUtils.isNotEmpty(ddl.getOperationKey()) && (this.paltOperate.containsKey(realOpKey2)
                    || this.isLikeCustomOp(ddl.getKey()))) {
                String plugin = "";
                if ("importdata".equalsIgnoreCase(realOpKey2)) {
                    plugin = this.getPlugin(pageNumber, ddl.getOperationKey());
                }

                String opkey = this.paltOperate.get(realOpKey2);
                if (StringUtils.isEmpty(opkey)) {
                    opkey = ddl.getKey();
                }
                builder2.append(bizappid).append("&").append(opkey)
                        .append('(').append(realOpKey2).append(')')
                        .append("&").append(plugin);

                // Dropdown items are labelled by their title rather than a name.
                btnMap.put(ddl.getTitle().getLocaleValue() + '(' + ddl.getKey() + ')', builder2.toString());
            }
        });
    }


    private void writeTable(Map<String, Map<String, String>> allPageMap) {
        // cloud,app,page,btn,op,hasplugin,plugin

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        allPageMap.forEach((key, btnMap) -> {
            if (btnMap == null) {
                return;
            }

            btnMap.forEach((key2, val2) -> {
                // The -1 limit keeps a trailing empty plugin part, so "A1&X(importdata)&" splits
                // into three tokens: "A1", "X(importdata)" and "".
                String[] split = val2.split("&", -1);
                TableValueSetter vs = new TableValueSetter();
                vs.addField("txtcloud");
                vs.addField("txtapp");
                vs.addField("txtpage");
                vs.addField("txtbtn");
                vs.addField("txtop");
                vs.addField("ckhasplugin");
                vs.addField("txtplugin");

                String appInfo = apps.get(split[0]);
                // An application missing from apps falls back to ",", which splits into two empty
                // strings and leaves the app cell empty.
                String[] splitApp = (appInfo == null ? "," : appInfo).split(",", -1);
                // hasPlugin depends only on whether a non-empty third token exists, not on which
                // operation type it came from.
                boolean hasPlugin = split.length > 2 && StringUtils.isNotEmpty(split[2]);
                // Columns are cloud, app, page number, button label, operation text, plugin flag
                // and plugin list, in the field order added above.
                vs.addRow(new Object[]{clouds.get(splitApp[1]), splitApp[0], key, key2, split[1], hasPlugin, hasPlugin ? split[2] : ""});

                // Each row is created with its own batch call.
                model.batchCreateNewEntryRow("entryentity", vs);
            });

        });

    }

    /**
     * Writes one row per page, with only cloud, app and page, reusing the first grid.
     */
    private void writeTableForPage(Map<String, Map<String, String>> allPageMap) {
        // cloud,app,page

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        allPageMap.forEach((key, btnMap) -> {
            if (ObjectUtils.isEmpty(btnMap)) {
                return;
            }
            // Any value will do, since every value in one page's map starts with the same
            // bizappid.
            Object val2 = btnMap.values().toArray()[0];

            String[] split = StringUtils.split(String.valueOf(val2), "&");

            String appInfo = apps.get(split[0]);

            TableValueSetter vs = new TableValueSetter();
            vs.addField("txtcloud");
            vs.addField("txtapp");
            vs.addField("txtpage");
            String[] splitApp = StringUtils.split(appInfo, ",");

            vs.addRow(new Object[]{clouds.get(splitApp[1]), splitApp[0], key});

            model.batchCreateNewEntryRow("entryentity", vs);
        });
    }

    /**
     * Writes one row per failed page into the second grid with the page number and the error
     * message.
     */
    private void writeErrorTable(Map<String, String> errorPageMap) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        errorPageMap.forEach((key, val) -> {
            TableValueSetter vs = new TableValueSetter();
            vs.addField("txtpage2");
            vs.addField("txterror");
            vs.addRow(new Object[]{key, val});

            model.batchCreateNewEntryRow("entryentity2", vs);
        });
    }


    /**
     * Loads every application without a filter. For example, id "100" with number "hr" and cloud
     * "200" is stored as "hr,200".
     */
    private Map<String, String> initApp() {
        Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper helper1 = new HRBaseServiceHelper("bos_devportal_bizapp");
        DynamicObjectCollection apps = helper1.queryOriginalCollection("id,number,bizcloud", null);
        apps.forEach(dy -> map.put(dy.getString("id"), dy.getString("number") + ',' + dy.getString("bizcloud")));
        return map;
    }

    /**
     * Loads every cloud without a filter, mapping its id to its number.
     */
    private Map<String, String> initCloud() {
        Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
        HRBaseServiceHelper clouds = new HRBaseServiceHelper("bos_devportal_bizcloud");
        DynamicObjectCollection collection = clouds.queryOriginalCollection("id,number", null);
        collection.forEach(dy -> map.put(dy.getString("id"), dy.getString("number")));
        return map;
    }

    /**
     * Is called with the page number as the entity id. It reads the operation's JSON, takes
     * parameter.plugins as a JSON string holding a list of objects, and joins the ClassName of
     * each enabled one.
     */
    private String getPlugin(String entityId, String operationKey) {
        StringBuilder opPlugins = new StringBuilder();
        String operateStr = metadataService.loadEntityOperationMeta(entityId, operationKey);
        JSONObject jsonObject = JSONObject.parseObject(operateStr);
        // Missing operation JSON, or JSON without a parameter object, yields an empty list, which
        // writeTable shows as no plugin.
        if (jsonObject == null) {
            return "";
        }
        JSONObject parameter = jsonObject.getJSONObject("parameter");
        if (parameter == null) {
            return "";
        }
        String pluginstr = parameter.getString("plugins");
        List<Map<String, Object>> plugins = JSONObject.parseObject(pluginstr, new TypeReference<List<Map<String, Object>>>() {
        });
        if (plugins != null && plugins.size() > 0) {
            for (Map<String, Object> p : plugins) {
                // Only a Boolean true counts; a missing flag or any other value leaves the plugin
                // out.
                if (Boolean.TRUE.equals(p.get("Enabled"))) {
                    // Each name is followed by a comma, so two enabled plugins "a.P1" and "b.P2"
                    // give "a.P1,b.P2,".
                    opPlugins.append((String) p.get("ClassName")).append(",");
                }
            }
        }

        return opPlugins.toString();
    }


    private void showErrorNotification() {
        this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u586b\u5199\u5bf9\u8c61\u503c\u3002",
                HiesCommonRes.GenerateButtonAnalysisReporterPlugin_0.resId(), "hrmp-hies-common"));
    }

    /**
     * Holds the six platform operation types that are reported without a custom fragment match,
     * each mapped to a localized name.
     */
    private Map<String, String> initPaltOperate() {

        Map<String, String> paltOperate1 = Maps.newHashMapWithExpectedSize(16);
        paltOperate1.put("importdata", ResManager.loadKDString("\u5bfc\u5165\u6570\u636e",
                HiesCommonRes.GenerateButtonAnalysisReporterPlugin_2.resId(), "hrmp-hies-common"));
        paltOperate1.put("exportlist", ResManager.loadKDString("\u5bfc\u51fa\u6570\u636e\uff08\u6309\u5bfc\u5165\u6a21\u677f\uff09",
                HiesCommonRes.GenerateButtonAnalysisReporterPlugin_3.resId(), "hrmp-hies-common"));
        paltOperate1.put("exportlistbyselectfields", ResManager.loadKDString("\u5bfc\u51fa\u6570\u636e\uff08\u6309\u5217\u8868\uff09",
                HiesCommonRes.GenerateButtonAnalysisReporterPlugin_4.resId(), "hrmp-hies-common"));
        paltOperate1.put("exportlist_expt", ResManager.loadKDString("\u5bfc\u51fa\u6570\u636e\uff08\u6309\u5bfc\u51fa\u6a21\u677f\uff09",
                HiesCommonRes.GenerateButtonAnalysisReporterPlugin_5.resId(), "hrmp-hies-common"));
        paltOperate1.put("importentry", ResManager.loadKDString("\u5355\u636e\u4f53\u5bfc\u5165",
                HiesCommonRes.GenerateButtonAnalysisReporterPlugin_6.resId(), "hrmp-hies-common"));
        paltOperate1.put("exportentry", ResManager.loadKDString("\u5bfc\u51fa\u5355\u636e\u4f53\u6570\u636e",
                HiesCommonRes.GenerateButtonAnalysisReporterPlugin_7.resId(), "hrmp-hies-common"));

        return paltOperate1;
    }

    /**
     * Builds the indices 0 to n-1 so that all rows of the entry are deleted in one call; an empty
     * entry gives an empty array.
     */
    private void clearEntry(String entryentity) {
        DynamicObjectCollection all = getModel().getEntryEntity(entryentity);
        int[] row = new int[all.size()];
        for (int i = 0; i < all.size(); i++) {
            row[i] = i;
        }
        getModel().deleteEntryRows(entryentity, row);
    }

    /**
     * A substring match: fragment "imp" matches the key "btnimport". The first fragment found
     * returns true.
     */
    private boolean isLikeCustomOp(String btnKey) {
        for (String key : customOp.keySet()) {
            if (btnKey.contains(key)) {
                return true;
            }
        }
        return false;
    }
}
