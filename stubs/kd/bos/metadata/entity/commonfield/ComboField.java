/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

/** A drop-down field of the designer with its choices (ComboItem). */
public class ComboField extends Field<kd.bos.entity.property.ComboProp> {

    private List<ComboItem> items = new ArrayList<>();

    public List<ComboItem> getItems() {
        return items;
    }

    public void setItems(List<ComboItem> items) {
        this.items = items;
    }
}
