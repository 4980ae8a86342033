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

    private MainEntityType mainEntityType;
    private List<JoinEntity> joinEntitys = new ArrayList<>();
    private List<MainEntityType> joinEntityTypes = new ArrayList<>();
    private List<QuerySelectField> selectFields = new ArrayList<>();

    public QueryEntityType(String name) {
        super(name);
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public void setMainEntityType(MainEntityType mainEntityType) {
        this.mainEntityType = mainEntityType;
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
