/* Stand-in of the host platform API (kd.bos). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A multi-select basedata field: its value is a collection of rows (pkid, fbasedataid, fbasedataid_id). */
public class MulBasedataProp extends BasedataProp {
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name) {
        super(name);
        itemType = new DynamicObjectType(name);
        itemType.registerProperty(new DynamicProperty("pkid"));
        itemType.registerProperty(new BasedataProp("fbasedataid"));
        itemType.registerProperty(new DynamicProperty("fbasedataid_id"));
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
