/* Stand-in of the host platform API (kd.bos). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name) {
        super(name);
    }
}
