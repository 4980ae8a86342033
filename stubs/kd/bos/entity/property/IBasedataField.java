/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.property;

import kd.bos.entity.EntityType;

/**
 * A field referencing base data: the base entity's number and type.
 */
public interface IBasedataField {

    String getBaseEntityId();

    EntityType getComplexType();
}
