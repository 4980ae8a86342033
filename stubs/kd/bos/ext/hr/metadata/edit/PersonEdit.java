/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.ext.hr.metadata.edit;

/** Editor of a person query field: which person entity it picks from. */
public class PersonEdit extends QueryEdit {

    private String personEntityName;

    public PersonEdit() {
    }

    public void setPersonEntityName(String personEntityName) {
        this.personEntityName = personEntityName;
    }
}
