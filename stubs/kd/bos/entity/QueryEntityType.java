/* Stand-in for the host platform: written from how the project calls it, not the real API. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;

/**
 * A query entity: a main entity joined with other entities, exposing selected fields.
 * It can serve as the base entity of a base data (F7) field, so it has number/name fields.
 */
public class QueryEntityType extends BasedataEntityType {

    private static final long serialVersionUID = 1L;

    private final MainEntityType mainEntityType;
    private final List<JoinEntity> joinEntitys = new ArrayList<>();
    private final List<MainEntityType> joinEntityTypes;
    private final List<QuerySelectField> selectFields = new ArrayList<>();

    /**
     * A query entity on its main entity, joined with these entities (each joined by its number) and
     * selecting these field aliases ("field" or "entry.field" of the main entity, "entity.field" of a joined one).
     */
    public QueryEntityType(String name, MainEntityType mainEntityType, List<MainEntityType> joinEntityTypes,
            List<String> selectAliases) {
        super(name);
        this.mainEntityType = mainEntityType;
        this.joinEntityTypes = new ArrayList<>(joinEntityTypes);
        for (MainEntityType joined : joinEntityTypes) {
            joinEntitys.add(new JoinEntity(joined.getName()));
        }
        for (String alias : selectAliases) {
            selectFields.add(new QuerySelectField(alias));
        }
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public List<JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }

    /** The types of the joined entities (a new list each call; callers add to it). */
    public List<MainEntityType> getAllJoinEntityType() {
        return new ArrayList<>(joinEntityTypes);
    }

    public List<QuerySelectField> getSelectFields() {
        return selectFields;
    }
}
