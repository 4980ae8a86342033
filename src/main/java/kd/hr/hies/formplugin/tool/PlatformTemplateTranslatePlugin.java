/*
 * Copies platform import templates into HR import template records when the "buttonap" button is
 * clicked, then lists a per-number outcome in the "entryentity" grid. The form's "type" value
 * chooses the path: "entity" reads bos_importtemplate and writes hies_diaetplconf, while "entry"
 * reads bos_importentry_template and writes hies_entry_tpl. Both paths take the comma-separated
 * numbers in "val" through three passes: source validation, a check for existing system-preset
 * targets, and a build of the target record. Each path then replaces the target by deleting it and
 * saving the rebuilt record. They share a map from number to result fields (ckexist,
 * ckissyspreset, ckresult, txtremark) and a list of numbers to skip. writeResultTable turns that
 * map into grid rows.
 */
package kd.hr.hies.formplugin.tool;

import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hies.common.constant.HIESConstant;
import kd.hr.hies.common.util.HIESUtil;

@ExcludeFromJacocoGeneratedReport
public class PlatformTemplateTranslatePlugin extends AbstractFormPlugin{

    private static final Log LOGGER = LogFactory.getLog(PlatformTemplateTranslatePlugin.class);

    /**
     * Source form keys of the platform templates; each is read only by its matching translate
     * method.
     */
    static final String BOS_IMPORTTEMPLATE = "bos_importtemplate";
    static final String BOS_IMPORTENTRY_TEMPLATE = "bos_importentry_template";

    /**
     * Target form keys, paired in order with the source keys above: entity templates go to
     * hies_diaetplconf and entry templates to hies_entry_tpl.
     */
    static final String HIES_DIAETPLCONF = "hies_diaetplconf";
    static final String HIES_ENTRY_TPL = "hies_entry_tpl";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only this control gets a click listener, so click below only runs for the "buttonap"
        // key.
        addClickListeners("buttonap");
    }

    @Override
    public void click(EventObject evt) {
        Button bt = (Button) evt.getSource();
        String op = bt.getKey();

        String type = (String)this.getModel().getValue("type");
        String val = (String)getModel().getValue("val");
        // The numbers feed an "in" filter, so "A,B" queries templates A and B together.
        String[] vals = StringUtils.split(val, ",");

        // Any type other than "entity" or "entry" leaves this map empty; no rows are written but
        // "finished" is still shown.
        Map<String,Map<String,Object>> result = Maps.newHashMapWithExpectedSize(16);

        if("buttonap".equals(op)) {

            // The grid is cleared first so it shows only this run's results.
            clearEntry("entryentity");

            switch (type) {
                case "entity" :
                    result = translateEntityTpl(vals);
                    break;
                case "entry" :
                    result = translateEntryTpl(vals);
                    break;
                default:
                    break;
            }
        }

        writeResultTable(result);

        getView().showTipNotification("finished");

    }

    /**
     * Translates entity templates and returns one result map per number. Numbers come from the
     * source rows and from existing target rows, so a number found only in the target still gets a
     * row, showing only its exist and preset flags.
     */
    private Map<String,Map<String,Object>> translateEntityTpl(String[] vals) {

        Map<String,Map<String,Object>> result = Maps.newHashMapWithExpectedSize(16);

        HRBaseServiceHelper tplHelper = new HRBaseServiceHelper(HIES_DIAETPLCONF);
        // The same filter is used on source and target because both are keyed by template number.
        QFilter[] qFilters = new QFilter[] {
                new QFilter("number","in",vals)
        };

        HRBaseServiceHelper sourceHelper = new HRBaseServiceHelper(BOS_IMPORTTEMPLATE);
        DynamicObject[] objects = sourceHelper.loadDynamicObjectArray(qFilters);

        // With no source rows, no target is touched and the empty map leaves the grid empty.
        if(ObjectUtils.isEmpty(objects)) {
            getView().showTipNotification("no data");
            return result;
        }

        // Numbers skipped by the build pass; a number can be added more than once, which contains
        // tolerates.
        List<String> ignors = new LinkedList<>();

        for(DynamicObject dy : objects) {
            Map<String, Object> map = result.computeIfAbsent(dy.getString("number"), val->{
                return Maps.newHashMapWithExpectedSize(3);
            });

            validateTpl(dy,map , ignors);
        }

        // Only the target's numbers and preset flag are read here, to mark which targets exist and
        // which must not be overwritten.
        DynamicObject[] originals = tplHelper.queryOriginalArray("number,name,id,issyspreset",qFilters);

        for(DynamicObject dy : originals) {
            String number =  dy.getString("number");

            Map<String, Object> map = result.computeIfAbsent(number,val->{
                return Maps.newHashMapWithExpectedSize(3);
            });
            map.put("ckissyspreset",dy.getBoolean("issyspreset"));
            map.put("ckexist",true);

            // A preset target is never replaced; this remark overwrites any earlier validation
            // remark for the same number.
            if(dy.getBoolean("issyspreset")) {
                map.put("ckresult",false);
                map.put("txtremark","the issyspreset data can not translate.");

                ignors.add(number);
            }
        }

        for(DynamicObject dy : objects) {
            String number =  dy.getString("number");
            if(!ignors.contains(number)) {
                Map<String, Object> map = result.computeIfAbsent(number, val -> {
                    return Maps.newHashMapWithExpectedSize(3);
                });

                try {
                    String name = dy.getString("name");

                    // A name already used by a different number in the target blocks the
                    // translation; the same number with the same name is allowed.
                    if (hasRepeatNameTpl(tplHelper, dy)) {
                        map.put("ckresult", false);
                        map.put("txtremark", "has repeat name template.");
                    } else {
                        DynamicObject hrtpl = tplHelper.generateEmptyDynamicObject();

                        initEntityTplDefaultValue(hrtpl);

                        // The target reuses the source primary key as both id and masterid, so
                        // repeat runs map the same source to the same target id.
                        hrtpl.set("id", dy.getPkValue());
                        hrtpl.set("masterid", dy.getPkValue());

                        hrtpl.set("tmpltype", dy.getString("templatetype"));

                        hrtpl.set("number", number);
                        hrtpl.set("name", name);

                        DynamicObject bizobject = dy.getDynamicObject("bizobject");
                        // The source business object serves as both the query entity and the
                        // entity of the target.
                        hrtpl.set("queryentity", bizobject);
                        hrtpl.set("entity", bizobject);

                        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(HIES_DIAETPLCONF);
                        // Tree row type is taken from target metadata so new rows fit the target's
                        // tpltreeentryentity schema.
                        EntityType tpltreeentryentity = (EntityType) dataEntityType.getAllEntities().get("tpltreeentryentity");

                        DynamicObjectCollection newEntries = new DynamicObjectCollection();

                        DynamicObjectCollection treeentryentity = dy.getDynamicObjectCollection("treeentryentity");

                        // Rows are copied to a list and sorted by source seq, then renumbered from
                        // 1 without gaps; source seqs 5, 2, 9 become rows 1, 2, 3 in the order 2,
                        // 5, 9.
                        List<DynamicObject> sortedEntries = treeentryentity.stream().collect(Collectors.toList());
                        sortedEntries.sort(Comparator.comparing(a -> a.getLong("seq")));

                        int seq = 1;
                        for (DynamicObject field : sortedEntries) {
                            DynamicObject entryitem = new DynamicObject(tpltreeentryentity);
                            // Source id and pid are copied as-is so the parent links between tree
                            // rows stay valid in the target.
                            entryitem.set("id", field.getLong("id"));
                            long pid = field.getLong("pid");
                            entryitem.set("pid", pid);

                            String entitynumber = field.getString("entitynumber");
                            // The "billhead" root node is left without a fieldnumber.
                            if (!entitynumber.equals("billhead")) {
                                entryitem.set("fieldnumber", entitynumber);
                            }

                            boolean isfield = field.getBoolean("isfield");
                            // isimport is copied only for field rows that are not an id column;
                            // "id" and "org.id" keep the target default.
                            if (isfield && (!entitynumber.endsWith(".id") && !entitynumber.equals("id"))) {
                                entryitem.set("isimport", field.get("isimport"));
                            }

                            entryitem.set("ischecked", true);
                            entryitem.set("ismustinput", field.get("ismustinput"));
                            entryitem.set("imptattr", field.getString("importprop"));

                            entryitem.set("exptattr", field.getString("exportpropname"));

                            entryitem.set("fieldimportdesc", field.getString("entitydescription"));

                            entryitem.set("isfield", isfield);

                            entryitem.set("seq", seq);

                            entryitem.set("childentity", bizobject.getString("number"));

                            newEntries.add(entryitem);
                            seq++;
                        }

                        hrtpl.set("tpltreeentryentity", newEntries);

                        // The number filter narrows the in-list filter to this one number, so only
                        // the existing target for this template is deleted before the save
                        // replaces it.
                        tplHelper.deleteByFilter(new QFilter[]{qFilters[0], new QFilter("number", "=", number)});
                        tplHelper.saveOne(hrtpl);

                        map.put("ckresult", true);
                    }
                }catch (Throwable e) {
                    LOGGER.error(e);
                    map.put("ckresult", false);
                    map.put("txtremark", e.getMessage());
                }
            }
        }

        return result;
    }

    /**
     * Fixed defaults for a new entity template: system-generated mode, platform root org, the
     * shared instruction text and the current user as creator.
     */
    private void initEntityTplDefaultValue(DynamicObject hrtpl) {
        hrtpl.set("tplgenmode", "sysgen");
        hrtpl.set("orgfield", OrgUnitServiceHelper.getRootOrgId());
        hrtpl.set("entitytype", "SE");
        hrtpl.set("instruction", HIESUtil.getTplInstruction());
        hrtpl.set("allocationpolicy", "0");
        hrtpl.set("enable", "1");
        hrtpl.set("importtype", "new");

        hrtpl.set("source", "normal");
        hrtpl.set("creator", RequestContext.get().getCurrUserId());
        hrtpl.set("status", "C");

    }

    /**
     * Translates entry templates with the same three passes as translateEntityTpl. The differences
     * are in the tree build: rows are marked as fields by name rather than copied, seq 3 is left
     * free, and an extra id row is appended for the entry.
     */
    private Map<String,Map<String,Object>> translateEntryTpl(String[] vals) {
        Map<String,Map<String,Object>> result = Maps.newHashMapWithExpectedSize(16);

        HRBaseServiceHelper tplHelper = new HRBaseServiceHelper(HIES_ENTRY_TPL);
        QFilter[] qFilters = new QFilter[] {
                new QFilter("number","in",vals)
        };

        HRBaseServiceHelper sourceHelper = new HRBaseServiceHelper(BOS_IMPORTENTRY_TEMPLATE);
        DynamicObject[] objects = sourceHelper.loadDynamicObjectArray(qFilters);

        if(ObjectUtils.isEmpty(objects)) {
            getView().showTipNotification("no data");
            return result;
        }

        List<String> ignors = new LinkedList<>();

        for(DynamicObject dy : objects) {
            Map<String, Object> map = result.computeIfAbsent(dy.getString("number"), val->{
                return Maps.newHashMapWithExpectedSize(3);
            });

            validateTpl(dy,map , ignors);
        }

        DynamicObject[] originals = tplHelper.queryOriginalArray("number,name,id,issyspreset",qFilters);

        for(DynamicObject dy : originals) {
            String number =  dy.getString("number");

            Map<String, Object> map = result.computeIfAbsent(number,val->{
                return Maps.newHashMapWithExpectedSize(3);
            });
            map.put("ckissyspreset",dy.getBoolean("issyspreset"));
            map.put("ckexist",true);

            if(dy.getBoolean("issyspreset")) {
                map.put("ckresult",false);
                map.put("txtremark","the issyspreset data can not translate.");

                ignors.add(number);
            }
        }

        for(DynamicObject dy : objects) {
            String number =  dy.getString("number");

            if(!ignors.contains(number)) {
                Map<String, Object> map = result.computeIfAbsent(number, val -> {
                    return Maps.newHashMapWithExpectedSize(3);
                });

                try {
                    String name = dy.getString("name");

                    if (hasRepeatNameTpl(tplHelper, dy)) {
                        map.put("ckresult", false);
                        map.put("txtremark", "has repeat name template.");
                    } else {
                        DynamicObject hrtpl = tplHelper.generateEmptyDynamicObject();

                        initEntryTplDefaultValue(hrtpl);

                        hrtpl.set("id", dy.getPkValue());
                        hrtpl.set("masterid", dy.getPkValue());

                        hrtpl.set("number", dy.getString("number"));
                        hrtpl.set("name", name);

                        DynamicObject bizobject = dy.getDynamicObject("bizobject");
                        hrtpl.set("entity", bizobject);

                        // All commas are removed from the multi-select value, so ",e1," becomes
                        // "e1"; two selected values would be run together into one key.
                        String mulcombo = dy.getString("mulcombo").replaceAll(",","");

                        hrtpl.set("entrytype", mulcombo);

                        // Row type comes from the hies_entry_tpl metadata, not from the entity
                        // template form.
                        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(HIES_ENTRY_TPL);
                        EntityType tpltreeentryentity = (EntityType) dataEntityType.getAllEntities().get("tpltreeentryentity");

                        DynamicObjectCollection newEntries = new DynamicObjectCollection();

                        DynamicObjectCollection treeentryentity = dy.getDynamicObjectCollection("treeentryentity");

                        List<DynamicObject> sortedEntries = treeentryentity.stream().collect(Collectors.toList());
                        sortedEntries.sort(Comparator.comparing(a -> a.getLong("seq")));

                        int seq = 1;
                        // Holds the pid of the last field row, which becomes the parent of the id
                        // row added after the loop; it stays 0 if no row is a field.
                        long fieldPid = 0L;
                        for (DynamicObject field : sortedEntries) {
                            DynamicObject entryitem = new DynamicObject(tpltreeentryentity);
                            entryitem.set("id", field.getLong("id"));
                            long pid = field.getLong("pid");
                            entryitem.set("pid", pid);

                            String entitynumber = field.getString("entitynumber");
                            entryitem.set("fieldnumber", entitynumber);

                            // Rows named after the business object or the entry key are structural
                            // nodes; every other row is treated as a field, with isimport copied
                            // and isfield set regardless of the source flag.
                            if (!(entitynumber.equals(bizobject.getString("number")) || entitynumber.equals(mulcombo))) {
                                entryitem.set("isimport", field.get("isimport"));
                                entryitem.set("isfield", true);

                                fieldPid = pid;
                            }

                            entryitem.set("ischecked", true);
                            entryitem.set("ismustinput", field.get("ismustinput"));
                            entryitem.set("imptattr", field.getString("importprop"));

                            entryitem.set("fieldimportdesc", field.getString("entitydescription"));

                            entryitem.set("seq", seq);

                            entryitem.set("childentity", bizobject.getString("number"));

                            newEntries.add(entryitem);

                            // seq 3 is kept free for the entry id item added below
                            if(seq == 2) {
                                // From seq 2 the counter jumps to 4, so four rows get 1, 2, 4 and
                                // 5, and the id row fills 3.
                                seq+=2;
                            }else {
                                seq++;
                            }
                        }

                        // Appended row for the entry's id column, e.g. "e1.id", always importable
                        // and checked; it has no id of its own.
                        DynamicObject entryIdItem = new DynamicObject(tpltreeentryentity);
                        entryIdItem.set("pid", fieldPid);
                        entryIdItem.set("fieldnumber", mulcombo + ".id");
                        entryIdItem.set("isimport", true);
                        entryIdItem.set("isfield", true);
                        entryIdItem.set("ischecked", true);

                        entryIdItem.set("seq", 3);

                        entryIdItem.set("childentity", bizobject.getString("number"));

                        newEntries.add(entryIdItem);

                        hrtpl.set("tpltreeentryentity", newEntries);

                        // As in the entity path, only the target with this number is deleted
                        // before the rebuilt record is saved.
                        tplHelper.deleteByFilter(new QFilter[]{qFilters[0], new QFilter("number", "=", number)});
                        tplHelper.saveOne(hrtpl);

                        map.put("ckresult", true);
                    }
                }catch (Throwable e) {
                    LOGGER.error(e);
                    map.put("ckresult", false);
                    map.put("txtremark", e.getMessage());
                }
            }
        }

        return result;
    }

    /**
     * Entry template defaults differ from the entity path: the HR root org, an "updateandnew"
     * import type, id as the main entity unique value and a fixed "IMPT" template type.
     */
    private void initEntryTplDefaultValue(DynamicObject hrtpl) {
        hrtpl.set("orgfield", OrgServiceUtil.getHRRootOrgId());
        hrtpl.set("instruction", HIESUtil.getTplInstruction());
        hrtpl.set("allocationpolicy", "0");
        hrtpl.set("enable", "1");
        hrtpl.set("importtype", "updateandnew");

        hrtpl.set("source", "normal");
        hrtpl.set("creator", RequestContext.get().getCurrUserId());
        hrtpl.set("status", "C");
        hrtpl.set("mainentityuniqueval", "id");
        hrtpl.set("tmpltype","IMPT");
    }

    /**
     * Writes one grid row per result entry; keys absent from an entry's map give empty cells, and
     * row order follows the HashMap, not the input order.
     */
    private void writeResultTable(Map<String, Map<String, Object>> result) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();

        result.forEach((key, val) -> {
            // Fields are added in the same order as the values in addRow: template number, exist
            // flag, preset flag, result and remark.
            TableValueSetter vs = new TableValueSetter(new String[0]);
            //txttpl,ckexist,ckissyspreset,ckresult,txtremark
            vs.addField("txttpl", new Object[0]);
            vs.addField("ckexist", new Object[0]);
            vs.addField("ckissyspreset", new Object[0]);
            vs.addField("ckresult", new Object[0]);
            vs.addField("txtremark", new Object[0]);

            vs.addRow(new Object[]{key, val.get("ckexist"), val.get("ckissyspreset"), val.get("ckresult"), val.get("txtremark")});
            model.batchCreateNewEntryRow("entryentity", vs);

        });
    }

    /**
     * Deletes every row of the named entry by passing all indexes 0 to n-1; an empty entry passes
     * an empty array.
     */
    private void clearEntry(String entryentity) {
        DynamicObjectCollection all = this.getModel().getEntryEntity(entryentity);
        int[] row = new int[all.size()];
        for (int i = 0; i < all.size(); i++) {
            row[i] = i;
        }
        this.getModel().deleteEntryRows(entryentity, row);
    }

    /**
     * Marks a source template as failed and adds it to the skip list when its number has special
     * or Chinese characters or its name has special characters. If both checks fail, the name
     * remark replaces the number remark and the number is listed twice.
     */
    private void validateTpl(DynamicObject tpl, Map<String,Object> map, List<String> ignors) {
        String number = tpl.getString("number");

        if(HIESConstant.SpecCharPattern.matcher(number).find() || HIESConstant.CHINESE_PATTERN.matcher(number).find()) {
            map.put("ckresult",false);
            map.put("txtremark","the number is illegle");

            ignors.add(number);
        }

        String name = tpl.getString("name");

        if(HIESConstant.SpecCharPattern.matcher(name).find()) {
            map.put("ckresult",false);
            map.put("txtremark","the name is illegle");

            ignors.add(number);
        }

    }

    /**
     * Searches the target of the translation (tplHelper: hies_diaetplconf for entity templates,
     * hies_entry_tpl for entry templates).
     */
    private boolean hasRepeatNameTpl(HRBaseServiceHelper tplHelper, DynamicObject dy) {
        // Returns true if any target record with the source's name has a different number; e.g.
        // source T1 "Pay" against target T2 "Pay" gives true, while against only T1 "Pay" it gives
        // false.
        boolean hasRepeatNameTpl = false;

        String number = dy.getString("number");
        String name = dy.getString("name");

        DynamicObject[] sameNameTpls = tplHelper.queryOriginalArray("number,name",  new QFilter[] {
                new QFilter("name","=",name)
        });

        for(DynamicObject other : sameNameTpls) {
            String number1 = other.getString("number");
            String name1 = other.getString("name");

            if(name.equals(name1) && !number.equals(number1)) {
                hasRepeatNameTpl = true;
            }
        }

        return hasRepeatNameTpl;
    }
}
