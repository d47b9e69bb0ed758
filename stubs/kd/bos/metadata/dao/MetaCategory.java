package kd.bos.metadata.dao;

/* Stand-in for the host platform (kd.bos): metadata categories. */
public enum MetaCategory {
    Form
}
