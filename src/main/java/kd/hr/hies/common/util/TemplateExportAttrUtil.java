/*
 * Builds, caches and records the reference attributes that an export template may write out for a
 * basedata field. cacheRefProps computes the options with getF7ReferAttrs and stores them as JSON
 * in a view's page cache under "refprops_" + entity + "." + field name. getRefProps reads them
 * back, so the options must be cached on the view that showSelectExportPropForm and
 * getExportPropsDisplayName pass in as the parent view. showSelectExportPropForm opens a modal
 * picker fed by those cached options and the row's saved selection. setExportProps writes the
 * chosen keys and their captions back into an entry row.
 */
package kd.hr.hies.common.util;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hies.common.HiesCommonRes;

/**
 * 导出模板属性设置
 */
@ExcludeFromJacocoGeneratedReport
public class TemplateExportAttrUtil {

    /**
     * Custom-parameter keys read by the picker form for the selection limit, the option list and
     * the preselected values.
     */
    private static final String  BOS_POPCOMBO_MAXSELECT     = "maxselect";
    private static final String  BOS_POPCOMBO_ITEMS         = "items";
    private static final String  BOS_POPCOMBO_VALUES        = "values";

    /**
     * Action id given to the close callback, so the plugin can tell results from this picker apart
     * from other returns.
     */
    private static final String  CALLBACK_SELECTREFPROPS    = "selectrefprops";


    /**
     * The field number comes from the current tree entry row, but the entity always comes from the
     * childentity column of row 0. When nothing is cached for that field, getRefProps gives an
     * empty list and the picker still opens, with no items.
     */
    public static void showSelectExportPropForm(IFormView view, IFormPlugin plugin) {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption(ResManager.loadKDString("选择属性", HiesCommonRes.TemplateExportAttrUtil_1.resId(), "hrmp-hies-common"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("hies_popcombo");
        // 设置最多选多少个
        showParameter.setCustomParam(BOS_POPCOMBO_MAXSELECT, 20);
        // 获取关联属性的数据项
        int entryCurrentRowIndex = view.getModel().getEntryCurrentRowIndex("treeentryentity");
        // String.valueOf turns a missing value into "null", so the lookup key becomes
        // "refprops_<entity>.null" and finds no options.
        String propName = String.valueOf(view.getModel().getValue("fieldnumber", entryCurrentRowIndex));
        String entityNumber = (String) view.getModel().getEntryRowEntity("treeentryentity", 0).get("childentity");
        List<ComboItem> comboItems = getRefProps(entityNumber, propName, view.getParentView());
        if (comboItems == null) {
            return;
        }
        showParameter.setCustomParam(BOS_POPCOMBO_ITEMS, comboItems);
        // 获取关联属性的选中项
        String valStr = (String) view.getModel().getValue("exptattrtemp");
        if(StringUtils.isNotBlank(valStr)) {
        	// The saved selection is a comma-joined key list: "number,name" is preselected as
        	// [number, name].
        	showParameter.setCustomParam(BOS_POPCOMBO_VALUES, Arrays.asList(valStr.split(",")));
        }

        // The template type is read from the parent view's model and handed to the picker as a
        // custom parameter.
        String templatetype = (String) view.getParentView().getModel().getValue("tmpltype");
        showParameter.setCustomParam("tmpltype", templatetype);

        showParameter.setCloseCallBack(new CloseCallBack(plugin, CALLBACK_SELECTREFPROPS));
        view.showForm(showParameter);
    }


    /**
     * 缓存关联属性数据
     */
    public static void cacheRefProps(IDataModel model, String entityId, IDataEntityProperty fldProperty, IFormView view) {
        // Caches nothing for non-basedata fields or for templates of type "IMPT"; for those fields
        // getRefProps later returns an empty list. Example key: entity "e1" and field "f1" are
        // stored under "refprops_e1.f1".
        if (!(fldProperty instanceof IBasedataField)) {
            return;
        }
        // 导入模板引用属性为纯导入的都不能存在关联属性
        String templateType = (String) view.getModel().getValue("tmpltype");
        if ("IMPT".equals(templateType)) {
            return;
        }
        List<ComboItem> refItems = getF7ReferAttrs(fldProperty);
        view.getPageCache().put("refprops_" + entityId + "." + fldProperty.getName(), SerializationUtils.toJsonString(refItems));
    }

    /**
     * The property must be an IBasedataField whose complex type is a BasedataEntityType, or the
     * casts fail. Item-class and flex fields get fixed name and number options, and HR query
     * fields get fixed number and name options. Other fields get each exportable, non-system,
     * non-attachment property of the referenced type, captioned by its display name or else its
     * name. A combined "number_name" option is appended when the type's main props hold both name
     * and number, and "id" when they hold neither.
     */
    public static List<ComboItem> getF7ReferAttrs(IDataEntityProperty fldProperty) {
        List<ComboItem> refItems = new LinkedList<>();
        BasedataEntityType type = (BasedataEntityType) ((IBasedataField) fldProperty).getComplexType();
        if (fldProperty instanceof ItemClassProp || fldProperty instanceof FlexProp) {
            // 物料分类添加上名称和编码两个固定属性
            refItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("名称",HiesCommonRes.TemplateExportAttrUtil_2.resId(), "hrmp-hies-common")), "name"));
            refItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("编码",HiesCommonRes.TemplateExportAttrUtil_3.resId(), "hrmp-hies-common")), "number"));
        } else if(fldProperty instanceof IQueryProp){
            refItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("工号",HiesCommonRes.TemplateExportAttrUtil_4.resId(), "hrmp-hies-common")), "number"));
            refItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("姓名",HiesCommonRes.TemplateExportAttrUtil_5.resId(), "hrmp-hies-common")), "name"));
        } else {
            for (IDataEntityProperty refProp : type.getProperties()) {
                if (refProp instanceof AttachmentProp) {
                    continue;
                }
                if (!(refProp instanceof IFieldHandle) || !((IFieldHandle) refProp).isExportable() || ((IFieldHandle) refProp).isSysField()) {
                    continue;
                }
                LocaleString disp = refProp.getDisplayName();
                ComboItem temp = new ComboItem(StringUtils.isNotBlank(disp) ? disp : new LocaleString(refProp.getName()), refProp.getName());
                refItems.add(temp);
                // 基础物料类型的数据处理masterid属性
                if (fldProperty instanceof MaterielProp && type.getMasteridType() == 2 && StringUtils.equals(type.getMasteridPropName(), refProp.getName())) {
                    refItems.addAll(handleMaterielProp(refProp));
                }
            }
        }
        // 处理bos默认属性
        Map<String, Object> bdMainProp = MethodUtil.getBdMainProp(type.getName());
        // 既有名称又有编码
        if(!ObjectUtils.isEmpty(bdMainProp.get("name")) && !ObjectUtils.isEmpty(bdMainProp.get("number"))) {
            refItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("编码##名称",HiesCommonRes.TemplateExportAttrUtil_0.resId(), "hrmp-hies-common")), "number_name"));
        }
        // 不能既有名称有编码也没有id
        if(ObjectUtils.isEmpty(bdMainProp.get("name")) && ObjectUtils.isEmpty(bdMainProp.get("number"))) {
            refItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("内码",HiesCommonRes.TemplateExportAttrUtil_6.resId(), "hrmp-hies-common")), "id"));
        }
        return refItems;
    }

    /**
     * 获取关联属性的全部F7属性,包含自定义属性和bos默认属性
     *
     * @param fldProperty 基础资料列
     * @return Map<String, IDataEntityProperty> 属性名称和对象的映射关系
     */
    public static Map<String, IDataEntityProperty> getF7ReferAttrsProp(IDataEntityProperty fldProperty) {
        // Unlike getF7ReferAttrs, this keeps system fields, adds no fixed or combined options, and
        // keys each property by its name, so a later duplicate name overwrites an earlier one.
        Map<String, IDataEntityProperty> map = Maps.newHashMapWithExpectedSize(16);
        BasedataEntityType type = (BasedataEntityType) ((IBasedataField) fldProperty).getComplexType();
        for (IDataEntityProperty refProp : type.getProperties()) {
            if (refProp instanceof AttachmentProp) {
                continue;
            }
            if (!(refProp instanceof IFieldHandle) || !((IFieldHandle) refProp).isExportable()) {
                continue;
            }
            map.put(refProp.getName(), refProp);
        }
        return map;
    }

    /**
     * 设置导出属性
     *
     * @param entityId    基础数据标识
     * @param view        视图对象
     * @param exportprops 导出属性集合
     * @param rowIndex    指定行索引
     */
    public static void setExportProps(String entityId, IFormView view, List<String> exportprops, int rowIndex) {
        // "exptattrtemp" stores the comma-joined keys (null when the list is null) and "exptattr"
        // stores the captions. Captions follow the cached option order, so keys [name, number]
        // with options cached as number then name store "name,number" but captions "Number,Name".
        String captions = getExportPropsDisplayName(entityId, view, exportprops, rowIndex);
        String join = exportprops == null ? null : String.join(",", exportprops);
        view.getModel().setValue("exptattrtemp", join, rowIndex);
        view.getModel().setValue("exptattr", String.join(",", captions), rowIndex);
    }

    /**
     * Keys without a cached option are dropped, a blank caption falls back to the key, and a null
     * or empty key list gives an empty string.
     */
    public static String getExportPropsDisplayName(String entityId, IFormView view, List<String> exportprops, int rowIndex) {
        List<String> captions = new ArrayList<>();
        if (exportprops != null && !exportprops.isEmpty()) {
            String propName = String.valueOf(view.getModel().getValue("fieldnumber", rowIndex));
            List<ComboItem> refProps = getRefProps(entityId, propName, view.getParentView());
            for (ComboItem item : refProps) {
                if (exportprops.contains(item.getValue())) {
                    LocaleString disp = item.getCaption();
                    captions.add(StringUtils.isNotBlank(disp) ? disp.toString() : item.getValue());
                }

            }
        }
        return String.join(",", captions);
    }

    /**
     * 处理物料属性
     *
     * @param materielProp 基础物料主键id
     * @return List<ComboItem> 组合属性
     */
    private static List<ComboItem> handleMaterielProp(IDataEntityProperty materielProp) {
        // Each exportable, non-attachment property of the referenced type becomes an option keyed
        // "<field>.<property>". Its caption is "<display>.<display>" when both display names are
        // present, else the key itself. System fields are kept here.
        BasedataEntityType type = (BasedataEntityType) ((IBasedataField) materielProp).getComplexType();
        List<ComboItem> materielItems = new ArrayList<>();
        String materielName = materielProp.getName();
        LocaleString displayName = materielProp.getDisplayName();
        for (IDataEntityProperty refProp : type.getProperties()) {
            if (refProp instanceof AttachmentProp) {
                continue;
            }
            if (!(refProp instanceof IFieldHandle) || !((IFieldHandle) refProp).isExportable()) {
                continue;
            }

            LocaleString name = refProp.getDisplayName();
            String appendName = materielName + "." + refProp.getName();
            if (StringUtils.isNotBlank(displayName) && StringUtils.isNotBlank(name)) {
                appendName = displayName.toString() + "." + name.toString();
            }
            ComboItem temp = new ComboItem(new LocaleString(appendName), materielName + "." + refProp.getName());
            materielItems.add(temp);
        }
        return materielItems;
    }

    /**
     * 从指定视图的页面缓存获取关联属性
     */
    public static List<ComboItem> getRefProps(String entityId, String propName, IFormView view) {
        // A missing cache entry yields a new empty list rather than null.
        String refpropStr = view.getPageCache().get("refprops_" + entityId + "." + propName);
        if (refpropStr == null) {
            return new ArrayList<>(0);
        }
        List<ComboItem> refItems = SerializationUtils.fromJsonStringToList(refpropStr, ComboItem.class);
        return refItems;
    }
}
