/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/**
 * An entry grid of the designer (key = the entry's key). Its columns (EntryFieldAp,
 * EntryFieldGroupAp) are separate controls of the form whose parentId is this control's id.
 */
public class EntryAp extends ControlAp<kd.bos.form.control.EntryGrid> {
}
