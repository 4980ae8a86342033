/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.ext.hr.metadata.field;

/** An HR multi-select person field of the designer: a MulQueryField showing the person entity personEntityName. */
public class MulPersonField extends MulQueryField {

    private String personEntityName;

    public String getPersonEntityName() {
        return personEntityName;
    }

    public void setPersonEntityName(String personEntityName) {
        this.personEntityName = personEntityName;
    }
}
