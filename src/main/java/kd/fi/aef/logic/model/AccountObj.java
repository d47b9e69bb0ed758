package kd.fi.aef.logic.model;

/**
 * An account of the archived book (no members are read yet).
 */
public class AccountObj {
}
