/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.FieldAp;

/** A flex panel of the designer; its items are the controls laid out in it. */
public class FlexPanelAp extends ContainerAp<Container> {

    /**
     * The runtime container of this panel: a Container with the panel's key whose items are the
     * runtime controls of the panel's fields (FieldAp.buildRuntimeControl()) and nested panels.
     */
    public Container buildRuntimeControl() {
        Container container = new Container();
        container.setKey(getKey());
        for (ControlAp<?> item : getItems()) {
            if (item instanceof FieldAp) {
                container.getItems().add(((FieldAp) item).buildRuntimeControl());
            } else if (item instanceof FlexPanelAp) {
                container.getItems().add(((FlexPanelAp) item).buildRuntimeControl());
            }
        }
        return container;
    }
}
