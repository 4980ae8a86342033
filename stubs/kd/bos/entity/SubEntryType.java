/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity;

/**
 * An entry whose rows belong to the rows of another entry.
 */
public class SubEntryType extends EntryType {

    private static final long serialVersionUID = 1L;

    public SubEntryType(String name) {
        super(name);
    }
}
