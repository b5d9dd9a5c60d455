/*
 * Serialisable form of one relationship from a monitored entity to another entity, named by type
 * and connection name. It is built from a Relationship plus the agent, and converted back with
 * toRelationship.
 */
package com.raldaro.adk.configuration.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.configuration.component.Relationship;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;

public class JsonRelationship
{
	@JsonProperty("RelationshipType")
	private String relationshipType;

	@JsonProperty("ConnectionName")
	private String connectionName;

	/**
	 * Stays empty when the agent has no entity by the related name, so the JSON then carries ""
	 * rather than null.
	 */
	@JsonProperty("TechnologyName")
	private String technologyName = "";

	public JsonRelationship()
	{

	}

	public JsonRelationship(Relationship relationship, Agent agent)
	{
		// The enum is stored by its toString text, which toRelationship reads back with valueOf.
		relationshipType = relationship.getRelationshipType().toString();
		connectionName = relationship.getMonitoredEntityName();
		MonitoredEntity relatedME = agent.getMonitoredEntity(relationship.getMonitoredEntityName());
		if (relatedME != null)
		{
			technologyName = relatedME.getTechnologyAndBrand();
		}
	}

	/**
	 * The technology name is not used here; only the name and type survive the conversion. An
	 * unknown or null type string makes valueOf throw.
	 */
	public Relationship toRelationship()
	{
		return new Relationship(this.connectionName, RelationshipType.valueOf(this.relationshipType));
	}
}
