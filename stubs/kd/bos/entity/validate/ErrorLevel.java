package kd.bos.entity.validate;

/* Stand-in for the host platform (kd.bos): error levels of an operation. */
public enum ErrorLevel {
    Error, FatalError
}
