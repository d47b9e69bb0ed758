/* Stand-in for the host platform (kd.bos): entity types as the entity store declares them. */
package kd.bos.entity;

import kd.bos.orm.EntityStore;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return EntityStore.type(entity);
    }
}
