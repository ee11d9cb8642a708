/* Stand-in of the host platform API (kd.bos). */
package kd.bos.entity.validate;

public enum BillStatus {
    C
}
