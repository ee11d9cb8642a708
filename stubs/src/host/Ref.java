package host;

import java.io.Serializable;

/** Stand-in internal: a reference not yet loaded; DynamicObject.get loads it on first use. */
public final class Ref implements Serializable {
    public final String table;
    public final long id;

    public Ref(String table, long id) {
        this.table = table;
        this.id = id;
    }

    public Object resolve() {
        return Orm.loadById(table, id);
    }
}
