/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The type of a DynamicObject: its name (entity or entry key), table (alias) and properties. */
public class DynamicObjectType {
    private final String name;
    private String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The table of the entity or entry, or null. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    /** The `id` property, or null for types without one (rows of a multi-select field). */
    public IDataEntityProperty getPrimaryKey() {
        return properties.get("id");
    }

    /** Adds a property (replacing one of the same name). */
    public void registerSimpleProperty(DynamicProperty property) {
        properties.remove(properties.get(property.getName()));
        properties.add(property);
    }

    @Override
    public String toString() {
        return name;
    }
}
