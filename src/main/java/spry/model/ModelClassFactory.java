/*
 * Keeps one factory per model class in a static registry, and each factory caches named members in
 * insertion order. getFactory returns the registered factory for a class, creating and registering
 * a default one on first request, while setFactory installs a caller-built one. getMember looks a
 * name up in the cache and, when it is absent and creation is allowed, builds it through
 * createMember and caches only a non-null result.
 */
package spry.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.function.Function;
import java.util.logging.Logger;

@SuppressWarnings("unchecked")
public class ModelClassFactory <T extends ModelClass> {
	/**
	 * Registry keyed by the modelled class; the LinkedHashMap keeps registration order.
	 */
	private static HashMap<Class<?>, ModelClassFactory<? extends ModelClass>> factories =
		new LinkedHashMap<Class<?>, ModelClassFactory<? extends ModelClass>>();
  private HashMap<String, T> members;
  private Function<String, T> createFunc = null;
	Class<T> factoryType;

	public static <S extends ModelClass> ModelClassFactory<? extends ModelClass> getFactory(Class<S> c) {
		ModelClassFactory<? extends ModelClass> wantedFactory = factories.get( c );
		if ( wantedFactory == null ) {
			// A missing entry gets a default factory that is stored, so later calls for the same
			// class return that same instance.
			wantedFactory = new ModelClassFactory<S>( c );
			factories.put( c, wantedFactory );
		}
		return wantedFactory;
	}

	public static <S extends ModelClass> void setFactory(Class<S> c, ModelClassFactory<S> factory) {
		// Replaces any factory already registered for c, including one created earlier by
		// getFactory.
		factories.put( c, factory );
	}

	public ModelClassFactory( Class<T> type ) {
		this.factoryType = type;
		this.members = new LinkedHashMap<String, T>();
	}

        /**
         * Each cached member clears its own state before the cache itself is emptied.
         */
        public void clear() {
            for ( ModelClass mc : this.members.values() ) {
                mc.clear();
            }
            this.members.clear();
        }
        
    /**
     * @return the createFunc
     */
    public Function<String, T> getCreateFunc() {
        return createFunc;
    }
    /**
     * @param createFunc the createFunc to set
     */ 
    public void setCreateFunc(Function<String, T> createFunc) {
        this.createFunc = createFunc;
    }

    public Collection<String> getNames() {
		return this.members.keySet();
	}

	public Collection<T> getMembers() {
		return this.members.values();
	}
  
	public String	getModelledClassName() { 
                return factoryType.getName(); 
        }
  
	public T getMember( String name ) {
		return getMember( name, true );
	}

	public T getMember( String name, boolean createIfNotPresent ) {
		T member = this.members.get( name );
		if( member == null && createIfNotPresent ) {
			member = createMember( name );
			// A null from createMember is not cached, so a later lookup of the same name tries
			// creation again.
			if ( member != null ) {
			    this.members.put( name, member );
			}
		}
		return member;
	}

	public T createMember( final String name ) {
	    // When a function is set it alone builds the member; setIdentifier is not called here.
	    if ( createFunc != null ) {
	        return createFunc.apply(name);
	    }
		T member = null;
		try {
			// Requires an accessible no-argument constructor; any failure is printed and the
			// method returns null.
			member = factoryType.newInstance();
			member.setIdentifier( name );
			return member;
		} catch ( InstantiationException ie ) {
			Logger.getLogger( "spry.ui" ).warning(
					"Tried to instantiate " + this.factoryType.getName() + " for " + name );
			ie.printStackTrace();
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
		return null;
	}

	public void setMember( String name, T member ) {
		this.members.put( name, member );
	}

	public boolean containsMember(String name) {
		return this.members.containsKey(name);
	}

}
