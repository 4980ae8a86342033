/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.Tips;
import kd.bos.ext.hr.metadata.edit.MulPersonEdit;
import kd.bos.ext.hr.metadata.edit.MulQueryEdit;
import kd.bos.ext.hr.metadata.edit.PersonEdit;
import kd.bos.ext.hr.metadata.field.MulPersonField;
import kd.bos.ext.hr.metadata.field.MulQueryField;
import kd.bos.ext.hr.metadata.field.PersonField;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.RefBillEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.TimeEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.RefBillField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.TimeField;
import kd.bos.metadata.form.ControlAp;

/**
 * A field control on a form in the designer (key = the field's key): the field it edits, whether
 * a change fires the update event at once (fireUpdEvt), its display format (mask, display format
 * string, hidden zero decimals) and its tips (ctlTips).
 */
public class FieldAp extends ControlAp<Control> {

    private Field<?> field;
    private boolean fireUpdEvt;
    private String mask;
    private String displayFormatString;
    private boolean noDisplayScaleZero;
    private Tips ctlTips;

    public void setField(Field<?> field) {
        this.field = field;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getDisplayFormatString() {
        return displayFormatString;
    }

    public boolean isNoDisplayScaleZero() {
        return noDisplayScaleZero;
    }

    public Tips getCtlTips() {
        return ctlTips;
    }

    /**
     * The control metadata map (see ControlAp) plus "fireUpdEvt", "mask", "displayFormatString",
     * "noDisplayScaleZero" and "field": a map of the field's "key", "type" (its class's simple
     * name), "mustInput", and, where the field has them, "baseEntityId", "billEntityId" and
     * "items" (combo choices as {value, caption}).
     */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("fireUpdEvt", fireUpdEvt);
        control.put("mask", mask);
        control.put("displayFormatString", displayFormatString);
        control.put("noDisplayScaleZero", noDisplayScaleZero);
        if (field != null) {
            Map<String, Object> fieldMap = new LinkedHashMap<>();
            fieldMap.put("key", field.getKey());
            fieldMap.put("type", field.getClass().getSimpleName());
            fieldMap.put("mustInput", field.isMustInput());
            if (field instanceof BasedataField) {
                fieldMap.put("baseEntityId", ((BasedataField) field).getBaseEntityId());
            } else if (field instanceof MulBasedataField) {
                fieldMap.put("baseEntityId", ((MulBasedataField) field).getBaseEntityId());
            } else if (field instanceof RefBillField) {
                fieldMap.put("billEntityId", ((RefBillField) field).getBillEntityId());
            } else if (field instanceof ComboField) {
                List<Map<String, Object>> items = new ArrayList<>();
                for (ComboItem item : ((ComboField) field).getItems()) {
                    Map<String, Object> itemMap = new LinkedHashMap<>();
                    itemMap.put("value", item.getValue());
                    itemMap.put("caption", item.getCaption() == null ? null : item.getCaption().getLocaleValue());
                    items.add(itemMap);
                }
                fieldMap.put("items", items);
            }
            control.put("field", fieldMap);
        }
        return control;
    }

    /**
     * The runtime edit of this control, chosen by the kind of its field (person, multi person /
     * query, base data, multi base data, bill reference, combo, multi combo, date, date-time, time,
     * integer, decimal; any other field gets a text edit), with this control's key.
     */
    public Control buildRuntimeControl() {
        Control edit;
        if (field instanceof PersonField) {
            PersonField personField = (PersonField) field;
            PersonEdit personEdit = new PersonEdit();
            personEdit.setPersonEntityName(personField.getPersonEntityName());
            personEdit.setBillFormId(personField.getBillFormId());
            personEdit.setDisplayProp(personField.getDisplayProp());
            personEdit.setEditSearchProp(personField.getEditSearchProp());
            edit = personEdit;
        } else if (field instanceof MulPersonField) {
            MulPersonField personField = (MulPersonField) field;
            MulPersonEdit personEdit = new MulPersonEdit();
            personEdit.setPersonEntityName(personField.getPersonEntityName());
            personEdit.setBillFormId(personField.getBillFormId());
            personEdit.setDisplayProp(personField.getDisplayProp());
            personEdit.setEditSearchProp(personField.getEditSearchProp());
            edit = personEdit;
        } else if (field instanceof MulQueryField) {
            edit = new MulQueryEdit();
        } else if (field instanceof BasedataField) {
            edit = new BasedataEdit();
        } else if (field instanceof MulBasedataField) {
            edit = new MulBasedataEdit();
        } else if (field instanceof RefBillField) {
            edit = new RefBillEdit();
        } else if (field instanceof MulComboField) {
            edit = new MulComboEdit();
        } else if (field instanceof ComboField) {
            ComboEdit comboEdit = new ComboEdit();
            List<kd.bos.form.field.ComboItem> items = new ArrayList<>();
            for (ComboItem item : ((ComboField) field).getItems()) {
                items.add(new kd.bos.form.field.ComboItem(item.getCaption(), item.getValue()));
            }
            comboEdit.setComboItems(items);
            edit = comboEdit;
        } else if (field instanceof DateField) {
            edit = new DateEdit();
        } else if (field instanceof DateTimeField) {
            edit = new DateTimeEdit();
        } else if (field instanceof TimeField) {
            edit = new TimeEdit();
        } else if (field instanceof IntegerField) {
            edit = new IntegerEdit();
        } else if (field instanceof DecimalField) {
            edit = new DecimalEdit();
        } else {
            edit = new TextEdit();
        }
        edit.setKey(getKey());
        return edit;
    }
}
