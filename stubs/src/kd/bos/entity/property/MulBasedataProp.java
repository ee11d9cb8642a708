/* Stand-in of the host platform API (kd.bos). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A multi-select basedata field: its value is a collection of rows (pkid, fbasedataid, fbasedataid_id). */
public class MulBasedataProp extends BasedataProp {
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
        itemType = new DynamicObjectType(name);
        itemType.registerProperty(new BasedataProp("pkid", null));
        itemType.registerProperty(new BasedataProp("fbasedataid", baseEntityId));
        itemType.registerProperty(new BasedataProp("fbasedataid_id", null));
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
