/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/** Editor of a combo (drop-down) field: the items it offers. */
public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public ComboEdit() {
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : new ArrayList<>(comboItems);
    }
}
