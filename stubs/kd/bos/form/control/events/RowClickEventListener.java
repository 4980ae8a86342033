/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.form.control.events;

/** Marker for plug-ins that listen to grid row clicks (the project implements it but calls no member). */
public interface RowClickEventListener {
}
