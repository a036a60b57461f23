package com.teltavo.ati.analytics;

import com.google.common.base.Preconditions;

/**
 * References an entity used within an analytic calculation. Common to have an
 * entity that is private to a model (ie. Asset) to be referenced and therefore
 * by queried when accessed. The EntityReference must both provide some type to
 * identify the type of the Entity and some identifier to identify which
 * particular instance of the Entity type.
 * 
 * 
 */
public class EntityReference {

	public enum Entity {
		ASSET, ATTRIBUTE, PORTFOLIO, CLASSIFICATION, CLASSIFICATION_SCHEME, RISK_MODEL
	}

	private final Entity entity;
	private final String identifier;

	/**
	 * Constructs a new EntityReference
	 * 
	 * @param entity
	 * @param identifier
	 */
	public EntityReference(Entity entity, String identifier) {
		this.entity = entity;
		// Only the identifier is null-checked here; it must be non-null because equals and
		// hashCode dereference it.
		this.identifier = Preconditions.checkNotNull(identifier, "An EntityReference must have a valid identifier");
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof EntityReference) {
			EntityReference er = (EntityReference) o;
			// Identifiers compare case-insensitively, so ASSET:"abc" equals ASSET:"ABC". The
			// entity type must match exactly.
			return er.entity.equals(entity) && er.identifier.equalsIgnoreCase(identifier);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The identifier is upper-cased before hashing so that references equal under
		// equalsIgnoreCase land in the same hash bucket.
		return entity.hashCode() * 17 + identifier.toUpperCase().hashCode() * 3;
	}

	/**
	 * Gets the type of entity for this reference
	 * 
	 * @return Entity the entity type of this reference
	 */
	public Entity getEntity() {
		return entity;
	}

	/**
	 * Gets the identifier of this reference which maps to a particular instance
	 * of the entity type
	 * 
	 * @return String the identifier of the entity type
	 */
	public String getIdentifier() {
		return identifier;
	}

	@Override
	public String toString() {
		return entity + ":" + identifier;
	}
}
