/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.events;

import java.util.EventObject;

/** A custom event sent by a (custom) control: the control key, the event name and its text arguments. */
public class CustomEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final String eventName;
    private final String eventArgs;

    public CustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        super(source);
        this.key = key;
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public String getKey() {
        return key;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
