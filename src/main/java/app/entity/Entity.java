/*
 * Base for persistent objects: an object id, an entity token marked transient so Java
 * serialization skips it, and an int revision that incrementRevision raises by one, wrapping to a
 * negative value past Integer.MAX_VALUE.
 */
package app.entity;

public class Entity {

    private Object _abstractOid;

    private transient EntityToken _entityState;

    private int _revision;

    public EntityToken getEntityToken() {
        return _entityState;
    }

    public Object getOid() {
        return _abstractOid;
    }

    public int getRevision() {
        return _revision;
    }

    public void incrementRevision() {
        _revision++;
    }

    public void setEntityToken(EntityToken entityState) {
        _entityState = entityState;
    }

    public void setOid(Object abstractOid) {
        _abstractOid = abstractOid;
    }

    public void setRevision(int revision) {
        _revision = revision;
    }
}
