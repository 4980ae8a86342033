/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.dataentity.metadata;

/**
 * A property whose value is a referenced data entity.
 */
public interface IComplexProperty extends IDataEntityProperty {

    IDataEntityType getComplexType();
}
