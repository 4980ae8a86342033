/*
 * Defines a fixed set of string identifiers, grouped by the class name that prefixes each
 * constant, plus one shared component identifier in COMPONENT_ID. Each constant keeps in resId a
 * string equal to its own name, which callers read through resId(). Nothing in this enum turns an
 * identifier into display text; it only holds the strings.
 */
package kd.hr.hies.common;

/**
 * Silences "unused" warnings for the whole enum, since no code here reads the constants; removing
 * it changes only diagnostics, never behavior.
 */
@SuppressWarnings("unused")
public enum HiesCommonRes {


    /**
     * GenImportTplHeaderWriter
     */
    GenImportTplHeaderWriter_0("GenImportTplHeaderWriter_0"),

    /**
     * Constants are created in declaration order when the enum class initializes, and values()
     * returns them in that order: GenImportTplHeaderWriter_0 has ordinal 0 and this one ordinal 1.
     */
    GenImportTplHeaderWriter_1("GenImportTplHeaderWriter_1"),

    GenImportTplHeaderWriter_2("GenImportTplHeaderWriter_2"),

    GenImportTplHeaderWriter_3("GenImportTplHeaderWriter_3"),

    GenImportTplHeaderWriter_4("GenImportTplHeaderWriter_4"),

    GenImportTplHeaderWriter_5("GenImportTplHeaderWriter_5"),

    GenImportTplHeaderWriter_6("GenImportTplHeaderWriter_6"),

    GenImportTplHeaderWriter_7("GenImportTplHeaderWriter_7"),

    /**
     * The numeric suffix is part of the name, not a position: this is the ninth constant, so
     * ordinal() gives 8, and GenImportTplHeaderWriter_10 below gives 9.
     */
    GenImportTplHeaderWriter_9("GenImportTplHeaderWriter_9"),

    GenImportTplHeaderWriter_10("GenImportTplHeaderWriter_10"),

    /**
     * DataTypeHelper
     */
    DataTypeHelper_0("DataTypeHelper_0"),

    /**
     * Counting on from the ten GenImportTplHeaderWriter constants, DataTypeHelper_0 has ordinal 10
     * and this one 11; inserting a constant anywhere above shifts both, so any stored or compared
     * ordinal moves with it.
     */
    DataTypeHelper_1("DataTypeHelper_1"),

    /**
     * FieldStyleServiceHelper
     */
    FieldStyleServiceHelper_0("FieldStyleServiceHelper_0"),

    /**
     * TaskInfoHelper
     */
    TaskInfoHelper_1("TaskInfoHelper_1"),

    /**
     * A group need not start at suffix 0: with FieldStyleServiceHelper_0 at ordinal 12,
     * TaskInfoHelper_1 gets 13 and this constant 14.
     */
    TaskInfoHelper_2("TaskInfoHelper_2"),

    TaskInfoHelper_3("TaskInfoHelper_3"),

    TaskInfoHelper_4("TaskInfoHelper_4"),

    TaskInfoHelper_5("TaskInfoHelper_5"),

    TaskInfoHelper_6("TaskInfoHelper_6"),

    TaskInfoHelper_7("TaskInfoHelper_7"),

    TaskInfoHelper_8("TaskInfoHelper_8"),

    /**
     * TemplateServiceHelper
     */
    TemplateServiceHelper_0("TemplateServiceHelper_0"),

    /**
     * FilterBuilder
     */
    FilterBuilder_1("FilterBuilder_1"),

    /**
     * ModelTypeFilterValueSetter
     */
    ModelTypeFilterValueSetter_1("ModelTypeFilterValueSetter_1"),
    /**
     * IEBackgroundTaskSubscriber
     */
    IEBackgroundTaskSubscriber_1("IEBackgroundTaskSubscriber_1"),

    IEBackgroundTaskSubscriber_2("IEBackgroundTaskSubscriber_2"),

    IEBackgroundTaskSubscriber_3("IEBackgroundTaskSubscriber_3"),

    /**
     * EntityTreeServiceHelper
     */
    EntityTreeServiceHelper_0("EntityTreeServiceHelper_0"),

    EntityTreeServiceHelper_1("EntityTreeServiceHelper_1"),

    EntityTreeServiceHelper_2("EntityTreeServiceHelper_2"),

    EntityTreeServiceHelper_3("EntityTreeServiceHelper_3"),

    EntityTreeServiceHelper_4("EntityTreeServiceHelper_4"),

    EntityTreeServiceHelper_5("EntityTreeServiceHelper_5"),

    /**
     * HIESUtil
     */
    HIESUtil_0("HIESUtil_0"),

    /**
     * Because each resId equals its constant's name, valueOf maps a resId back to its constant:
     * valueOf("HIESUtil_1") returns this one. A string matching no name, including one that
     * differs only in case, throws IllegalArgumentException, and null throws NullPointerException.
     */
    HIESUtil_1("HIESUtil_1"),

    HIESUtil_2("HIESUtil_2"),

    HIESUtil_3("HIESUtil_3"),

    HIESUtil_4("HIESUtil_4"),

    HIESUtil_5("HIESUtil_5"),

    HIESUtil_6("HIESUtil_6"),

    HIESUtil_7("HIESUtil_7"),

    HIESUtil_8("HIESUtil_8"),

    HIESUtil_9("HIESUtil_9"),

    HIESUtil_10("HIESUtil_10"),

    /**
     * MethodUtil
     */
    MethodUtil_0("MethodUtil_0"),

    MethodUtil_1("MethodUtil_1"),

    MethodUtil_2("MethodUtil_2"),

    MethodUtil_3("MethodUtil_3"),

    MethodUtil_4("MethodUtil_4"),

    MethodUtil_5("MethodUtil_5"),

    MethodUtil_6("MethodUtil_6"),

    MethodUtil_7("MethodUtil_7"),

    MethodUtil_8("MethodUtil_8"),

    /**
     * TemplateEntityFieldUtil
     */
    TemplateEntityFieldUtil_0("TemplateEntityFieldUtil_0"),

    TemplateEntityFieldUtil_1("TemplateEntityFieldUtil_1"),

    TemplateEntityFieldUtil_2("TemplateEntityFieldUtil_2"),

    TemplateEntityFieldUtil_3("TemplateEntityFieldUtil_3"),

    TemplateEntityFieldUtil_4("TemplateEntityFieldUtil_4"),

    /**
     * Enum equals and hashCode are identity-based and final, so constants compare safely with ==
     * and work as keys in maps and sets; two constants are never equal even if their resId strings
     * were made to match.
     */
    TemplateEntityFieldUtil_5("TemplateEntityFieldUtil_5"),

    TemplateEntityFieldUtil_6("TemplateEntityFieldUtil_6"),

    TemplateEntityFieldUtil_7("TemplateEntityFieldUtil_7"),

    TemplateEntityFieldUtil_8("TemplateEntityFieldUtil_8"),

    TemplateEntityFieldUtil_9("TemplateEntityFieldUtil_9"),

    TemplateEntityFieldUtil_10("TemplateEntityFieldUtil_10"),

    /**
     * TemplateExportAttrUtil
     */
    TemplateExportAttrUtil_0("TemplateExportAttrUtil_0"),

    TemplateExportAttrUtil_1("TemplateExportAttrUtil_1"),

    TemplateExportAttrUtil_2("TemplateExportAttrUtil_2"),

    TemplateExportAttrUtil_3("TemplateExportAttrUtil_3"),

    TemplateExportAttrUtil_4("TemplateExportAttrUtil_4"),

    TemplateExportAttrUtil_5("TemplateExportAttrUtil_5"),

    TemplateExportAttrUtil_6("TemplateExportAttrUtil_6"),

    TemplateFormCommonUtil_0("TemplateFormCommonUtil_0"),
    /**
     * TemplateTreeEntityUtil
     */
    TemplateTreeEntityUtil_0("TemplateTreeEntityUtil_0"),

    TemplateTreeEntityUtil_1("TemplateTreeEntityUtil_1"),

    TemplateTreeEntityUtil_2("TemplateTreeEntityUtil_2"),

    TemplateFunctionPlugin_0("TemplateFunctionPlugin_0"),

    BaseDataFieldListPlugin_0("BaseDataFieldListPlugin_0"),

    CusFieldConfPlugin_0("CusFieldConfPlugin_0"),

    CusFieldConfPlugin_1("CusFieldConfPlugin_1"),

    /**
     * Constants without a doc comment above them behave exactly like labelled ones; those comments
     * only group prefixes for readers and have no effect on order or values.
     */
    DiaeIntEdit_1("DiaeIntEdit_1"),

    DiaeMgrMonitorPlugin_1("DiaeMgrMonitorPlugin_1"),

    DiaeMgrMonitorPlugin_2("DiaeMgrMonitorPlugin_2"),

    DiaeMgrMonitorPlugin_3("DiaeMgrMonitorPlugin_3"),

    DiaeMgrMonitorPlugin_4("DiaeMgrMonitorPlugin_4"),

    DiaeMgrMonitorPlugin_5("DiaeMgrMonitorPlugin_5"),

    DiaeMgrMonitorPlugin_6("DiaeMgrMonitorPlugin_6"),

    DiaeMgrMonitorPlugin_7("DiaeMgrMonitorPlugin_7"),

    DiaeSysParamPlugin_0("DiaeSysParamPlugin_0"),

    DiaeSysParamPlugin_10("DiaeSysParamPlugin_10"),

    DiaeSysParamPlugin_11("DiaeSysParamPlugin_11"),

    EntityObjectFieldList_0("EntityObjectFieldList_0"),

    EntityTreeListPlugin_0("EntityTreeListPlugin_0"),

    EntityTreeListPlugin_2("EntityTreeListPlugin_2"),

    EntityTreeListPlugin_3("EntityTreeListPlugin_3"),

    EntityTreeListPlugin_5("EntityTreeListPlugin_5"),

    EntityTreeListPlugin_6("EntityTreeListPlugin_6"),

    EntityTreeListPlugin_7("EntityTreeListPlugin_7"),

    EntityTreeListPlugin_8("EntityTreeListPlugin_8"),

    EntityTreeListPlugin_9("EntityTreeListPlugin_9"),

    EntityTreeListPlugin_10("EntityTreeListPlugin_10"),

    EntityTreeListPlugin_11("EntityTreeListPlugin_11"),

    EntityTreeListPlugin_12("EntityTreeListPlugin_12"),

    EntityTreeListPlugin_13("EntityTreeListPlugin_13"),

    GenerateButtonAnalysisReporterPlugin_0("GenerateButtonAnalysisReporterPlugin_0"),

    GenerateButtonAnalysisReporterPlugin_1("GenerateButtonAnalysisReporterPlugin_1"),

    GenerateButtonAnalysisReporterPlugin_2("GenerateButtonAnalysisReporterPlugin_2"),

    GenerateButtonAnalysisReporterPlugin_3("GenerateButtonAnalysisReporterPlugin_3"),

    GenerateButtonAnalysisReporterPlugin_4("GenerateButtonAnalysisReporterPlugin_4"),

    GenerateButtonAnalysisReporterPlugin_5("GenerateButtonAnalysisReporterPlugin_5"),

    GenerateButtonAnalysisReporterPlugin_6("GenerateButtonAnalysisReporterPlugin_6"),

    GenerateButtonAnalysisReporterPlugin_7("GenerateButtonAnalysisReporterPlugin_7"),

    GenerateHRImptButtonAnalysisReporterPlugin_0("GenerateHRImptButtonAnalysisReporterPlugin_0"),

    GenerateHRImptButtonAnalysisReporterPlugin_1("GenerateHRImptButtonAnalysisReporterPlugin_1"),

    GenerateHRImptButtonAnalysisReporterPlugin_2("GenerateHRImptButtonAnalysisReporterPlugin_2"),

    GenerateHRImptButtonAnalysisReporterPlugin_3("GenerateHRImptButtonAnalysisReporterPlugin_3"),

    GenerateHRImptButtonAnalysisReporterPlugin_4("GenerateHRImptButtonAnalysisReporterPlugin_4"),

    GenerateHRImptButtonAnalysisReporterPlugin_5("GenerateHRImptButtonAnalysisReporterPlugin_5"),

    GenerateHRImptButtonAnalysisReporterPlugin_6("GenerateHRImptButtonAnalysisReporterPlugin_6"),

    GenerateHRImptButtonAnalysisReporterPlugin_7("GenerateHRImptButtonAnalysisReporterPlugin_7"),

    /**
     * Java serialization writes an enum constant by its name, so renaming a constant stops values
     * serialized before the rename from being read back, even if its resId string is kept the
     * same.
     */
    SubEntitySelectFieldList_0("SubEntitySelectFieldList_0"),

    SubEntitySelectFieldList_1("SubEntitySelectFieldList_1"),

    SwitchRegistryEdit_0("SwitchRegistryEdit_0"),

    SwitchRegistryEdit_1("SwitchRegistryEdit_1"),

    SwitchRegistryTreeListPlugin_0("SwitchRegistryTreeListPlugin_0"),

    SwitchRegistryTreeListPlugin_1("SwitchRegistryTreeListPlugin_1"),

    SwitchRegistryTreeListPlugin_2("SwitchRegistryTreeListPlugin_2"),

    SwitchRegistryTreeListPlugin_3("SwitchRegistryTreeListPlugin_3"),

    SwitchRegistryTreeListPlugin_4("SwitchRegistryTreeListPlugin_4"),

    TaskInfoListPlugin_1("TaskInfoListPlugin_1"),

    TaskInfoListPlugin_2("TaskInfoListPlugin_2"),

    TaskInfoListPlugin_3("TaskInfoListPlugin_3"),

    TaskInfoListPlugin_5("TaskInfoListPlugin_5"),

    TaskInfoListPlugin_6("TaskInfoListPlugin_6"),

    TaskInfoListPlugin_7("TaskInfoListPlugin_7"),

    TaskInfoListPlugin_8("TaskInfoListPlugin_8"),

    TaskInfoListPlugin_9("TaskInfoListPlugin_9"),

    TaskInfoListPlugin_10("TaskInfoListPlugin_10"),

    TaskInfoListPlugin_11("TaskInfoListPlugin_11"),

    TaskInfoListPlugin_12("TaskInfoListPlugin_12"),

    TaskInfoListPlugin_13("TaskInfoListPlugin_13"),

    TaskInfoListPlugin_14("TaskInfoListPlugin_14"),

    TaskInfoListPlugin_15("TaskInfoListPlugin_15"),

    TaskInfoListPlugin_16("TaskInfoListPlugin_16"),

    TaskInfoListPlugin_17("TaskInfoListPlugin_17"),

    TemplateAddSubEntityPlugin_0("TemplateAddSubEntityPlugin_0"),

    TemplateAddSubEntityPlugin_1("TemplateAddSubEntityPlugin_1"),

    TemplateAddSubEntityPlugin_2("TemplateAddSubEntityPlugin_2"),

    TemplateAddSubEntityPlugin_3("TemplateAddSubEntityPlugin_3"),

    TemplateAddSubEntityPlugin_4("TemplateAddSubEntityPlugin_4"),

    TemplateAddSubEntityPlugin_5("TemplateAddSubEntityPlugin_5"),

    TemplateAddSubEntityPlugin_6("TemplateAddSubEntityPlugin_6"),

    TemplateAddSubEntityPlugin_7("TemplateAddSubEntityPlugin_7"),

    TemplateAddSubEntityPlugin_8("TemplateAddSubEntityPlugin_8"),

    TemplateAddSubEntityPlugin_9("TemplateAddSubEntityPlugin_9"),

    TemplateAddSubEntityPlugin_10("TemplateAddSubEntityPlugin_10"),

    TemplateAddSubEntityPlugin_11("TemplateAddSubEntityPlugin_11"),

    TemplateAddSubEntityPlugin_12("TemplateAddSubEntityPlugin_12"),

    TemplateAddSubEntityPlugin_13("TemplateAddSubEntityPlugin_13"),

    TemplateAddSubEntityPlugin_14("TemplateAddSubEntityPlugin_14"),

    TemplateAssignRoleOrgPlugin_0("TemplateAssignRoleOrgPlugin_0"),

    TemplateAssignRolePlugin_0("TemplateAssignRolePlugin_0"),

    TemplateBDFieldSheetPlugin_0("TemplateBDFieldSheetPlugin_0"),

    TemplateCusFieldConfPlugin_0("TemplateCusFieldConfPlugin_0"),

    TemplateCusFieldConfPlugin_1("TemplateCusFieldConfPlugin_1"),

    TemplateCusFieldConfPlugin_2("TemplateCusFieldConfPlugin_2"),

    TemplateCusFieldConfPlugin_3("TemplateCusFieldConfPlugin_3"),

    TemplateCusFieldConfPlugin_4("TemplateCusFieldConfPlugin_4"),

    TemplateCusFieldConfPlugin_5("TemplateCusFieldConfPlugin_5"),

    TemplateCusFieldConfPlugin_6("TemplateCusFieldConfPlugin_6"),

    TemplateFieldConfPlugin_0("TemplateFieldConfPlugin_0"),

    TemplateFieldConfPlugin_1("TemplateFieldConfPlugin_1"),

    TemplateFieldConfPlugin_2("TemplateFieldConfPlugin_2"),

    TemplateFieldDefValConfPlugin_0("TemplateFieldDefValConfPlugin_0"),

    TemplateFieldDefValConfPlugin_1("TemplateFieldDefValConfPlugin_1"),

    TemplateFieldDefValConfPlugin_2("TemplateFieldDefValConfPlugin_2"),

    TemplateFieldDefValConfPlugin_3("TemplateFieldDefValConfPlugin_3"),

    TemplateFieldDefValConfPlugin_4("TemplateFieldDefValConfPlugin_4"),

    TemplateFieldDefValConfPlugin_5("TemplateFieldDefValConfPlugin_5"),

    TemplateFieldDefValConfPlugin_6("TemplateFieldDefValConfPlugin_6"),

    TemplateFieldDefValConfPlugin_7("TemplateFieldDefValConfPlugin_7"),

    TemplateFieldDefValConfPlugin_8("TemplateFieldDefValConfPlugin_8"),

    TemplateFieldDefValConfPlugin_9("TemplateFieldDefValConfPlugin_9"),

    TemplateFieldDefValConfPlugin_10("TemplateFieldDefValConfPlugin_10"),

    TemplatePopComboEditPlugin_0("TemplatePopComboEditPlugin_0"),

    TemplatePopComboEditPlugin_1("TemplatePopComboEditPlugin_1"),

    TemplateTreeListEdit_0("TemplateTreeListEdit_0"),

    TemplateTreeListEdit_1("TemplateTreeListEdit_1"),

    TemplateTreeListEdit_2("TemplateTreeListEdit_2"),

    TemplateTreeListEdit_3("TemplateTreeListEdit_3"),
    TemplateTreeListEdit_4("TemplateTreeListEdit_4"),
    TemplateTreeListEdit_5("TemplateTreeListEdit_5"),
    TemplateTreeListEdit_6("TemplateTreeListEdit_6"),
    TemplateTreeListEdit_7("TemplateTreeListEdit_7"),
    TemplateTreeListEdit_8("TemplateTreeListEdit_8"),
    TemplateTreeListEdit_9("TemplateTreeListEdit_9"),
    TemplateTreeListEdit_10("TemplateTreeListEdit_10"),
    TemplateTreeListEdit_11("TemplateTreeListEdit_11"),
    TemplateTreeListEdit_12("TemplateTreeListEdit_12"),
    TemplateTreeListEdit_13("TemplateTreeListEdit_13"),
    TemplateTreeListEdit_14("TemplateTreeListEdit_14"),
    TemplateTreeListEdit_15("TemplateTreeListEdit_15"),
    TemplateTreeListEdit_16("TemplateTreeListEdit_16"),

    TemplateQuickMoveFieldPlugin_0("TemplateQuickMoveFieldPlugin_0"),

    TemplateQuickMoveFieldPlugin_1("TemplateQuickMoveFieldPlugin_1"),

    PersonVirEntityListPlugin_0("PersonVirEntityListPlugin_0"),

    VirEntityCfgEntityProcessor_1("VirEntityCfgEntityProcessor_1"),

    VirEntityCfgEntityProcessor_2("VirEntityCfgEntityProcessor_2"),

    VirEntityCfgDataProcessor_1("VirEntityCfgDataProcessor_1"),

    VirEntityCfgDataProcessor_2("VirEntityCfgDataProcessor_2"),

    VirEntityCfgDataProcessor_3("VirEntityCfgDataProcessor_3"),

    VirEntityCfgDataProcessor_4("VirEntityCfgDataProcessor_4"),

    SetEntityRelPlugin_0("SetEntityRelPlugin_0"),

    SetEntityRelPlugin_1("SetEntityRelPlugin_1"),

    SetEntityRelPlugin_2("SetEntityRelPlugin_2"),

    SetEntityRelPlugin_3("SetEntityRelPlugin_3"),

    SetEntityRelPlugin_4("SetEntityRelPlugin_4"),

    SetEntityRelPlugin_5("SetEntityRelPlugin_5"),

    SetEntityRelPlugin_6("SetEntityRelPlugin_6"),

    SetEntityRelPlugin_7("SetEntityRelPlugin_7"),

    SetEntityRelPlugin_8("SetEntityRelPlugin_8"),

    SetEntityRelPlugin_9("SetEntityRelPlugin_9"),

    SetEntityRelPlugin_10("SetEntityRelPlugin_10"),

    SelectEntityFieldsPlugin_1("SelectEntityFieldsPlugin_1"),

    SelectEntityFieldsPlugin_2("SelectEntityFieldsPlugin_2"),

    SelectEntityFieldsPlugin_3("SelectEntityFieldsPlugin_3"),

    SelectEntityFieldsPlugin_4("SelectEntityFieldsPlugin_4"),

    SelectEntityFieldsPlugin_5("SelectEntityFieldsPlugin_5"),

    SelectEntityFieldsPlugin_6("SelectEntityFieldsPlugin_6"),

    SelectEntityFieldsPlugin_7("SelectEntityFieldsPlugin_7"),

    SelectEntityFieldsPlugin_8("SelectEntityFieldsPlugin_8"),

    SelectEntityFieldsPlugin_9("SelectEntityFieldsPlugin_9"),

    TemplateDeleteValidator_1("TemplateDeleteValidator_1"),

    TemplateEnableValidator_1("TemplateEnableValidator_1"),

    TemplateSaveValidator_0("TemplateSaveValidator_0"),

    TemplateSaveValidator_1("TemplateSaveValidator_1"),

    TemplateSaveValidator_2("TemplateSaveValidator_2"),

    /**
     * New constants belong before ServiceFactory_1, whose semicolon ends the constant list and
     * starts the fields. Adding them there leaves every earlier ordinal unchanged, while inserting
     * mid-list renumbers everything after the insertion point.
     */
    HRVirEntityRegDeleteValidator_1("HRVirEntityRegDeleteValidator_1"),
    /**
     * ServiceFactory
     */
    ServiceFactory_1("ServiceFactory_1");

    /**
     * Assigned once by the constructor and final, so a constant's resId cannot change at run time;
     * because every constant is a single shared instance, all callers see the same string.
     */
    private final String resId;

    /**
     * A static final String initialized from a literal is a compile-time constant, so other
     * classes compile its value into their own code and must be recompiled to see a change. It is
     * one value for the whole enum, not one per constant.
     */
    public final static String COMPONENT_ID = "hrmp-hies-common";

    /**
     * An enum constructor is implicitly private, so the constants listed above are the only
     * instances; each passes in the string that resId() will later return.
     */
    HiesCommonRes(String resId) {
        this.resId = resId;
    }

    /**
     * Returns the stored string, not name(). The two agree for every constant here, for example
     * HIESUtil_3.resId() is "HIESUtil_3". Renaming a constant leaves its string as written, and
     * editing the string leaves name() alone, so the pair can drift apart and valueOf on a resId
     * would then fail.
     */
    public String resId() {
        return resId;
    }


}
