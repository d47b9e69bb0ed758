package kd.bos.dataentity.entity;

/* Stand-in for the host platform (kd.bos): a localized name. */
public interface ILocaleString {
    String getLocaleValue();
}
