/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity.list;

/** A property of a query entity that comes from a joined entity (not from the query's main entity). */
public class JoinProperty extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
}
