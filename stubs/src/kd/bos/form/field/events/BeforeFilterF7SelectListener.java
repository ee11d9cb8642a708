/* Stand-in of the host platform API (kd.bos). */
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent evt);
}
