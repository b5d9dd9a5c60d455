/*
 * Carries one monitored-entity connection between the agent's configuration model and a JSON form.
 * Instances come from Jackson through the no-argument constructor, or from an agent plus a
 * persistent definition, which copies the display name, technology, enabled flag, connection
 * properties, tags and relationships into the annotated fields. toJson writes those fields back
 * out as a tree. toDefinitionProvider turns a parsed instance into a new monitored-entity
 * definition, and can first derive the connection name from the technology's name format.
 */
package com.raldaro.adk.configuration.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.MEEnabledComponent;
import com.raldaro.adk.configuration.component.MERelationshipsComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.TagsComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.util.JSONUtil;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class JsonConnection
{
	/**
	 * Used only by the base constructor, which dumps the built instance when debug logging is on.
	 */
	private static final Log log = new Log(JsonConnection.class);

	/**
	 * Each annotated field maps to the capitalised JSON key named in its annotation; the server
	 * name and ID are filled from the agent's ID and GUID.
	 */
	@JsonProperty("DiagnosticServerName")
	private String diagnosticServerName;

	@JsonProperty("DiagnosticServerID")
	private String diagnosticServerID;

	@JsonProperty("ConnectionName")
	private String connectionName;

	@JsonProperty("TechnologyName")
	private String technologyName;

	@JsonProperty("DisplayName")
	private String displayName;

	@JsonProperty("IsEnabled")
	private boolean isEnabled;

	/**
	 * Set to true for every connection built from a definition; a parsed instance keeps whatever
	 * the JSON held, or false when the key is absent.
	 */
	@JsonProperty("IsOnPrem")
	private boolean isOnPrem;

	/**
	 * Connection properties by name; built from a definition, it holds every property except one
	 * named exactly "password".
	 */
	@JsonProperty("Properties")
	private Map<String, String> propertiesMap = new HashMap<>();

	@JsonProperty("Tags")
	private List<String> tagList = new ArrayList<>();

	/**
	 * Each entry is converted back with toRelationship when a definition provider is built.
	 */
	@JsonProperty("Relationships")
	private List<JsonRelationship> relationshipList = new ArrayList<>();

	/**
	 * Not annotated, so it is not one of the named JSON keys; it is set only through the
	 * constructors and stays false for parsed instances.
	 */
	private boolean isDeletion;

	/**
	 * Empty constructor used when deserializing a JsonConnection.
	 */
	@JsonCreator
	public JsonConnection()
	{

	}

	/**
	 * The name corresponds to the name of the monitored entity; its definition
	 * is looked up from the agent.
	 */
	public JsonConnection(Agent agent, String meName, boolean isDeletion)
	{
		// The lookup returns null when the agent has no monitored entity of that name, and the
		// base constructor then fills in only the server fields, name and flag.
		this(agent, meName, findPersistentDefinition(agent, meName), isDeletion);
	}

	/**
	 * Builds the connection from an already known persistent definition.
	 */
	public JsonConnection(Agent agent, PersistentDefinition meDefinition, boolean isDeletion)
	{
		// The definition must be non-null here, since its name is read before delegating.
		this(agent, meDefinition.getName(), meDefinition, isDeletion);
	}

	/**
	 * Base constructor; the definition may be null.
	 */
	public JsonConnection(Agent agent, String meName, PersistentDefinition meDefinition, boolean isDeletion)
	{
		this.diagnosticServerName = agent.getAgentID();
		this.diagnosticServerID = agent.getAgentGUID();
		this.isDeletion = isDeletion;
		this.connectionName = meName;

		// With a null definition, the display name and technology stay null, the flags stay false,
		// and the map and lists stay empty.
		if (meDefinition != null)
		{
			this.displayName = meDefinition.getDisplayName();

			TechnologyComponent technologyComponent = (TechnologyComponent)meDefinition.getComponent(ComponentType.TECHNOLOGY);
			if (technologyComponent != null)
			{
				this.technologyName = technologyComponent.getTechnologyAndBrand();
			}

			MEEnabledComponent meEnabledComponent = (MEEnabledComponent)meDefinition.getComponent(ComponentType.ME_ENABLED);
			// A definition with no enabled component yields a disabled connection.
			this.isEnabled = meEnabledComponent != null && meEnabledComponent.isEnabled();
			this.isOnPrem = true;

			MEConnectionPropertiesComponent connectionPropertiesComponent = (MEConnectionPropertiesComponent)meDefinition.getComponent(ComponentType.ME_CONNECTION_PROPERTIES);
			if (connectionPropertiesComponent != null)
			{
				// The name match is exact and case-sensitive, so a property named "Password" is
				// copied. If two properties share a name, the later one overwrites the earlier in
				// the map.
				connectionPropertiesComponent.getProperties().stream().filter(p -> !p.getName().equals("password")).forEach(
						p ->
						{ this.propertiesMap.put(p.getName(), p.getValue());});
			}

			TagsComponent tagsComponent = (TagsComponent)meDefinition.getComponent(ComponentType.TAGS);
			if (tagsComponent != null)
			{
				tagsComponent.getTags().stream().forEach(t -> this.tagList.add(t));
			}

			MERelationshipsComponent meRelationshipsComponent = (MERelationshipsComponent)meDefinition.getComponent(ComponentType.ME_RELATIONSHIPS);
			if (meRelationshipsComponent != null)
			{
				// The agent is passed so each relationship can record the related entity's
				// technology.
				meRelationshipsComponent.getRelationships().stream().forEach(r -> this.relationshipList.add(new JsonRelationship(r, agent)));
			}
		}

		if (log.isDebug())
			log.debug(this);
	}

	public boolean isDeletion()
	{
		return isDeletion;
	}

	/**
	 * The ID and name are joined by plain string concatenation, so a null ID or name appears as
	 * the text "null". URLEncoder turns spaces into "+" and reserved characters into percent
	 * escapes.
	 */
	public String getDeleteQuery()
	{
		// With server ID "g1" and name "sql1" this gives "?dsid=g1&me=sql1". The name is URL-encoded
		// as a query value.
		return "?dsid=" + diagnosticServerID + "&me="
			+ (connectionName == null ? null : URLEncoder.encode(connectionName, StandardCharsets.UTF_8));
	}

	public void setEnabled(boolean isEnabled)
	{
		this.isEnabled = isEnabled;
	}

	public boolean isEnabled()
	{
		return isEnabled;
	}

	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}

	/**
	 * The connection name becomes the last element of the definition path built in
	 * toDefinitionProvider and the "me" value of the delete query.
	 */
	public void setConnectionName(String connectionName)
	{
		this.connectionName = connectionName;
	}

	public String getConnectionName()
	{
		return connectionName;
	}

	/**
	 * Jackson serialises the instance through its annotations using the shared mapper.
	 */
	public JsonNode toJson()
	{
		return JSONUtil.mapper.valueToTree(this);
	}

	/**
	 * With deriveName true, a technology name is required, and the connection name and any empty
	 * display name are computed from that technology. With it false, the parsed connection name is
	 * used unchanged and the technology is optional. Throws ADKException when a technology is
	 * required but missing, unknown, or has no properties component.
	 */
	public DefinitionProvider toDefinitionProvider(ConfigurationStore configurationStore, boolean deriveName) throws ADKException
	{
		TechnologyComponent technologyComponent = null;
		// Built before the technology checks because name and display-name derivation both read
		// these properties.
		MEConnectionPropertiesComponent meConnectionPropertiesComponent = new MEConnectionPropertiesComponent(
				propertiesMap.entrySet().stream().map(e -> new Property(e.getKey(), e.getValue())).collect(Collectors.toList()));

		if (technologyName == null)
		{
			if (deriveName)
			{
				throw new ADKException("TechnologyName must be entered when adding");
			}
		}
		else
		{
			// The technology name is resolved to a stored definition; a name with no matching
			// definition throws rather than creating an entity without a technology.
			DefinitionPath technologyDefinitionPath = TechnologyComponent.toDefinitionPath(technologyName);
			PersistentDefinition technologyDefinition = configurationStore.findDefinitionByPath(technologyDefinitionPath);
			if (technologyDefinition == null)
			{
				throw new ADKException("Unknown technology " + technologyName);
			}
			// The component is built from the found definition's path, not directly from the
			// incoming text.
			technologyComponent = new TechnologyComponent(technologyDefinition.getDefinitionPath());
			if (deriveName)
			{
				PropertiesComponent technologyPropertiesComponent = (PropertiesComponent)technologyDefinition.getComponent(ComponentType.PROPERTIES);
				if (technologyPropertiesComponent == null)
				{
					throw new ADKException("Missing properties component " + technologyComponent.getTechnologyAndBrand());
				}
				// Apply the overlays before reading the name format.
				technologyPropertiesComponent = technologyPropertiesComponent.getOverlaidProperties(configurationStore);
				// Without a nameFormat property, the format "{0}" is used.
				String nameFormat = technologyPropertiesComponent.getPropertyValue("nameFormat", "{0}");

				// This replaces any connection name that came in with the JSON.
				this.connectionName = MonitoredEntity.deriveMonitoredEntityName(nameFormat, meConnectionPropertiesComponent, technologyComponent.getTechnologyAndBrand());
				// A display name that was supplied and non-empty is kept; only a null or empty one
				// is derived.
				if (Strings.isNullOrEmpty(this.displayName))
				{
					this.displayName = MonitoredEntity.deriveDisplayName(configurationStore, this.connectionName, technologyComponent, meConnectionPropertiesComponent);
				}
			}
		}
		// The new definition sits directly under the agent, typed as a monitored entity and named
		// by the connection name.
		DefinitionProvider meDefinition = new DefinitionProvider(new DefinitionPath(DefinitionPath.AGENT, DefinitionType.MONITORED_ENTITY, this.connectionName));
		meDefinition.setDisplayName(this.displayName);
		// The enabled and connection-properties components are always set, even when the
		// properties are empty; the technology is set only when resolved.
		meDefinition.setComponentWithoutPropagating(new MEEnabledComponent(this.isEnabled));
		if (technologyComponent != null)
		{
			meDefinition.setComponentWithoutPropagating(technologyComponent);
		}
		meDefinition.setComponentWithoutPropagating(meConnectionPropertiesComponent);

		// Empty tag and relationship lists add no component at all.
		if (!this.tagList.isEmpty())
		{
			meDefinition.setComponentWithoutPropagating(new TagsComponent(tagList));
		}
		if (!this.relationshipList.isEmpty())
		{
			// Each relationship type string must match a RelationshipType constant, or valueOf
			// throws IllegalArgumentException.
			meDefinition.setComponentWithoutPropagating(new MERelationshipsComponent(this.relationshipList.stream().map(r -> r.toRelationship()).collect(Collectors.toList())));
		}

		return meDefinition;
	}

	@Override
	public String toString()
	{
		return "JsonConnection(" + this.connectionName + ")";
	}

	/**
	 * Parsing goes through the no-argument constructor, so the result is never marked as a
	 * deletion.
	 */
	public static JsonConnection toJsonConnection(JsonNode connectionNode)
	{
		return JSONUtil.mapper.convertValue(connectionNode, JsonConnection.class);
	}

	/**
	 * Returns the live definition provider of the named entity's runtime definition, or null if
	 * the agent has no such entity.
	 */
	private static PersistentDefinition findPersistentDefinition(Agent agent, String meName)
	{
		MonitoredEntity me = agent.getMonitoredEntity(meName);
		if (me == null)
		{
			return null;
		}
		return me.getRuntimeDefinition().getDefinitionProvider();
	}
}
