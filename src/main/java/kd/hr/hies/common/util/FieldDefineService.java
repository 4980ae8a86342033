/*
 * Builds field-selection trees from entity metadata read through EntityMetadataCache, and builds a
 * cloud, app and entity data-source tree from HRBaseServiceHelper queries. The instance path
 * starts at getEntityAllFields or getEntityFiledBo and walks header fields, then entries, then
 * subentries through collectPropBo. Each property goes to getPropBo or, for base data, to
 * getBaseDataPropBo, which recurses into the referenced entity's properties. Saved ObjQueryField
 * settings, keyed by field alias, decide each node's name, selection, lock and complex type. The
 * static getEntityFields path builds a lighter SelectFieldTreeNode tree with its own helpers and a
 * per-call base-data map. The instance's baseDataMap and setComplexType switch are shared by every
 * tree that one instance builds.
 */
package kd.hr.hies.common.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.SelectFieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceAppBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceCloudBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceEntityBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.common.bo.ObjJoinEntity;
import kd.hr.hies.common.bo.ObjQueryField;

import org.apache.commons.collections.CollectionUtils;

@ExcludeFromJacocoGeneratedReport
public class FieldDefineService {

    /**
     * Used in the shown code only to log how long getDataSourceTree took and the tree it built.
     */
    private static final Log LOGGER = LogFactory.getLog(FieldDefineService.class);
    /**
     * 云
     */
    private static final String HBSS_CLOUD = "hbss_cloud";
    /**
     * Column keys read from cloud rows; CLOUD_ID is both a selected column and the key later used
     * to group apps and look up each cloud's final apps.
     */
    private static final String CLOUD_ID = "cloud.id";
    private static final String CLOUD_NAME = "cloud.name";
    /**
     * App metadata rows; the code treats type "0" rows as original apps and type "2" rows as
     * extension apps, whose inheritpath holds comma-separated ancestor app ids.
     */
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    /**
     * 实体
     */
    private static final String BOS_ENTITYOBJECT = "bos_entityobject";
    /**
     * Link columns: app rows point to their cloud through BIZCLOUD_ID, and entity rows point to
     * their app through BIZAPPID_ID.
     */
    private static final String BIZCLOUD_ID = "bizcloud.id";
    private static final String BIZAPPID_ID = "bizappid.id";
    /**
     * Passed to AnalyseObjectUtil.getFieldComplexType for every base-data complex-type lookup made
     * by this instance. As an instance field it persists across tree builds on the same object, so
     * reusing one service shares it.
     */
    private final Map<String, String> baseDataMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * 控制基础资料字段复杂类型的取值方式
     * true: 按基础资料映射计算
     * false：按普通字段计算
     */
    private boolean setComplexType = true;

    /**
     * Returns one root node per join entity, in input order, with no whole-entity lock. Saved
     * query fields and the report-referenced aliases are applied to every root.
     */
    public List<FieldTreeNode> getEntityAllFields(final List<ObjJoinEntity> joinEntities,
                                                  final List<ObjQueryField> queryFields, final Set<String> refByReportFieldAliasList) {
        final List<FieldTreeNode> fieldTreeNodeList = Lists.newArrayListWithCapacity(10);
        // 生成一级实体节点
        for (final ObjJoinEntity joinEntity : joinEntities) {
            // Only a join entity whose type is exactly "main" counts as the main entity. The flag
            // is passed on to the field-path helpers, so the main entity and the joined entities
            // get differently built aliases.
            final boolean isMainEntity = HRStringUtils.equals(joinEntity.getType(), "main");
            final FieldTreeNode entityFiledBo = this.getEntityFiledBo(joinEntity.getEntityNumber(),
                    joinEntity.getEntityAlias(),
                    isMainEntity, queryFields, false, refByReportFieldAliasList);
            // 替换标题
            this.replaceTitle(joinEntity, entityFiledBo);
            fieldTreeNodeList.add(entityFiledBo);
        }

        return fieldTreeNodeList;
    }

    /**
     * Builds the root node for one entity in three passes: header fields, then entry nodes, then
     * subentry nodes hung under their entries. A true lockSelectedField disables every field that
     * has a saved query field.
     */
    public FieldTreeNode getEntityFiledBo(final String entityNum, final String entityAlias,
                                          final boolean isMainEntity, final List<ObjQueryField> queryFields,
                                          final boolean lockSelectedField, final Set<String> refByReportFieldAliasList) {
        Map<String, ObjQueryField> fieldMap = Collections.emptyMap();

        // Indexes saved fields by alias for the lookups in getPropBo. If queryFields is null or
        // empty the map stays empty, so every node keeps its metadata defaults. Duplicate aliases
        // make Collectors.toMap throw IllegalStateException.
        if (queryFields != null && !queryFields.isEmpty()) {
            fieldMap = queryFields.stream().collect(Collectors.toMap(QueryFieldCommonBo::getFieldAlias,
                    field -> field));
        }

        final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        String entityName = dataEntityType.getDisplayName().getLocaleValue();

        String suffix = "";
        // For an alias with one separator, such as "hrpiδ2", the suffix is "2", and "Person"
        // becomes "Person2" in the entity name given to the fields. The root node itself gets the
        // plain display name, with the suffix passed separately.
        final String[] split = entityAlias.split("δ");
        if (split.length > 1) {
            suffix = split[1];
            entityName = entityName + suffix;
        }

        FieldTreeNode fieldTreeNode = new FieldTreeNode(dataEntityType.getDisplayName(), suffix, entityAlias, false,
                false);

        final Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        // 生成主实体字段
        final EntityType mainEntityType = allEntities.get(entityNum);
        this.collectPropBo(mainEntityType, fieldTreeNode.getChildren(), entityName, entityNum, entityAlias,
                isMainEntity, fieldMap, lockSelectedField, refByReportFieldAliasList, false, false, null);

        // 生成分录字段
        final Map<String, FieldTreeNode> entryProps = Maps.newHashMapWithExpectedSize(16);
        for (final Map.Entry<String, EntityType> entityTypeEntry : allEntities.entrySet()) {
            final EntityType entityType = entityTypeEntry.getValue();
            // This pass takes only aliased entry types that are not subentries; header and
            // subentry types are handled by the other passes.
            if (!HRStringUtils.isNotEmpty(entityType.getAlias()) || !(entityType instanceof EntryType)
                    || entityType instanceof SubEntryType) {
                continue;
            }
            final FieldTreeNode entryBo = new FieldTreeNode(entityType.getDisplayName(), "",
                    entityAlias + "@" + entityType.getName(), true, false);
            this.collectPropBo(entityType, entryBo.getChildren(), entityName, entityNum, entityAlias,
                    isMainEntity, fieldMap, lockSelectedField, refByReportFieldAliasList, true, false,
                    entryBo.getNumber());
            // 设置分录属主
            entryProps.putIfAbsent(entityType.getName(), entryBo);
            fieldTreeNode.getChildren().add(entryBo);
        }

        // 生成子录字段
        for (final Map.Entry<String, EntityType> entityTypeEntry : allEntities.entrySet()) {
            final EntityType entityType = entityTypeEntry.getValue();
            // This second pass is needed because a subentry node must attach to an entry node that
            // the first pass already built, whatever order getAllEntities iterates in.
            if (!HRStringUtils.isNotEmpty(entityType.getAlias()) || !(entityType instanceof SubEntryType)) {
                continue;
            }
            // 设置子录属主
            final IDataEntityType parent = entityType.getParent();
            // The parent is found by the name of the subentry type's parent entity type in the map
            // filled above.
            final FieldTreeNode parentBo = entryProps.get(parent.getName());
            final FieldTreeNode subEntryBo = new FieldTreeNode(entityType.getDisplayName(), "",
                    entityAlias + "@" + entityType.getName(), false, true);
            this.collectPropBo(entityType, subEntryBo.getChildren(), entityName, entityNum, entityAlias,
                    isMainEntity, fieldMap, lockSelectedField, refByReportFieldAliasList, false, true,
                    subEntryBo.getNumber());
            parentBo.getChildren().add(subEntryBo);
        }

        return fieldTreeNode;
    }

    /**
     * Decides whether a field's selection is frozen, checking in order: no saved field gives
     * false, then a whole-entity lock, then the preset flag, then whether the report references
     * either the field alias or its HR filter parameter.
     */
    private boolean fieldIsLock(final ObjQueryField field, final boolean lockSelectedField,
                                final Set<String> refByReportFieldAliasList) {
        // 判空
        if (field == null) {
            return false;
        }
        // 如果整个实体都锁定了（锁定了所有已选字段），那么该字段也要锁定
        if (lockSelectedField) {
            return true;
        }
        // 先判断字段是否预置，预置字段不允许改已选
        if (Boolean.TRUE.equals(field.getSysPresetFlag())) {
            return true;
        }
        // 再判断字段是否被报表字段关联，被关联的字段不允许修改已选
        return refByReportFieldAliasList != null && (refByReportFieldAliasList.contains(field.getFieldAlias()) ||
                refByReportFieldAliasList.contains(field.getHRFilterParam()));
    }

    /**
     * Adds one node per field of entityType. Multi-valued base data and fields without an alias
     * are skipped. The path is built from the entity number and the alias from the entity alias,
     * and every field starts at base-data depth 0.
     */
    private void collectPropBo(final EntityType entityType, final List<FieldTreeNode> children,
                               final String entityName, final String entityNum, final String entityAlias,
                               final boolean isMainEntity, final Map<String, ObjQueryField> fieldMap,
                               final boolean lockSelectedField, final Set<String> refByReportFieldAliasList,
                               final Boolean isEntryField, final Boolean isSubEntryField, final String entryAlias) {
        for (final Map.Entry<String, IDataEntityProperty> propertyEntry : entityType.getFields().entrySet()) {
            final IDataEntityProperty property = propertyEntry.getValue();
            if (property instanceof MulBasedataProp || HRStringUtils.isEmpty(property.getAlias())) {
                continue;
            }
            final String fieldPath = AnalyseObjectUtil.getFiledPath(entityNum, isMainEntity, property);
            final String fieldAlias = AnalyseObjectUtil.getFiledPath(entityAlias, isMainEntity, property);
            final FieldTreeNode propBo = this.getPropBo(entityName, entityNum, fieldAlias, fieldPath, property,
                    fieldMap, lockSelectedField, refByReportFieldAliasList, null, isEntryField, isSubEntryField,
                    entryAlias, 0);
            children.add(propBo);
        }
    }

    /**
     * Routes base-data properties to getBaseDataPropBo one level deeper. Any other property
     * becomes a leaf node that takes its name, selection and lock from the saved field with the
     * same alias and its enum source from its owning entity.
     */
    private FieldTreeNode getPropBo(final String entityName, final String entityNum, final String fieldAlias,
                                    final String fieldPath, final IDataEntityProperty property,
                                    final Map<String, ObjQueryField> fieldMap, final boolean lockSelectedField,
                                    final Set<String> refByReportFieldAliasList, final LocaleString parentName,
                                    final Boolean isEntryField, final Boolean isSubEntryField, final String entryAlias,
                                    int baseDataLayer) {
        FieldTreeNode propBo;
        if (property instanceof BasedataProp) {
            // The pre-increment makes a header base-data field layer 1, a base-data field inside
            // it layer 2, and one inside that layer 3. Layer 3 is where getBaseDataPropBo stops
            // adding children.
            propBo = this.getBaseDataPropBo(entityName, entityNum, fieldAlias, fieldPath, (BasedataProp) property,
                    fieldMap, lockSelectedField, refByReportFieldAliasList, parentName, isEntryField, isSubEntryField,
                    entryAlias, ++baseDataLayer);

        } else {
            final String valueType = AnalyseObjectUtil.getFieldValueType(property);
            LocaleString displayName = property.getDisplayName();
            displayName = this.concatFieldDisplayName(parentName, displayName);

            propBo = new FieldTreeNode(entityName, entityNum, displayName, property.getName(), fieldAlias, fieldPath,
                    valueType, isEntryField, isSubEntryField, entryAlias);
            propBo.setComplexType(FieldComplexType.NORMAL.getValue());
            ObjQueryField field = fieldMap.get(fieldAlias);
            // A saved field overrides the metadata display name with its stored name. A missing
            // selected flag counts as selected, so only an explicit false leaves the node
            // unselected.
            if (field != null) {
                propBo.setName(field.getFieldName());
                propBo.setSelected(field.getSelectedField() == null || field.getSelectedField());

                if (this.fieldIsLock(field, lockSelectedField, refByReportFieldAliasList)) {
                    propBo.setDisabled(true);
                }
            }

            if (property instanceof ComboProp) {
                final String enumEntityNum;
                // Enum values of an entry or subentry field are looked up on the entity that owns
                // the entry.
                if (property.getParent() instanceof SubEntryType) {
                    // A subentry field climbs subentry, entry, main entity; an entry field climbs
                    // one level fewer; a header field's parent is already the main entity.
                    enumEntityNum = property.getParent().getParent().getParent().getName();
                } else if (property.getParent() instanceof EntryType) {
                    enumEntityNum = property.getParent().getParent().getName();
                } else {
                    enumEntityNum = property.getParent().getName();
                }
                propBo.setEnumEntityNum(enumEntityNum);
            }

            // 图片字段需要单独处理，前端不应该使用它的标识做标签和过滤条件
            if (property instanceof PictureProp) {
                propBo.setLabelIgnore(true);
            }

            // Records the concrete property class name so that consumers can tell the control type
            // apart.
            propBo.setControlProp(property.getClass().getName());
        }

        return propBo;
    }

    /**
     * Builds a base-data node whose own number, alias and path end in ".id", and gives it child
     * nodes for the referenced entity's properties until depth 3.
     */
    private FieldTreeNode getBaseDataPropBo(final String entityName, final String entityNum, final String fieldAlias,
                                            final String fieldPath, final BasedataProp property,
                                            final Map<String, ObjQueryField> fieldMap, final boolean lockSelectedField,
                                            final Set<String> refByReportFieldAliasList, final LocaleString parentName,
                                            final Boolean isEntryField, final Boolean isSubEntryField,
                                            final String entryAlias, int baseDataLayer) {
        // 基础类型则取 base.id 作为默认字段
        final String fieldNum = property.getName() + ".id";
        // The saved field for a base-data property is stored under the ".id" alias, so a field
        // saved as "deptδx.dept.id" is found here rather than under the bare alias.
        final ObjQueryField field = fieldMap.get(fieldAlias + ".id");

        final String baseDataAlias = fieldAlias + ".id";
        final String baseDataPath = fieldPath + ".id";
        final String valueType = AnalyseObjectUtil.getFieldValueType(property);

        LocaleString displayName = property.getDisplayName();
        displayName = this.concatFieldDisplayName(parentName, displayName);

        final FieldTreeNode propBo = new FieldTreeNode(entityName, entityNum, displayName, fieldNum,
                baseDataAlias, baseDataPath, valueType, isEntryField, isSubEntryField, entryAlias);

        if (field != null) {
            propBo.setName(field.getFieldName());
            propBo.setSelected(field.getSelectedField() == null || field.getSelectedField());

            if (this.fieldIsLock(field, lockSelectedField, refByReportFieldAliasList)) {
                propBo.setDisabled(true);
            }

        }
        // Complex type precedence: a non-empty saved value wins; otherwise setComplexType chooses
        // between the base-data mapping using the shared baseDataMap and the plain-field rule.
        if (field != null && !HRStringUtils.isEmpty(field.getComplexType())) {
            propBo.setComplexType(field.getComplexType());
        } else if (setComplexType) {
            propBo.setComplexType(AnalyseObjectUtil.getFieldComplexType(property, this.baseDataMap));
        } else {
            propBo.setComplexType(AnalyseObjectUtil.getFieldComplexTypeForNormal(property));
        }

        propBo.setBaseDataNum(property.getBaseEntityId());
        // The id type is "long" only when the referenced id property is a LongProp, and "string"
        // for any other id property.
        String baseDataIdType = property.getRefIdProp() instanceof LongProp ? "long" : "string";
        propBo.setBaseDataIdType(baseDataIdType);
        propBo.setControlProp(property.getClass().getName());
        // 基础资料嵌套到第三层时不再生成子字段
        if (baseDataLayer == 3) {
            return propBo;
        }

        // 基础类型额外生成名称作为子字段
        final List<IDataEntityProperty> relProps = property.getComplexType().getProperties();
        // 基础类型字段生成子字段的时候会忽略复杂类型字段，设置默认值减少扩容
        final List<FieldTreeNode> childrenProps = Lists.newArrayListWithCapacity(relProps.size());
        for (final IDataEntityProperty relProp : relProps) {
            final String propNum = relProp.getName();
            // The skipped names are the id, master id, multilanguage text and any property ending
            // in "_id". Entry, multi-base-data and unaliased properties are also skipped, so only
            // scalar and single base-data properties become children.
            if (HRStringUtils.isEmpty(propNum) || HRStringUtils.equals("id", propNum) ||
                    HRStringUtils.equals("masterid", propNum) ||
                    HRStringUtils.equals("multilanguagetext", propNum) || propNum.endsWith("_id")
                    || relProp instanceof EntryProp || relProp instanceof MulBasedataProp
                    || HRStringUtils.isEmpty(relProp.getAlias())) {
                continue;
            }
            // Children extend the alias without ".id": with alias "t.dept", a name property
            // becomes "t.dept.name", while this node itself is "t.dept.id". The child's parentName
            // is this node's name, which a saved field may already have replaced.
            final String relPropPath = fieldPath + "." + propNum;
            final String relPropAlias = fieldAlias + "." + propNum;
            // 子节点字段 不处理分录字段
            final FieldTreeNode refPropBo = this.getPropBo(entityName, entityNum, relPropAlias, relPropPath, relProp,
                    fieldMap, lockSelectedField, refByReportFieldAliasList, propBo.getName(), isEntryField,
                    isSubEntryField, entryAlias, baseDataLayer);
            // 图片字段需要单独处理，前端不应该使用它的标识做标签和过滤条件
            if (relProp instanceof PictureProp) {
                refPropBo.setLabelIgnore(true);
            }
            // The alias stored on the child node is used here. For a base-data child that alias
            // already ends in ".id", so it matches how that child was saved.
            final ObjQueryField refQueryFieldBo = fieldMap.get(refPropBo.getFieldAlias());
            if (refQueryFieldBo != null && !HRStringUtils.isEmpty(refQueryFieldBo.getComplexType())) {
                refPropBo.setComplexType(refQueryFieldBo.getComplexType());
            } else if (setComplexType) {
                refPropBo.setComplexType(AnalyseObjectUtil.getFieldComplexType(relProp, this.baseDataMap));
            } else {
                refPropBo.setComplexType(AnalyseObjectUtil.getFieldComplexTypeForNormal(relProp));
            }
            // These overwrite what the recursive call set, so every child, including a nested
            // base-data child, carries this field's base entity number and id type.
            refPropBo.setBaseDataNum(property.getBaseEntityId());
            baseDataIdType = property.getRefIdProp() instanceof LongProp ? "long" : "string";
            refPropBo.setBaseDataIdType(baseDataIdType);
            refPropBo.setControlProp(relProp.getClass().getName());

            childrenProps.add(refPropBo);

        }
        // 设置子节点
        propBo.setChildren(childrenProps);

        return propBo;
    }


    /**
     * 复制 多语言Bo，拼接其名称
     */
    private LocaleString concatFieldDisplayName(final LocaleString parentName, LocaleString displayName) {

        // A missing display name or locale value yields a new LocaleString holding the literal
        // text "null", and the parent prefix is not applied.
        if (displayName == null || displayName.getLocaleValue() == null) {
            displayName = new LocaleString("null");
            return displayName;
        }

        // The prefix is applied only when the current-locale text does not already start with the
        // parent's. The copy is a clone, so the property's own metadata string is not changed. For
        // example, parent "Dept" and child "Name" give "DeptName". English and Traditional Chinese
        // are joined only when both sides are non-null.
        if (parentName != null && !displayName.getLocaleValue().startsWith(parentName.getLocaleValue())) {
            displayName = (LocaleString) HRObjectUtils.clone(displayName);

            displayName.setLocaleValue_zh_CN(parentName.getLocaleValue_zh_CN() + displayName.getLocaleValue_zh_CN());
            if (parentName.getLocaleValue_en() != null && displayName.getLocaleValue_en() != null) {
                displayName.setLocaleValue_en(parentName.getLocaleValue_en() + displayName.getLocaleValue_en());
            }

            if (parentName.getLocaleValue_zh_TW() != null && displayName.getLocaleValue_zh_TW() != null) {
                displayName.setLocaleValue_zh_TW(parentName.getLocaleValue_zh_TW() + displayName.getLocaleValue_zh_TW());
            }
        }
        return displayName;
    }

    /**
     * Builds the data-source tree: each cloud, in index order, lists its final apps, which are
     * originals or their deepest extensions, and each app lists the entities of itself and of the
     * ancestors on its inheritpath.
     */
    public List<DataSourceCloudBo> getDataSourceTree() {
        final long startTime = System.currentTimeMillis();

        // 云
        final HRBaseServiceHelper hrCloudServiceHelper = new HRBaseServiceHelper(FieldDefineService.HBSS_CLOUD);
        // The "1=1" filter matches every cloud row, so all clouds are loaded.
        final DynamicObject[] cloudDys = hrCloudServiceHelper.query(
                CLOUD_ID + "," + CLOUD_NAME,
                new QFilter[]{QFilter.of("1=1")}, "index asc");
        final Set<String> cloudIds = Arrays.stream(cloudDys).map(cloudDy -> cloudDy.getString(FieldDefineService.CLOUD_ID)).collect(
                Collectors.toSet());

        // 应用
        final HRBaseServiceHelper hrCloudAppServiceHelper = new HRBaseServiceHelper(FieldDefineService.BOS_DEVPORTAL_BIZAPP);
        // A single query loads the apps of every cloud found above, and both maps below are built
        // from this one result set.
        final DynamicObject[] cloudToAppsDys = hrCloudAppServiceHelper.query("bizcloud.id, bizcloud.name, id, name, type, inheritpath",
                new QFilter[]{new QFilter(FieldDefineService.BIZCLOUD_ID, "in", cloudIds)});
        // The first map holds only type "0" apps per cloud. The second holds apps of every type
        // that have a non-empty cloud id, and it drives the loop below, so a cloud without apps
        // gets no map entry.
        final Map<String, List<DynamicObject>> cloudToOriginalAppsMap = Arrays.stream(cloudToAppsDys)
                .filter(cloudToAppsDy -> HRStringUtils.equals("0", cloudToAppsDy.getString("type")))
                .collect(Collectors.groupingBy(cloudToAppsDy -> cloudToAppsDy.getString(FieldDefineService.BIZCLOUD_ID)));
        final Map<String, List<DynamicObject>> cloudToAllAppsMap = Arrays.stream(cloudToAppsDys)
                .filter(cloudToAppsDy -> HRStringUtils.isNotEmpty(cloudToAppsDy.getString(FieldDefineService.BIZCLOUD_ID)))
                .collect(Collectors.groupingBy(cloudToAppsDy -> cloudToAppsDy.getString(FieldDefineService.BIZCLOUD_ID)));

        // 获取所有最终要返回的应用（原始应用 或 最后拓展应用）
        final Map<String, List<DynamicObject>> cloudToFinalNewExtendedAppsMap = new HashMap<>(cloudToAllAppsMap.size());
        // For each original app this keeps either its deepest type "2" extension or the original
        // itself, so a cloud yields at most one final app per original app.
        cloudToAllAppsMap.forEach((cloudId, allAppDys) -> {
            List<DynamicObject> finalNewExtendedAppIds = new ArrayList<>();
            List<DynamicObject> originalAppidDys = cloudToOriginalAppsMap.getOrDefault(cloudId, Collections.emptyList());
            // A cloud that has apps but none of type "0" gets an empty list and no final apps.
            originalAppidDys.forEach(originalAppidDy -> {
                // 找到应用对应的拓展子应用
                List<DynamicObject> extendedAppDys = allAppDys.stream().filter(
                        allAppDy -> HRStringUtils.equals("2", allAppDy.getString("type"))
                                && allAppDy.getString("inheritpath").contains(originalAppidDy.getString("id"))
                ).sorted(Comparator.comparing(allAppDy -> allAppDy.getString("inheritpath").length())).collect(
                        Collectors.toList()
                );

                // After sorting by inheritpath length, the last element is the longest path. For
                // example, with original A, extension B at path "A" and extension C at path "A,B",
                // C is chosen. The match is a substring test on the original id.
                if (CollectionUtils.isNotEmpty(extendedAppDys)) {
                    DynamicObject finalNewExtendedAppDy = extendedAppDys.get(extendedAppDys.size() - 1);
                    finalNewExtendedAppIds.add(finalNewExtendedAppDy);
                } else {
                    // 可能无拓展应用
                    finalNewExtendedAppIds.add(originalAppidDy);
                }

            });
            cloudToFinalNewExtendedAppsMap.put(cloudId, finalNewExtendedAppIds);
        });

        // 查询对应的实体
        final Set<String> appIds = Arrays.stream(cloudToAppsDys)
                .map(dy -> dy.getString("id")).collect(Collectors.toSet());
        // Entities are queried for every loaded app id, not only the final ones, because an
        // extension app below also lists the entities of each id on its inheritpath.
        final HRBaseServiceHelper entityServiceHelper = new HRBaseServiceHelper(BOS_ENTITYOBJECT);
        // 条件 所属应用 模型类型 表名不为空
        final QFilter appidFilter = new QFilter(BIZAPPID_ID, "in", appIds);
        final QFilter modelTypeFilter = new QFilter("modeltype", "in", new String[]{"BillFormModel", "BaseFormModel"});
        // Only bill and base form models are kept, and only rows whose tablename is not a single
        // space.
        final QFilter tableNameFilter = new QFilter("tablename", "!=", " ");

        final DynamicObject[] entityDys = entityServiceHelper.query("id, name, bizappid.id, tablename",
                new QFilter[]{appidFilter, modelTypeFilter, tableNameFilter});
        // Entity rows are grouped by owning app id for the per-app lookups below.
        final Map<String, List<DynamicObject>> appToEntitiesMaps = Arrays.stream(entityDys).collect(
                Collectors.groupingBy(dy -> dy.getString(BIZAPPID_ID))
        );

        final List<DataSourceCloudBo> dataSourceClouds = new ArrayList<>(4);
        // Cloud nodes follow the query's index order, and app nodes follow the order of each
        // cloud's original apps.
        Arrays.stream(cloudDys).forEach(cloudDy -> {
            final DataSourceCloudBo dataSourceCloudBo = new DataSourceCloudBo();
            dataSourceCloudBo.setKey(cloudDy.getString(CLOUD_ID));
            dataSourceCloudBo.setTitle(cloudDy.getString(CLOUD_NAME));

            final List<DynamicObject> appDys = cloudToFinalNewExtendedAppsMap.get(cloudDy.getString(CLOUD_ID));
            // A cloud that has no final apps, either because it has no map entry or because its
            // list is empty, is still returned, just without children.
            if (CollectionUtils.isEmpty(appDys)) {
                dataSourceClouds.add(dataSourceCloudBo);
                return;
            }

            final List<DataSourceAppBo> apps = new ArrayList<>(16);
            appDys.forEach(appDy -> {
                final List<String> allAppids = new ArrayList<>();
                // For an extension app, every id on its comma-separated inheritpath is added
                // before its own id. An extension with path "A,B" therefore lists the entities of
                // A, B and itself under its own key and title.
                if (HRStringUtils.equals("2", appDy.getString("type"))) {
                    final String inheritpath = appDy.getString("inheritpath");
                    final String[] inheritpaths = inheritpath.split(",");
                    allAppids.addAll(Arrays.asList(inheritpaths));
                }
                allAppids.add(appDy.getString("id"));

               final DataSourceAppBo dataSourceAppBo = new DataSourceAppBo();
                dataSourceAppBo.setKey(appDy.getString("id"));
                dataSourceAppBo.setTitle(appDy.getString("name"));

                allAppids.forEach(appid->{
                    List<DynamicObject> appToEntityDys = appToEntitiesMaps.get(appid);
                    if(CollectionUtils.isEmpty(appToEntityDys)){
                        return;
                    }
                    // The same children list is kept across the ids of one app, so entities from
                    // all ancestor apps accumulate in one list in inheritpath order. A non-empty
                    // existing list is appended to in place.
                    List<DataSourceEntityBo> entities = dataSourceAppBo.getChildren();
                    if(CollectionUtils.isEmpty(entities)){
                        entities = new ArrayList<>(16);
                    }
                    List<DataSourceEntityBo> finalEntities = entities;
                    appToEntityDys.forEach(appToEntityDy -> {
                        final DataSourceEntityBo dataSourceEntityBo = new DataSourceEntityBo();
                        dataSourceEntityBo.setKey(appToEntityDy.getString("id"));
                        dataSourceEntityBo.setTitle(appToEntityDy.getString("name"));
                        finalEntities.add(dataSourceEntityBo);
                    });
                    dataSourceAppBo.setChildren(finalEntities);
                });
                apps.add(dataSourceAppBo);
            });

            dataSourceCloudBo.setChildren(apps);
            dataSourceClouds.add(dataSourceCloudBo);
        });
        // The serialized form is used only for the log line; callers receive the object tree.
        final String result = SerializationUtils.toJsonString(dataSourceClouds);
        long endTime = System.currentTimeMillis();
        LOGGER.info(String.format("getAllDataSource-consume-time:%s", endTime - startTime));
        LOGGER.info(String.format("getAllDataSource-result:%s", result));
        return dataSourceClouds;
    }

    /**
     * Flattens entity keys from the given apps in order, keeping duplicates. A null or empty
     * input, or an app without children, contributes nothing.
     */
    public List<String> getAllEntitiesForVirtual(List<DataSourceAppBo> dataSourceAppBos) {
        final List<String> entities = new ArrayList<>(16);
        if (kd.bos.orm.util.CollectionUtils.isEmpty(dataSourceAppBos)) {
            return entities;
        }
        dataSourceAppBos.forEach(dataSourceAppBo -> {
            List<DataSourceEntityBo> dataSourceEntityBos = dataSourceAppBo.getChildren();
            if (kd.bos.orm.util.CollectionUtils.isEmpty(dataSourceEntityBos)) {
                return;
            }
            dataSourceEntityBos.forEach(dataSourceEntityBo -> entities.add(dataSourceEntityBo.getKey()));

        });
        return entities;
    }


    /**
     * Same flattening across every cloud's apps. dataSourceCloudBos itself must be non-null, since
     * it is iterated directly.
     */
    public List<String> getAllEntities(List<DataSourceCloudBo> dataSourceCloudBos) {
        final List<String> entities = new ArrayList<>(16);

        dataSourceCloudBos.forEach(dataSourceCloudBo ->{
            List<DataSourceAppBo> dataSourceAppBos = dataSourceCloudBo.getChildren();
            if (kd.bos.orm.util.CollectionUtils.isEmpty(dataSourceAppBos)) {
                return ;
            }
            dataSourceAppBos.forEach(dataSourceAppBo -> {
                List<DataSourceEntityBo> dataSourceEntityBos = dataSourceAppBo.getChildren();
                if (kd.bos.orm.util.CollectionUtils.isEmpty(dataSourceEntityBos)) {
                    return;
                }
                dataSourceEntityBos.forEach(dataSourceEntityBo -> entities.add(dataSourceEntityBo.getKey()));
            });

        });
        return entities;
    }

    /**
     * Reports whether base-data complex types use the base-data mapping (true) or the plain-field
     * rule (false).
     */
    public boolean isSetComplexType() {
        return setComplexType;
    }

    /**
     * Must be set before building trees; it affects every base-data node and base-data child built
     * afterwards by this instance.
     */
    public void setSetComplexType(boolean setComplexType) {
        this.setComplexType = setComplexType;
    }

    /**
     * 替换 实体节点的中文名（标题）
     */
    public void replaceTitle(final ObjJoinEntity joinEntity, final FieldTreeNode entityFiledBo) {
        // Applies only to relation type "2" with a non-empty display name. That name replaces the
        // node title and becomes the entity name of the root and all of its descendants. Any other
        // relation leaves the node as built.
        EntityRelationCommonBo entityRelation = joinEntity.getEntityRelation();
        if (entityRelation != null) {
            LocaleString displayName = entityRelation.getDisplayName();
            if("2".equals(entityRelation.getRelationType()) && displayName != null && !displayName.isEmpty()) {
                entityFiledBo.setTitle(displayName.getLocaleValue());
                this.setEntityName(entityFiledBo, displayName.getLocaleValue());
            }
        }
    }

    /***
     * 设置实体及其下属字段的实体名称
     */
    private void setEntityName(FieldTreeNode entityFiledBo, String name) {
        // Depth-first recursion through children, so base-data sub-fields at any depth receive the
        // name as well.
        entityFiledBo.setEntityName(name);
        List<FieldTreeNode> children = entityFiledBo.getChildren();
        if(!CollectionUtils.isEmpty(children)){
            for(FieldTreeNode child : children){
                this.setEntityName(child, name);
            }
        }
    }

    /**
     * 获取实体的字段选择树
     */
    public static SelectFieldTreeNode getEntityFields(final String entityNum, final String entityAlias,
                                                      final boolean isMainEntity) {
        // Shows entries and all field kinds: isHideEntryField and isOnlyShowHRBDField are both
        // false.
        return getEntityFields(entityNum, entityAlias, isMainEntity, false, false);
    }

    /**
     * 获取实体的字段选择树
     *
     * @param isHideEntryField 是否隐藏分录
     * @param isOnlyShowHRBDField 是否只显示基础资料字段
     */
    public static SelectFieldTreeNode getEntityFields(final String entityNum, final String entityAlias,
                                                      final boolean isMainEntity, final boolean isHideEntryField, boolean isOnlyShowHRBDField) {
        // Builds a SelectFieldTreeNode tree: header fields under the root, then one flat node per
        // aliased entry or subentry type, unless entries are hidden. Long names chain display
        // names with ".", for example "Person.Education.School".
        final SelectFieldTreeNode fieldTreeNode = new SelectFieldTreeNode();
        final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        String entityName = dataEntityType.getDisplayName().getLocaleValue();
        // Takes everything after the first separator, so "hrpiδ2" turns "Person" into "Person2";
        // the root node shows this suffixed name.
        if (entityAlias.contains("δ")) {
            String numStr = entityAlias.substring(entityAlias.indexOf("δ") + 1);
            entityName = entityName + numStr;
        }
        fieldTreeNode.setName(entityName);
        fieldTreeNode.setNumber(entityNum);
        fieldTreeNode.setField(false);
        final List<SelectFieldTreeNode> children = Lists.newArrayListWithCapacity(10);
        fieldTreeNode.setChildren(children);
        final Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        // 生成主实体字段
        final EntityType entityType = allEntities.get(entityNum);
        // One map per call, shared by the header and all entry passes of this tree and separate
        // from the instance field.
        Map<String, String> baseDataMap = Maps.newHashMapWithExpectedSize(16);
        collectPropBo(entityName, entityType, fieldTreeNode.getChildren(), entityAlias, isMainEntity, "",
                false, baseDataMap, isOnlyShowHRBDField);
        // 是否隐藏分录
        if (isHideEntryField) {
            return fieldTreeNode;
        }

        // 生成分录字段
        String finalEntityName = entityName;
        allEntities.forEach((entryEntityNum, entryEntityType) -> {
            // The main entity appears in allEntities under its own number, so it is skipped here
            // to avoid listing header fields twice.
            if (HRStringUtils.equals(entityNum, entryEntityNum)) {
                return;
            }
            if (HRStringUtils.isEmpty(entryEntityType.getAlias())) {
                return;
            }
            // 分录节点
            SelectFieldTreeNode entryEntityNode = new SelectFieldTreeNode();
            entryEntityNode.setName(entryEntityType.getDisplayName().getLocaleValue());
            // Entry field nodes use this long name as their prefix, so their long names read as
            // entity, then entry, then field.
            entryEntityNode.setLongName(finalEntityName + "." + entryEntityNode.getName());
            // 设置分录number
            entryEntityNode.setNumber(entryEntityNum);
            entryEntityNode.setFieldAlias(entityAlias + "." + entryEntityNum);
            entryEntityNode.setField(false);
            final List<SelectFieldTreeNode> entryChildren = Lists.newArrayListWithCapacity(10);
            final String entrySuffix;
            // 按分录类型确定字段路径前缀
            if (entryEntityType instanceof SubEntryType) {
                entrySuffix = entryEntityType.getParent().getName() + "." + entryEntityNum;
            } else if (entryEntityType instanceof EntryType) {
                entrySuffix = entryEntityNum;
            } else {
                entrySuffix = null;
            }
            collectPropBo(entryEntityNode.getLongName(), entryEntityType, entryChildren, entityAlias, isMainEntity,
                    entrySuffix, true, baseDataMap, isOnlyShowHRBDField);
            entryEntityNode.setChildren(entryChildren);
            fieldTreeNode.getChildren().add(entryEntityNode);
        });
        return fieldTreeNode;
    }

    /**
     * Adds one node per field of entityType. On the header, unless only base data is shown, an
     * "id" node comes first. In base-data-only mode, only BasedataProp fields are listed.
     */
    private static void collectPropBo(String parentNodeLongName, final EntityType entityType, final List<SelectFieldTreeNode> children,
                                      final String entityAlias, final boolean isMainEntity, String entrySuffix, boolean isEntry,
                                      Map<String, String> baseDataMap, boolean isOnlyShowHRBDField) {
        // 分录字段需要把主实体的id字段去掉
        if (!isEntry && !isOnlyShowHRBDField) {
            // id 主实体取 id，其他实体取 实体字段+.+id
            final IDataEntityProperty idProp = entityType.getProperties().get("id");
            // The main entity's id alias is plain "id"; a joined entity with alias "t2" uses
            // "t2.id".
            String idAlias = idProp.getName();
            if (!isMainEntity) {
                idAlias = entityAlias + "." + idAlias;
            }

            final SelectFieldTreeNode idPropNode = new SelectFieldTreeNode("id",
                    parentNodeLongName + "." + "id",
                    "id",
                    entityAlias,
                    idAlias,
                    true,
                    null
            );
            idPropNode.setValueType(AnalyseObjectUtil.getFieldValueType(idProp));
            idPropNode.setComplexType(AnalyseObjectUtil.getFieldComplexType(idProp, baseDataMap));
            children.add(idPropNode);
        }

        // Both loops skip multi-valued base data and unaliased fields. The first loop additionally
        // drops everything that is not single base data.
        if (isOnlyShowHRBDField) {
            for (final Map.Entry<String, IDataEntityProperty> propertyEntry : entityType.getFields().entrySet()) {
                final IDataEntityProperty property = propertyEntry.getValue();
                if (property instanceof MulBasedataProp || HRStringUtils.isEmpty(property.getAlias())) {
                    continue;
                }
                if (!(property instanceof BasedataProp)) {
                    continue;
                }

                // Builds the alias from the entity alias, the entry suffix and the field name, as
                // getFiledPath shows.
                final String filedAlias = getFiledPath(entityAlias, isMainEntity, property, entrySuffix);
                final SelectFieldTreeNode propNode = getPropBo(parentNodeLongName, filedAlias, property,
                        entityAlias, baseDataMap);
                children.add(propNode);
            }
        } else {
            for (final Map.Entry<String, IDataEntityProperty> propertyEntry : entityType.getFields().entrySet()) {
                final IDataEntityProperty property = propertyEntry.getValue();
                if (property instanceof MulBasedataProp || HRStringUtils.isEmpty(property.getAlias())) {
                    continue;
                }
                final String filedAlias = getFiledPath(entityAlias, isMainEntity, property, entrySuffix);
                final SelectFieldTreeNode propNode = getPropBo(parentNodeLongName, filedAlias, property, entityAlias, baseDataMap);
                children.add(propNode);
            }
        }
    }

    /**
     * Routes base data to getBaseDataPropBo. Any other property becomes a leaf node whose long
     * name extends the parent's long name with the display name.
     */
    private static SelectFieldTreeNode getPropBo(String parentNodeLongName, final String fieldAlias,
                                                 final IDataEntityProperty property, String entityAlias, Map<String, String> baseDataMap) {
        SelectFieldTreeNode propBo;

        if (property instanceof BasedataProp) {
            propBo = getBaseDataPropBo(parentNodeLongName, fieldAlias, (BasedataProp) property, entityAlias, baseDataMap);
        } else {
            // Falls back to the property name when there is no display name, so neither the name
            // nor the long name is built from null.
            String displayName = property.getDisplayName() == null ? property.getName() :
                    property.getDisplayName().getLocaleValue();

            propBo = new SelectFieldTreeNode(displayName,
                    parentNodeLongName + "." + displayName,
                    property.getName(),
                    entityAlias,
                    fieldAlias,
                    true,
                    null
            );
            propBo.setValueType(AnalyseObjectUtil.getFieldValueType(property));
            propBo.setComplexType(AnalyseObjectUtil.getFieldComplexType(property, baseDataMap));
        }

        return propBo;
    }

    /**
     * Builds a base-data node with number and alias ending in ".id" and a child for each eligible
     * property of the referenced entity. Nested base data recurses through getPropBo.
     */
    private static SelectFieldTreeNode getBaseDataPropBo(String parentNodeLongName, final String fieldAlias,
                                                         final BasedataProp property, String entityAlias,
                                                         Map<String, String> baseDataMap) {
        // 基础类型则取 base.id 作为默认字段
        SelectFieldTreeNode propBo = new SelectFieldTreeNode();
        // The node number is "<field>.id", for example "dept.id", matching the ".id" alias set
        // below.
        final String fieldNum = property.getName() + ".id";
        final String fieldName = property.getDisplayName().getLocaleValue();
        final String fieldLongName = parentNodeLongName + "." + fieldName;

        propBo.setName(fieldName);
        propBo.setLongName(fieldLongName);
        propBo.setNumber(fieldNum);
        propBo.setEntityAlias(entityAlias);

        // The node alias gets ".id", while children use the bare alias: "t2.dept" gives
        // "t2.dept.id" here and "t2.dept.name" for a child.
        propBo.setFieldAlias(fieldAlias + ".id");
        propBo.setValueType(AnalyseObjectUtil.getFieldValueType(property));
        propBo.setComplexType(AnalyseObjectUtil.getFieldComplexType(property, baseDataMap));
        propBo.setField(true);

        // 基础类型额外生成名称作为子字段
        final List<IDataEntityProperty> relProps = property.getComplexType().getProperties();
        final List<SelectFieldTreeNode> childrenProps = Lists.newArrayListWithCapacity(relProps.size());
        for (final IDataEntityProperty relProp : relProps) {
            final String propNum = relProp.getName();
            if (HRStringUtils.isEmpty(propNum) || HRStringUtils.equals("id", propNum) ||
                    HRStringUtils.equals("masterid", propNum) ||
                    HRStringUtils.equals("multilanguagetext", propNum) || propNum.endsWith("_id") ||
                    relProp instanceof EntryProp || relProp instanceof MulBasedataProp
                    || HRStringUtils.isEmpty(relProp.getAlias())) {
                continue;
            }
            // A child's long name extends this node's long name, for example "Person.Dept.Name",
            // and its alias is built as described above.
            final SelectFieldTreeNode subProp = getPropBo(fieldLongName, fieldAlias + "." + propNum,
                    relProp, entityAlias, baseDataMap);

            childrenProps.add(subProp);

        }
        // 设置子节点
        propBo.setChildren(childrenProps);

        return propBo;
    }

    /**
     * 通过字段获取字段的路径：非主实体加实体别名前缀，分录字段加分录前缀
     */
    private static String getFiledPath(final String entityAlias, final boolean isMainEntity,
                                       final IDataEntityProperty property, String entrySuffix) {
        // Builds an alias from optional parts. A joined entity adds "alias.", an entry adds
        // "suffix.", and the field name always ends it. For example, "t2" with "entry1" and "name"
        // gives "t2.entry1.name", while a main header field gives just "name".
        final String fieldNum;
        fieldNum = property.getName();

        String fieldPath = "";
        if (!isMainEntity) {
            fieldPath = entityAlias + '.';
        }
        // A null or empty suffix, as for header fields, adds no entry segment.
        if (HRStringUtils.isNotEmpty(entrySuffix)) {
            fieldPath += entrySuffix + ".";
        }
        fieldPath += fieldNum;
        return fieldPath;
    }

}
