/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.bill;

/**
 * Status of a form. The project reads VIEW and EDIT and parses names with valueOf; ADDNEW is the
 * status a form opened for new data has.
 */
public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
