/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;

/**
 * History-model services.
 */
public class HisCommonService {

    private static final HisCommonService INSTANCE = new HisCommonService();

    public static HisCommonService getInstance() {
        return INSTANCE;
    }

    /** See HisModelController.entityInhRelation. */
    public String entityInhRelation(String entityNumber) {
        return HisModelController.getInstance().entityInhRelation(entityNumber);
    }
}
