/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity;

/**
 * The type of base data: names of its number, name, status, enable (forbid status) and master
 * id fields.
 */
public class BasedataEntityType extends MainEntityType {

    private static final long serialVersionUID = 1L;

    private String numberProperty = "number";
    private String nameProperty = "name";
    private String billStatus;
    private String forbidStatus;
    private String masteridPropName;
    private int masteridType;

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public String getBillStatus() {
        return billStatus;
    }

    /** Name of the enable field (e.g. "enable"). */
    public String getForbidStatus() {
        return forbidStatus;
    }

    public void setForbidStatus(String forbidStatus) {
        this.forbidStatus = forbidStatus;
    }

    public String getMasteridPropName() {
        return masteridPropName;
    }

    /** How the master id is kept (0 none; 2 by a master id field, see getMasteridPropName()). */
    public int getMasteridType() {
        return masteridType;
    }
}
