/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.form.control;

/** A toolbar item of the designer: a button placed in a toolbar. */
public class BarItemAp extends ButtonAp {
}
