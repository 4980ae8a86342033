/*
 * Shows a list of fields handed in by the calling form and lets the user edit a display name for
 * each, then sends the edited names back. beforeBindData parses the "fieldJson" custom parameter
 * into DisplayField objects, and fillFieldList loads them into the entry grid in one batch. On OK,
 * click reads the "displayname" column through TemplateFormCommonUtil.getAllListPropSet and
 * returns it to the parent as JSON before closing. Cancel closes the form without returning
 * anything.
 */
package kd.hr.hies.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hies.common.dto.DisplayField;
import kd.hr.hies.common.util.TemplateFormCommonUtil;

import org.apache.commons.lang3.StringUtils;

@ExcludeFromJacocoGeneratedReport
public class DisplayFieldPlugin extends HRDynamicFormBasePlugin {
	private static final String LIST_FIELD = "entryentity";
	private static final String FIELD_NUMBER = "number";
	private static final String FIELD_NAME = "name";
    public static final String KEY_BTN_OK = "btnok";
    public static final String KEY_BTN_CANCEL = "btncancel";

	@Override
	public void initialize() {
		super.initialize();
		// These keys must match KEY_BTN_OK and KEY_BTN_CANCEL, otherwise click never sees the
		// button presses.
		this.addClickListeners("btnok", "btncancel");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctlSource = (Control) evt.getSource();
		if (KEY_BTN_OK.equalsIgnoreCase(ctlSource.getKey())) {
			Map<String, String> displayNames = TemplateFormCommonUtil.getAllListPropSet(this.getModel(), LIST_FIELD,
					"displayname");
			// With no display names collected, nothing is returned and the form only closes, so
			// the parent receives no data.
			if (!CollectionUtils.isEmpty(displayNames)) {
				this.getView().returnDataToParent(SerializationUtils.toJsonString(displayNames));
			}
			this.getView().close();
		} else if (KEY_BTN_CANCEL.equalsIgnoreCase(ctlSource.getKey()))
			this.getView().close();
	}

	@Override
	public void beforeBindData(EventObject eventObject) {
		super.beforeBindData(eventObject);
		String fieldJson = (String) this.getView().getFormShowParameter().getCustomParam("fieldJson");
		List<DisplayField> fieldList = JSON.parseObject(fieldJson, new TypeReference<List<DisplayField>>() {
		});
		this.fillFieldList(fieldList);
	}

	private void fillFieldList(List<DisplayField> fieldList) {
		// A missing or empty field list leaves the grid untouched.
		if (CollectionUtils.isEmpty(fieldList)) {
			return;
		}
		// Rows are created between beginInit and endInit so the bulk load counts as
		// initialisation, and updateView afterwards refreshes the grid.
		this.getModel().beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField(FIELD_NUMBER);
		vs.addField(FIELD_NAME);
		vs.addField("displayname");
		for (DisplayField displayField : fieldList) {
			// The display name arrives as a serialized LocaleString holding multilingual text, so
			// it is deserialized before going into the cell; an empty one leaves the cell null.
			if (StringUtils.isNotEmpty(displayField.getDisplayName())) {
				LocaleString lang = SerializationUtils.fromJsonString(displayField.getDisplayName(),
						LocaleString.class);
				// Row values follow the addField order: number, name, displayname.
				vs.addRow(new Object[] { displayField.getNumber(), displayField.getName(), lang });
			} else {
				vs.addRow(new Object[] { displayField.getNumber(), displayField.getName(), null });
			}
		}
		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(LIST_FIELD, vs);
		this.getModel().endInit();
		this.getView().updateView(LIST_FIELD);
	}

}
