/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity;

/**
 * The entry recording the source rows a bill was drawn from.
 */
public class LinkEntryType extends EntryType {

    private static final long serialVersionUID = 1L;
}
