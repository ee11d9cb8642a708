/* Stand-in of the host platform API (kd.bos). */
package kd.bos.org.model;

public enum OrgTreeBuildType {
    /** every descendant, each with its parent id */
    FILL_HIDDEN_PARENT_ALL
}
