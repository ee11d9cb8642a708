/* Stand-in of the host platform API (kd.bos): an entity type: its name and properties in order. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType implements Serializable {
    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void registerProperty(IDataEntityProperty p) {
        properties.put(p.getName(), p);
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }
}
