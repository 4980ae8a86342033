/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

/** A page of a tab control in the designer; its items are the controls on the page. */
public class TabPageAp extends ContainerAp<kd.bos.form.container.Container> {
}
