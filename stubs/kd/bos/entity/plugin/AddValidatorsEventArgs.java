/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.plugin;

/** The event in which operation plug-ins add the validators of an operation. */
public class AddValidatorsEventArgs {
}
