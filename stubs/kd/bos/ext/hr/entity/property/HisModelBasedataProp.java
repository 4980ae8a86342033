/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.ext.hr.entity.property;

import kd.bos.entity.property.BasedataProp;

/**
 * A base data field referencing HR base data that keeps history versions.
 */
public class HisModelBasedataProp extends BasedataProp {

    private static final long serialVersionUID = 1L;
}
