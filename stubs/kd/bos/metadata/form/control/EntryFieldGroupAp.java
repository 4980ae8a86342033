/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

/** A group of entry grid columns under one header (a multi-level header); items are its columns. */
public class EntryFieldGroupAp extends ContainerAp<kd.bos.form.container.Container> {
}
