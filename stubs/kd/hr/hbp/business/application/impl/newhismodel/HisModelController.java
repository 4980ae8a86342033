/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.hr.hbp.business.application.impl.newhismodel;

/**
 * History-model facts of entities.
 */
public class HisModelController {

    private static final HisModelController INSTANCE = new HisModelController();

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    /**
     * The number of the history-model template the entity inherits from
     * (EnumEntityTpl.getNumber()), or null when it inherits none.
     * TODO behaviour: read the inheritance from the entity definitions once they carry it; every
     * entity counts as inheriting none for now.
     */
    public String entityInhRelation(String entityNumber) {
        return null;
    }
}
