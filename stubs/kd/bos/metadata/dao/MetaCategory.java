/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.metadata.dao;

/**
 * Kind of design metadata MetadataDao reads: the form (layout, controls, plug-ins) or the entity
 * (fields, entries, operations) of one page number.
 */
public enum MetaCategory {
    Form,
    Entity
}
