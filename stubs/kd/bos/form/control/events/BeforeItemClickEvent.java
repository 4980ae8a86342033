/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.control.events;

/** Raised before a toolbar item click is handled; a listener may cancel it. */
public class BeforeItemClickEvent extends ItemClickEvent {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source, itemKey, operationKey);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
