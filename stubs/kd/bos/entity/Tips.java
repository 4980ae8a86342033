/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A tip shown on a control: its type (e.g. "bill"), title and content.
 */
public class Tips implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private LocaleString title;
    private LocaleString content;

    public String getType() {
        return type;
    }

    public LocaleString getTitle() {
        return title;
    }

    public LocaleString getContent() {
        return content;
    }
}
