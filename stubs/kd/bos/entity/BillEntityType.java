package kd.bos.entity;

/* Stand-in for the host platform (kd.bos): a bill entity type (every store entity is one). */
public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }
}
