/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.entity.commonfield;

/**
 * A range field of the designer: it owns two fields of the entity, the start and the end of the
 * range, named by their keys.
 */
public class DateRangeField extends Field<Object> {

    private String startDateFieldKey;
    private String endDateFieldKey;

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }
}
