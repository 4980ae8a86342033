/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.ext.hr.entity.property;

import kd.bos.entity.property.MulBasedataProp;

/**
 * A multi-select base data field referencing HR base data that keeps history versions.
 */
public class MulHisModelBasedataProp extends MulBasedataProp {

    private static final long serialVersionUID = 1L;
}
