/*
 * Decides what value goes into an export cell for a field the current user may not be allowed to
 * see in full. getFieldControlRulesByForm fetches the user's field-control rules for an app and
 * form from the permission service. getFieldControlRule merges those rules into one rule for an
 * org, and isCanExport checks a field key against that rule's can-not-read set.
 * tryDeSensitiveValue then either masks the value outright when export is not allowed, or passes
 * the value (or each list element) through deSensitive. deSensitive applies the SensitiveArgs
 * regex or desensitize function for fields the args name, and otherwise defers to the privacy
 * center or the list column description.
 */
package kd.hr.hies.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IconProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.ext.hr.metadata.prop.IQueryProp;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class SensitiveFiledUtil {

    /**
     * Returns null when appId is blank, or when the service returns no rules or an empty DTO list,
     * so callers only get a non-null result when at least one rule DTO exists.
     */
    public static FieldControlRules getFieldControlRulesByForm(String appId, String formId) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        if (StringUtils.isBlank(appId)) {
            return null;
        } else {
            PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
            FieldControlRules fieldControlRules = permissionService.getFieldControlRules(userId, appId, formId);
            return fieldControlRules != null && fieldControlRules.getFieldControlRuleDtos() != null
                    && !fieldControlRules.getFieldControlRuleDtos().isEmpty() ? fieldControlRules : null;
        }
    }

    /**
     * Builds a new rule from four fresh collections and copies each matching DTO's fields into
     * them with addAll, so the result does not hold the service's own collections. A null rules
     * argument gives null. A DTO whose rule is null adds nothing. Example: DTO A for org 100
     * includes sub-orgs 101 and 102, and DTO B is for org 200. orgId 101 merges only A, while
     * orgId 0 merges both.
     */
    public static FieldControlRule getFieldControlRule(long orgId, FieldControlRules rules) {
        FieldControlRules fieldControlRules = rules;
        if (fieldControlRules == null) {
            return null;
        } else {
            FieldControlRule fieldControlRule = new FieldControlRule();
            fieldControlRule.setCanNotReadRuleFields(new ArrayList<>());
            fieldControlRule.setCanNotWriteRuleFields(new ArrayList<>());
            // The field-key collections are HashSets, so a key named by several DTOs is held once,
            // while the rule-field lists keep repeats.
            fieldControlRule.setCanNotReadFields(new HashSet<>());
            fieldControlRule.setCanNotWriteFields(new HashSet<>());
            if (orgId != 0L) {
                for (FieldControlRuleDto ruleDto : fieldControlRules.getFieldControlRuleDtos()) {
                    // Because && binds tighter than ||, the sub-org list is consulted only when
                    // the DTO includes sub-orgs; a direct main-org match is enough on its own.
                    if (Objects.equals(ruleDto.getMainOrgId(), orgId) || ruleDto.getIncludeSubOrg() && ruleDto.getSubOrgId().contains(orgId)) {
                        FieldControlRule temp = ruleDto.getFieldControlRule();
                        if (temp != null) {
                            fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
                            fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
                            fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
                            fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
                        }
                    }
                }
            } else {
                for (FieldControlRuleDto ruleDto : fieldControlRules.getFieldControlRuleDtos()) {
                    FieldControlRule temp = ruleDto.getFieldControlRule();
                    if (temp != null) {
                        fieldControlRule.getCanNotReadRuleFields().addAll(temp.getCanNotReadRuleFields());
                        fieldControlRule.getCanNotWriteRuleFields().addAll(temp.getCanNotWriteRuleFields());
                        fieldControlRule.getCanNotReadFields().addAll(temp.getCanNotReadFields());
                        fieldControlRule.getCanNotWriteFields().addAll(temp.getCanNotWriteFields());
                    }
                }
            }

            return fieldControlRule;
        }
    }

    /**
     * When export is not allowed, the value is masked whatever its content; a list keeps its
     * length, with every element masked.
     */
    public static Object tryDeSensitiveValue(DynamicObject row, KeyValue kv, ListField listField, Object value, boolean canExport, SensitiveArgs sensitiveArgs, String formId) {
        if (!canExport) {
            return setDefalutDeSensitiveValue(value);
        } else {
            return tryDeSensitive(row, kv, listField, value, sensitiveArgs, formId);
        }
    }

    /**
     * A null value passes through unchanged. Fields that SensitiveArgs does not name, including
     * every field when the args are null, go to checkAndToGetDesensitizeValue with the main org of
     * the form's main entity. A named field is stringified and always comes back as a String.
     */
    private static Object deSensitive(String field, ListField listField, DynamicObject row, Object value, SensitiveArgs sensitiveArgs, String formId) {
        if (value == null) {
            return value;
        } else if (!isSensitive(field, sensitiveArgs)) {
            return checkAndToGetDesensitizeValue(listField, value, row, getMainType(formId).getMainOrg());
        } else {
            SensitiveArgs.SensitiveRule rule = sensitiveArgs.getRule(field);
            String exportVal = value.toString();
            // Pattern.matches needs the whole string to match, so a regex that fits only part of
            // the value falls back to the args' desensitize function.
            if (rule != null && Pattern.matches(rule.regex, exportVal)) {
                exportVal = exportVal.replaceAll(rule.regex, rule.replacement);
            } else {
                exportVal = sensitiveArgs.getDesensitiveFun().handle(field, exportVal);
            }

            return exportVal;
        }
    }

    /**
     * A query entity type is swapped for its main entity type, so getMainOrg is read from the main
     * entity.
     */
    private static MainEntityType getMainType(String formId) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(formId);
        if (mainType instanceof QueryEntityType) {
            mainType = ((QueryEntityType) mainType).getMainEntityType();
        }

        return mainType;
    }

    private static boolean isSensitive(String field, SensitiveArgs sensitiveArgs) {
        if (sensitiveArgs == null) {
            return false;
        } else {
            return sensitiveArgs.contain(field);
        }
    }

    /**
     * kv.key is the field key used for every rule lookup. A list is handled element by element
     * into a new list in the same order, so the elements of one cell can be treated differently.
     */
    public static Object tryDeSensitive(DynamicObject row, KeyValue kv, ListField listField, Object value, SensitiveArgs sensitiveArgs, String formId) {
        if (!isInstanceofList(value)) {
            value = deSensitive(kv.key, listField, row, value, sensitiveArgs, formId);
            return value;
        } else {
            List listValue = (List) value;
            List<Object> res = new ArrayList(10);

            for (Object obj : listValue) {
                res.add(deSensitive(kv.key, listField, row, obj, sensitiveArgs, formId));
            }

            return res;
        }
    }

    /**
     * Any non-list value, null included, becomes the fixed mask string; a list of three values
     * becomes a new list of three masks.
     */
    public static Object setDefalutDeSensitiveValue(Object value) {
        if (!isInstanceofList(value)) {
            value = "******";
            return value;
        } else {
            List listValue = (List) value;
            List<Object> res = new ArrayList(10);

            for (Object ignored : listValue) {
                res.add("******");
            }

            return res;
        }
    }

    /**
     * A null listField returns the value untouched. If the privacy center marks the field for
     * desensitizing on export, the unwrapped value goes to the privacy center. If not, a
     * non-basedata field returns the raw value. A basedata field that is not an HR query field is
     * rendered by the column description for the row's type and the main org. A basedata HR query
     * field falls through to the privacy center call.
     */
    public static Object checkAndToGetDesensitizeValue(ListField listField, Object value, DynamicObject row, String mainOrg) {
        if (listField == null) {
            return value;
        } else {
            IDataEntityProperty fieldProp = listField.getSrcFieldProp();
            if (!PrivacyCenterServiceHelper.isDesensitizeField(fieldProp, ResManager.getLanguage(), "EXPORT", row)) {
                if (!(fieldProp instanceof BasedataProp)) {
                    return value;
                }

                value = getRealValue(value);
                if (!isHRQueryField(listField)) {
                    // isSpecialFormat is passed so the column description is built for decimal,
                    // icon, picture, flex and HR query properties differently from plain ones.
                    AbstractColumnDesc columnDesc = listField.getColumnDesc(row.getDynamicObjectType(), mainOrg, isSpecialFormat(listField));
                    return columnDesc.getDesensitizeValue(ResManager.getLanguage(), row, value);
                }
            }

            value = getRealValue(value);
            return PrivacyCenterServiceHelper.getDesensitizeValue(fieldProp, ResManager.getLanguage(), "EXPORT", row, value);
        }
    }

    /**
     * A Map carrying a "result" key is replaced by that entry, even when it is null; other maps
     * and non-map values pass through as they are.
     */
    private static Object getRealValue(Object value) {
        if (!(value instanceof Map)) {
            return value;
        } else {
            Map<String, Object> valueMap = (Map)value;
            if (valueMap.containsKey("result")) {
                Object result = valueMap.get("result");
                return result;
            } else {
                return value;
            }
        }
    }

    public static boolean isSpecialFormat(ListField listField) {
        IDataEntityProperty srcProp = listField.getSrcFieldProp();
        boolean isSpecial = srcProp instanceof DecimalProp || srcProp instanceof IconProp || srcProp instanceof PictureProp || srcProp instanceof FlexProp || srcProp instanceof IQueryProp;
        return isSpecial;
    }

    public static boolean isHRQueryField(ListField listField) {
        IDataEntityProperty srcProp = listField.getSrcFieldProp();
        boolean isSpecial = srcProp instanceof IQueryProp;
        return isSpecial;
    }

    public static boolean isInstanceofList(Object value) {
        return value instanceof List;
    }

    /**
     * A null rule means no field restrictions, so every key is exportable; otherwise only the
     * can-not-read set decides, and the can-not-write set is not consulted.
     */
    public static boolean isCanExport(FieldControlRule fieldControlRule, String fieldKey) {
        return fieldControlRule != null ? !fieldControlRule.getCanNotReadFields().contains(fieldKey) : true;
    }
}
