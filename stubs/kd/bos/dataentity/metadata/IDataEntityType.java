/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * A data entity type: its name, table, properties and parent (for entry types).
 */
public interface IDataEntityType {

    String getName();

    IDataEntityType getParent();

    DataEntityPropertyCollection getProperties();
}
