/* Stand-in of the host platform API (kd.bos). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
    public TextProp(String name) {
        super(name);
    }
}
