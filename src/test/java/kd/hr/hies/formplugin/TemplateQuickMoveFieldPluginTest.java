/*
 * Drives the quick-move dialog hies_quickmove from a parent form, with a close callback aimed at
 * the Opener plugin of DisplayFieldPluginTest. It first checks that OK is refused while no field
 * is chosen. It then picks a field through the nested selector the dialog opens and reads what the
 * Opener recorded when the dialog closed. The Opener's closed list is the only state shared
 * between the dialog and the assertions.
 */
package kd.hr.hies.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.AbstractFormView;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/** hies_quickmove: choose a field in the selector it opens, then OK returns the 0-based target index. */
class TemplateQuickMoveFieldPluginTest {

    @Test
    void chosenFieldComesBackAsZeroBasedIndex() {
        AbstractFormView parent = FormView.open("hies_testparent", null);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hies_quickmove");
        p.setCustomParam("treenodes", Arrays.asList("a", "b"));
        p.setCustomParam("status", OperationStatus.EDIT);
        p.setCloseCallBack(new CloseCallBack(parent.getPlugin(DisplayFieldPluginTest.Opener.class), "quickmove"));
        parent.showForm(p);
        AbstractFormView quickMove = parent.getChildView("hies_quickmove");
        // A list passed as a custom parameter reaches the child view as a JSONArray, and the enum
        // status reaches it as its name, so the parameters pass through JSON on the way.
        assertTrue(quickMove.getFormShowParameter().getCustomParam("treenodes") instanceof JSONArray);
        assertEquals("EDIT", quickMove.getFormShowParameter().getCustomParam("status"));

        // Click returns false when OK is refused, and the refusal shows up as a single tip
        // notification.
        assertFalse(quickMove.click("btnok"));
        assertEquals(Arrays.asList("选择字段不能为空"), quickMove.getTipNotifications());

        quickMove.click("choosefield");
        AbstractFormView selector = quickMove.getChildView("hies_subentityfieldf7");
        // The selector gets the same two tree nodes that the quick-move dialog was given.
        assertEquals(2, ((JSONArray) selector.getFormShowParameter().getCustomParam("treenodes")).size());
        Map<String, Object> node = new HashMap<>();
        // The id ends in field_3 and the expected targetFieldIndex is 2, one less than that
        // trailing number.
        node.put("currNodeId", "hies_x.entry.field_3");
        node.put("currNodeName", "字段");
        // The node is handed back before the selector closes, so the quick-move view holds the
        // choice when control returns to it.
        selector.returnDataToParent(node);
        selector.close();
        // The model keeps the node's display name, not its id.
        assertEquals("字段", quickMove.getModel().getValue("choosefield"));

        quickMove.getModel().setValue("position", "below");
        assertTrue(quickMove.click("btnok"));
        Map<?, ?> back = (Map<?, ?>) parent.getPlugin(DisplayFieldPluginTest.Opener.class).closed.get(0).getReturnData();
        assertEquals(2, back.get("targetFieldIndex"));
        assertEquals("below", back.get("position"));
    }
}
