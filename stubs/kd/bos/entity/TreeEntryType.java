/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity;

/**
 * An entry whose rows form a tree (each row has a "pid").
 */
public class TreeEntryType extends EntryType {

    private static final long serialVersionUID = 1L;
}
