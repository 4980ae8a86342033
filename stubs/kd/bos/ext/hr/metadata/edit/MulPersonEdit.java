/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.ext.hr.metadata.edit;

/** Editor of a multi-select person query field: which person entity it picks from. */
public class MulPersonEdit extends MulQueryEdit {

    private String personEntityName;

    public MulPersonEdit() {
    }

    public String getPersonEntityName() {
        return personEntityName;
    }

    public void setPersonEntityName(String personEntityName) {
        this.personEntityName = personEntityName;
    }
}
