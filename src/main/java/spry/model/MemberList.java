package spry.model;

import java.util.List;

/**
 * Interface to implement on an object that keeps a list of ModelClass objects.
 */
public interface MemberList<T extends ModelClass> {
    public List<T> getMembers();
    public ModelClassFactory<T> getModelClassFactory();
    public Class<?> getListClass();
    public String getClassNameForTitle();
}
