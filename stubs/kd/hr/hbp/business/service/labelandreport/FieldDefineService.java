/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.business.service.labelandreport;

/**
 * Field definitions of complex objects. The project uses its own
 * kd.hr.hies.common.util.FieldDefineService; nothing of this class is called.
 */
public class FieldDefineService {
}
