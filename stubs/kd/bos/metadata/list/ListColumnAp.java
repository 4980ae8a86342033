/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.list;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

/**
 * A column of a list in the designer: the field it shows (listFieldId, e.g. "number" or a dotted
 * "company.name"), its sort order (order: the name of a sort type, "NotOrder" when the column does
 * not sort) and, from ControlAp, its caption and the comma list of list modes it is shown in
 * (e.g. "list,lookup").
 */
public class ListColumnAp extends ControlAp<kd.bos.form.control.Control> {

    private String listFieldId;
    private String order = "NotOrder";

    public String getListFieldId() {
        return listFieldId;
    }

    public String getOrder() {
        return order;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("listFieldId", listFieldId);
        control.put("order", order);
        return control;
    }
}
