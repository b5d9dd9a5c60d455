/*
 * Keeps an ordered list of Relationship entries, each naming a monitored entity and a relationship
 * type, and answers queries that filter that list by type, by cardinality or by status direction.
 * Instances act as values: the merge constructor and the with/without methods build new components
 * instead of changing this one, and getRelationships hands out only a read-only view. The
 * filtering methods return new lists, so callers may change the results without touching the
 * component.
 */
package com.raldaro.adk.configuration.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.ElementList;

 /**
 * <p>MERelationshipsComponent class.</p>
 *
 */
public class MERelationshipsComponent extends Component {
    /**
     * Insertion order is kept and duplicates are allowed, and both matter because
     * isContentSameImpl compares lists with List.equals.
     */
    @ElementList
    private ArrayList<Relationship> relationships = new ArrayList<>();
    
    /**
     * <p>Constructor for MERelationshipsComponent.</p>
     */
    public MERelationshipsComponent() {
    }
    
    /**
     * <p>Constructor for MERelationshipsComponent.</p>
     *
     * @param relationship a
     * {@link com.raldaro.adk.configuration.component.Relationship} object.
     */
    public MERelationshipsComponent(Relationship relationship) {
        // The assert only runs when assertions are enabled; otherwise a null relationship would be
        // stored.
        assert relationship != null : "relationship is a required parameter";
        
        this.relationships.add(relationship);
    }
    
    /**
     * <p>Constructor for MERelationshipsComponent.</p>
     *
     * @param pRelationships a {@link java.util.Collection} object.
     */
    public MERelationshipsComponent(Collection<Relationship> pRelationships) {
        assert pRelationships != null : "pRelationships is a required parameter";
        
        // The elements are copied into this component's own list, so later changes to the passed
        // collection do not reach it.
        this.relationships.addAll(pRelationships);
    }
    
    /**
     * <p>Constructor for MERelationshipsComponent.</p>
     *
     * @param existingMERC a 
     * {@link com.raldaro.adk.configuration.component.MERelationshipsComponent} object.
     * @param additionalRelationship a
     * {@link com.raldaro.adk.configuration.component.Relationship} object.
     */
    public MERelationshipsComponent(MERelationshipsComponent existingMERC, Relationship additionalRelationship) {
        assert additionalRelationship != null : "additionalRelationship is a required parameter";
        
        // A null existing component is allowed and yields a component holding only the additional
        // relationship.
        if(existingMERC != null) {
            this.relationships.addAll(existingMERC.getRelationships());
        }
        
        // Only the new relationship is checked for a duplicate, using equals. For example,
        // existing [A, B] plus B stays [A, B], while plus C gives [A, B, C]. Duplicates already
        // present in the existing component are copied as they are.
        boolean isUnrelated = true;
        for(Relationship relationship : this.relationships) {
            if(relationship.equals(additionalRelationship)) {
                isUnrelated = false;
                break;
            }
        }
        
        if(isUnrelated) {
            this.relationships.add(additionalRelationship);
        }
    }

    /** {@inheritDoc} */
    @Override
    public ComponentType getComponentType() {
        return ComponentType.ME_RELATIONSHIPS;
    }
    
    /**
     * <p>getRelationships.</p>
     *
     * @return a {@link java.util.Collection} object.
     */
    public Collection<Relationship> getRelationships() {
        // The view is backed by the live list rather than a copy, and it rejects any attempt to
        // modify it.
        return Collections.unmodifiableCollection(this.relationships);
    }
    
    /**
     * <p>getStatusSourceMEs.</p>
     *
     * @return a {@link java.util.Collection} object.
     */
    public Collection<String> getStatusSourceMEs() {
        // Every relationship lands in exactly one of the source or sink results, because
        // getStatusSinkMEs tests the negation of the same flag.
        Collection<String> statusSourceMEs = new ArrayList<>();
        for(Relationship relationship : this.relationships) {
            if(relationship.isStatusSource()) {
                statusSourceMEs.add(relationship.getMonitoredEntityName());
            }
        }
        return statusSourceMEs;
    }
    
    /**
     * <p>getStatusSinkMEs.</p>
     *
     * @return a {@link java.util.Collection} object.
     */
    public Collection<String> getStatusSinkMEs() {
        Collection<String> statusSinkMEs = new ArrayList<>();
        for(Relationship relationship : this.relationships) {
            if(!relationship.isStatusSource()) {
                statusSinkMEs.add(relationship.getMonitoredEntityName());
            }
        }
        return statusSinkMEs;
    }
    
    /**
     * <p>toMERelationshipsComponentWithout.</p>
     *
     * @param meNameToRemove a {@link java.lang.String} object.
     * @return a {@link com.raldaro.adk.configuration.component.MERelationshipsComponent} object.
     */
    public MERelationshipsComponent toMERelationshipsComponentWithout(String meNameToRemove) {
        // Drops every relationship for that entity name, whatever its type. If the name is absent,
        // the result holds the same content. Each stored relationship must have a non-null entity
        // name, or equals throws NullPointerException.
        List<Relationship> result = new ArrayList<>();
        for(Relationship relationship : this.relationships) {
            if(!relationship.getMonitoredEntityName().equals(meNameToRemove)) {
                result.add(relationship);
            }
        }
        return new MERelationshipsComponent(result);
    }
    
    /**
     * <p>toMERelationshipsComponentWith.</p>
     *
     * @param meNameToAdd a {@link java.lang.String} object.
     * @param relationshipTypeToAdd a {@link com.raldaro.adk.configuration.component.RelationshipType} object.
     * @return a {@link com.raldaro.adk.configuration.component.MERelationshipsComponent} object.
     */
    public MERelationshipsComponent toMERelationshipsComponentWith(String meNameToAdd, RelationshipType relationshipTypeToAdd) {
        // Replaces all entries for the name with one new entry appended at the end. For example,
        // [X:t1, Y:t2] with (X, t3) gives [Y:t2, X:t3].
        List<Relationship> result = new ArrayList<>();
        for(Relationship relationship : this.relationships) {
            if(!relationship.getMonitoredEntityName().equals(meNameToAdd)) {
                result.add(relationship);
            }
        }
        result.add(new Relationship(meNameToAdd, relationshipTypeToAdd));
        return new MERelationshipsComponent(result);
    }
    
    /**
     * <p>getRelationshipsByType.</p>
     *
     * @param pType a
     * {@link com.raldaro.adk.configuration.component.RelationshipType} object.
     * @return a {@link java.util.Collection} object.
     */
    public Collection<Relationship> getRelationshipsByType(RelationshipType pType) {
        assert pType != null : "pType is a required parameter";

        List<Relationship> typeMatches = new ArrayList<>();
        
        for(Relationship relationship : this.relationships) {
            // Types are matched by reference with ==, not by equals.
            if(relationship.getRelationshipType() == pType) {
                typeMatches.add(relationship);
            }
        }
        return typeMatches;
    }

    /**
     * <p>getManyToOneRelationshipByType.</p>
     *
     * @param pType a
     * {@link com.raldaro.adk.configuration.component.RelationshipType} object.
     * @return a {@link com.raldaro.adk.configuration.component.Relationship} object.
     */
    public Relationship getManyToOneRelationshipByType(RelationshipType pType) {
        assert pType != null : "pType is a required parameter";
        // Only the first relationship of the type is returned and any later ones are ignored. When
        // none matches, the result is null.
        assert pType.isManyToOne() : "Type " + pType + " must be a many to one relationship";

        for(Relationship relationship : this.relationships) {
            if(relationship.getRelationshipType() == pType) {
                return relationship;
            }
        }
        return null;
    }
    
    /**
     * <p>getOneToManyRelationships.</p>
     *
     * @return a {@link java.util.Collection} object.
     */
    public Collection<Relationship> getOneToManyRelationships() {
        Collection<Relationship> oneToManyCollection = new ArrayList<>();
        for(Relationship relationship: this.relationships) {
            // The one-to-many and many-to-one results are built independently, each from its own
            // flag on the type.
            if(relationship.getRelationshipType().isOneToMany()) {
                oneToManyCollection.add(relationship);
            }
        }

        return oneToManyCollection;
    }
    
    /**
     * <p>getManyToOneRelationships.</p>
     *
     * @return a {@link java.util.Collection} object.
     */
    public Collection<Relationship> getManyToOneRelationships() {
        Collection<Relationship> manyToOneCollection = new ArrayList<>();
        for(Relationship relationship: this.relationships) {
            if(relationship.getRelationshipType().isManyToOne()) {
                manyToOneCollection.add(relationship);
            }
        }

        return manyToOneCollection;
    }
    
    /** {@inheritDoc} */
    @Override
    protected boolean isContentSameImpl(Component other) {
        // Order counts here, so the same relationships stored in a different order compare as
        // different.
        return this.relationships.equals(((MERelationshipsComponent) other).relationships);
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return super.toString() + this.relationships;
    }
}
