package com.raldaro.adk.configuration.component;

import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.PersistentDefinition;

import org.simpleframework.xml.Root;

/**
 * Component is a part of a definition.
 */
@Root(strict = false)
public abstract class Component implements Cloneable {
    
    /** The owner of this definition component */
    private transient Definition owner;
    
    /**
     * Sets the owner.
     *
     * @param pOwner the owner
     */
    public void setOwner(final Definition pOwner) {
        // The owner is transient and unannotated, so it is not stored with the component and must
        // be set again after loading.
        owner = pOwner;
    }
    
    /**
     * Gets the owner.
     *
     * @return the owner
     */
    public Definition getOwner() {
        return owner;
    }

    public abstract ComponentType getComponentType();
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getComponentType() + "]";
    }
    
    /**
     * Cast.
     *
     * @param <T> the generic type
     * @return the t
     */
    public <T extends Component> T cast() {
        // Unchecked cast. A wrong target type fails only at the caller's assignment, not here.
        return (T) this;
    }

    /**
     * Checks if is content same impl.
     *
     * @param obj the obj
     * @return true, if is content same impl
     */
    protected abstract boolean isContentSameImpl(Component obj);

    /**
     * Checks if the contents are the same as another component or not
     * 
     * @param obj a component 
     * @return true if the contents are the same
     */
    public boolean isContentSame(final Component obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance never matches its parent class.
        // Implementations may therefore assume obj has their own class.
        if (!getClass().equals(obj.getClass())) {
            return false;
        }
        return isContentSameImpl(obj);
    }
    
    /** 
     * Determines whether this Definition object is "empty", in that it contains only defaults.
     */
    public boolean isEmpty() {
        return false;
    }
    
    /** 
     * Returns whether the component can be removed on export (eg. because of empty or default values) 
     */
    public boolean isRemovable() {
        // By default a component is removable exactly when it is empty. Subclasses may override
        // either method.
        return isEmpty();
    }

    /** 
     * Returns whether the component is the same as it would be if it were inherited rather than overriden.
     */
    public boolean isSameAsHigher() {
        // A component with no owner is never reported as the same as an inherited one.
        if (owner == null) {
            return false;
        } 
        // The owner must be a PersistentDefinition or this cast throws ClassCastException. If no
        // higher component of the same type exists, the result is false.
        final Component higherComp = ((PersistentDefinition)owner).findComponentHigherInHierarchy(getComponentType());
        return higherComp != null && higherComp.isContentSame(this);
    }
}
