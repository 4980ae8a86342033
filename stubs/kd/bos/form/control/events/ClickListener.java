/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** Receives clicks of a control: beforeClick first (cancellable), then click. */
public interface ClickListener {

    default void beforeClick(BeforeClickEvent evt) {
    }

    default void click(EventObject evt) {
    }
}
