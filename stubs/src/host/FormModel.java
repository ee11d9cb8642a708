/* Host runner internals (not host API): the data model of a form, holding its definition's fields. */
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

/**
 * Basedata values are the loaded objects (and their id under KEY_id); a multi-basedata value is a
 * collection of rows (pkid, fbasedataid = the object, fbasedataid_id = its id). Outside
 * beginInit/endInit a setValue that changes a value raises propertyChanged on the form's plugins.
 */
public class FormModel implements IDataModel {
    public static final String SORT_ENTRY = "sortentry";
    private final FormDef def;
    private final DynamicObjectType type;
    private final DynamicObject data;
    private DynamicObjectType entryType;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int init;
    FormView view;

    public FormModel(FormDef def) {
        this.def = def;
        type = new DynamicObjectType(def.id);
        for (FormDef.FieldDef f : def.fields) {
            switch (f.kind) {
                case "basedata": type.registerProperty(new BasedataProp(f.key)); break;
                case "mulbasedata": type.registerProperty(new MulBasedataProp(f.key)); break;
                case "combo": type.registerProperty(new ComboProp(f.key, f.items)); break;
                case "checkbox": type.registerProperty(new BooleanProp(f.key)); break;
                default: type.registerProperty(new TextProp(f.key));
            }
        }
        if (def.sortItems != null) {
            entryType = new DynamicObjectType(SORT_ENTRY);
            entryType.registerProperty(new ComboProp("ordfield", def.sortItems));
            entryType.registerProperty(new ComboProp("ordtype", Arrays.asList(
                    new ValueMapItem("ASC", new LocaleString("升序")), new ValueMapItem("DESC", new LocaleString("降序")))));
            type.registerProperty(new EntryProp(SORT_ENTRY));
        }
        data = newEntity();
        for (FormDef.FieldDef f : def.fields) {
            data.set(f.key, "mulbasedata".equals(f.kind) ? normalize(f, null) : null);
            if (f.defaultValue != null || "checkbox".equals(f.kind)) {
                store(f, normalize(f, f.defaultValue));
            }
        }
    }

    /** A new, empty object of the form's type (the model's data, or a saved filter scheme). */
    public DynamicObject newEntity() {
        DynamicObject o = new DynamicObject(type);
        if (entryType != null) {
            o.set(SORT_ENTRY, new DynamicObjectCollection(entryType, o));
        }
        return o;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        FormDef.FieldDef f = def.field(key);
        IDataEntityProperty prop = type.getProperty(key);
        Object old;
        Object now;
        DynamicObject target = data;
        if (f == null) {
            prop = entryType == null ? null : entryType.getProperty(key);
            if (prop == null) {
                throw new IllegalArgumentException("form " + def.id + " has no field " + key);
            }
            int row = rowIndex < 0 ? getEntryCurrentRowIndex(SORT_ENTRY) : rowIndex;
            target = getEntryRowEntity(SORT_ENTRY, row);
            old = target.get(key);
            now = value == null ? null : value.toString();
            target.set(key, now);
        } else {
            old = data.get(key);
            now = normalize(f, value);
            store(f, now);
        }
        if (init == 0 && !Objects.equals(identity(old), identity(now)) && view != null) {
            view.propertyChanged(new PropertyChangedArgs(prop,
                    new ChangeData[]{new ChangeData(old, now)}));
        }
    }

    private void store(FormDef.FieldDef f, Object value) {
        data.set(f.key, value);
        if ("basedata".equals(f.kind)) {
            data.set(f.key + "_id", value == null ? 0L : ((DynamicObject) value).getPkValue());
        }
    }

    /** What tells two values apart: ids for basedata, the id list for multi-basedata. */
    private static Object identity(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        if (v instanceof MulBasedataDynamicObjectCollection) {
            List<Long> ids = new ArrayList<>();
            for (DynamicObject row : (Collection<DynamicObject>) v) {
                ids.add(row.getLong("fbasedataid_id"));
            }
            return ids;
        }
        return v;
    }

    /** The stored form of a value given for a field (ids are loaded, texts parsed). */
    public Object normalize(FormDef.FieldDef f, Object value) {
        switch (f.kind) {
            case "basedata":
                return load(f.entity, value);
            case "mulbasedata": {
                MulBasedataProp prop = (MulBasedataProp) type.getProperty(f.key);
                MulBasedataDynamicObjectCollection rows =
                        new MulBasedataDynamicObjectCollection(prop.getDynamicCollectionItemPropertyType(), data);
                List<Object> values = new ArrayList<>();
                if (value instanceof Object[]) {
                    values.addAll(Arrays.asList((Object[]) value));
                } else if (value instanceof Collection) {
                    values.addAll((Collection<?>) value);
                } else if (value instanceof String) {
                    values.addAll(Arrays.asList(((String) value).split(",")));
                } else if (value != null) {
                    values.add(value);
                }
                for (Object v : values) {
                    if (v instanceof DynamicObject && ((DynamicObject) v).containsProperty("fbasedataid")) {
                        v = ((DynamicObject) v).get("fbasedataid");
                    }
                    DynamicObject obj = load(f.entity, v);
                    if (obj != null) {
                        DynamicObject row = rows.addNew();
                        row.set("pkid", (long) rows.size());
                        row.set("fbasedataid", obj);
                        row.set("fbasedataid_id", obj.getPkValue());
                    }
                }
                return rows;
            }
            case "checkbox":
                return value instanceof Boolean ? value : Boolean.valueOf(value != null && Boolean.parseBoolean(value.toString().trim()));
            default:
                return value == null ? null : value.toString();
        }
    }

    /** The basedata object of a value: the object itself, or the object loaded by its id (0 or blank: none). */
    public static DynamicObject load(String entity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        String text = value.toString().trim();
        if (text.isEmpty() || !text.matches("-?\\d+")) {
            return null;
        }
        long id = Long.parseLong(text);
        return id == 0L ? null : (DynamicObject) Orm.loadById(entity, id);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rows == null || rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, int rowCount) {
        for (int i = 0; i < rowCount; i++) {
            getEntryEntity(entryKey).addNew();
        }
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }
}
