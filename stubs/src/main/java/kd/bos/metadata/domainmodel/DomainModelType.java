/* Stand-in of the host platform (kd.bos) for running the fca plug-ins; not the real API. */
package kd.bos.metadata.domainmodel;

/** Names the kind of model a serializer works for (e.g. "DynamicFormModel"). */
public class DomainModelType {

    private final String name;

    private DomainModelType(String name) {
        this.name = name;
    }

    public static DomainModelType getDomainModelType(String name, boolean designMode) {
        return new DomainModelType(name);
    }
}
