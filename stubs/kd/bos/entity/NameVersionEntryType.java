/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity;

/**
 * The entry keeping the name versions of a base data.
 */
public class NameVersionEntryType extends EntryType {

    private static final long serialVersionUID = 1L;
}
