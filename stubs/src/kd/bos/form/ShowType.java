/* Stand-in of the host platform API (kd.bos). */
package kd.bos.form;

public enum ShowType {
    MainNewTabPage
}
