/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

/** Parameter that opens a bill form (new, or on the record given by its pk id). */
public class BillShowParameter extends BaseShowParameter {
    private static final long serialVersionUID = 1L;
}
