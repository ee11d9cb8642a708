/* Stand-in of the host platform API (kd.bos): join kinds. */
package kd.bos.algo;

public enum JoinType {
    LEFT, FULL
}
