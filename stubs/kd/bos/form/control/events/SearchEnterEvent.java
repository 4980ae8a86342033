/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.control.events;

import java.util.EventObject;

/** Text entered in a search box; the source is the search control. */
public class SearchEnterEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String text;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
