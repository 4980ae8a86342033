/*
 * Tests the hies_displayfield dialog opened from a parent form. A JSON list of DisplayField
 * objects passed as the "fieldJson" custom parameter becomes the dialog's entry rows. OK closes
 * the dialog and returns a JSON object to the parent's close callback; cancel closes it with no
 * data.
 */
package kd.hr.hies.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.AbstractFormView;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.hr.hies.common.dto.DisplayField;

/** hies_displayfield opened from a parent form: rows from fieldJson, OK returns the names to the parent. */
class DisplayFieldPluginTest {

    /** The parent form's plug-in: keeps the close callbacks it receives. */
    public static class Opener extends AbstractFormPlugin {
        /**
         * Each parent view has its own plug-in instance, so the list only holds that parent's
         * callbacks.
         */
        final List<ClosedCallBackEvent> closed = new ArrayList<>();

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            closed.add(e);
        }
    }

    private static DisplayField field(String number, String name, String displayName) {
        DisplayField f = new DisplayField();
        f.setNumber(number);
        f.setName(name);
        f.setDisplayName(displayName);
        return f;
    }

    private static AbstractFormView openChild(AbstractFormView parent) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hies_displayfield");
        // The first field has a locale JSON display name and the second has none, so the OK case
        // can show both a kept name and an edited one.
        p.setCustomParam("fieldJson", JSON.toJSONString(Arrays.asList(
            field("number", "编码", "{\"zh_CN\":\"工号\"}"), field("name", "名称", null))));
        // The close callback targets the Opener plug-in of this parent under action id
        // "entitydescription_3".
        p.setCloseCallBack(new CloseCallBack(parent.getPlugin(Opener.class), "entitydescription_3"));
        parent.showForm(p);
        return parent.getChildView("hies_displayfield");
    }

    @Test
    void okReturnsEditedDisplayNamesToTheParent() {
        AbstractFormView parent = FormView.open("hies_testparent", null);
        AbstractFormView child = openChild(parent);

        assertEquals(2, child.getModel().getEntryRowCount("entryentity"));
        // The entry's "name" column shows the field name, not its display name.
        assertEquals("编码", child.getModel().getValue("name", 0));
        // Only the second row, which had no display name, is given one before OK.
        child.getModel().setValue("displayname", new LocaleString("zh_CN", "姓名"), 1);
        child.click("btnok");

        assertTrue(child.isClosed());
        Opener opener = parent.getPlugin(Opener.class);
        assertEquals(1, opener.closed.size());
        assertEquals("entitydescription_3", opener.closed.get(0).getActionId());
        // The return data is a JSON string whose keys are the field numbers, in row order, each
        // mapped to a locale JSON string.
        JSONObject names = JSON.parseObject((String) opener.closed.get(0).getReturnData());
        assertEquals(Arrays.asList("number", "name"), new ArrayList<>(names.keySet()));
        // The display name given in fieldJson comes back unchanged for the row that was not
        // edited.
        assertEquals("工号", JSON.parseObject(names.getString("number")).getString("zh_CN"));
        assertEquals("姓名", JSON.parseObject(names.getString("name")).getString("zh_CN"));
    }

    @Test
    void cancelClosesWithoutData() {
        AbstractFormView parent = FormView.open("hies_testparent", null);
        openChild(parent).click("btncancel");

        List<ClosedCallBackEvent> closed = parent.getPlugin(Opener.class).closed;
        assertEquals(1, closed.size());
        // Cancel still fires the callback once, but with null return data.
        assertNull(closed.get(0).getReturnData());
    }
}
