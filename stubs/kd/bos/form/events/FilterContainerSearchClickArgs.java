/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.events;

import java.util.EventObject;

/** The search button of a list filter panel was clicked, with the values chosen per filter field. */
public class FilterContainerSearchClickArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public FilterContainerSearchClickArgs(Object source) {
        super(source);
    }
}
