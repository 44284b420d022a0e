/*
 * Gives each DataHolder accessor declared here a default body that throws
 * UnsupportedOperationException. A subclass overrides only the keys, values, parents or sub-lists
 * it actually supports. Any other call then fails loudly at run time instead of quietly returning
 * null or doing nothing.
 */
package spry.model;

import java.util.Iterator;
import java.util.List;

/**
 * An abstract implementation of {@link DataHolder} which always throws
 * {@code UnsupportedOperationException} errors.
 */
public abstract class AbstractDataHolder implements DataHolder
{

    /**
     * Each name-listing method throws as well, so callers cannot discover names and then fail on
     * the matching getter; both calls fail the same way.
     */
    @Override
    public Iterator<String> getKeyNames() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("getKey");
    }

    @Override
    public Object getKey(String name) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("getKey");
    }

    @Override
    public void setKey(String name, String value) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("setKey");
    }

    @Override
    public Iterator<String> getValueNames() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("getValueNames");
    }

    @Override
    public Object getValue(String valueName) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("getValue");
    }

    @Override
    public void setValue(String valueName, String value) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("setValue");
    }

    /**
     * Parent links are named, so one holder may have several parents, each reached through
     * getParent and setParent with the same name.
     */
    @Override
    public Iterator<String> getParentNames() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("getParentNames");
    }

    @Override
    public DataHolder getParent(String parentName) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("getParent");
    }

    @Override
    public void setParent(String parentName, DataHolder parent) throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("setParent");
    }

    /**
     * Sub-list names come back as a List, which keeps their order, while the other name methods
     * return plain iterators.
     */
    @Override
    public List<String> getSubListNames() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("getSubListNames");
    }
    
    /**
     * The Iterable return type lets a subclass narrow the result to a List or another Iterable
     * subtype when it overrides this method.
     */
    @Override
    public Iterable<? extends DataHolder> getSubList(String listName) throws UnsupportedOperationException {
        throw new UnsupportedOperationException("getSubList");
    }
}
