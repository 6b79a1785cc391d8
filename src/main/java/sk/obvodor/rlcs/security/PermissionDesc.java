/*
 * One permission grant: agent and perm name classes, while name and action feed perm's
 * constructor.
 */
package sk.obvodor.rlcs.security;

public class PermissionDesc {
    public String agent, perm, name, action;
}
