/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.entity.commonfield;

/** A field of the designer whose runtime property is a DateProp. */
public class DateField extends Field<kd.bos.entity.property.DateProp> {
}
