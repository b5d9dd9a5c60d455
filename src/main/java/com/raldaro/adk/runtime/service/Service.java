package com.raldaro.adk.runtime.service;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.RuntimeStatisticsProvider;
import com.raldaro.adk.StartupAction;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.Singleton;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.support.SupportBundle;
import com.raldaro.adk.util.support.Supportable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.picocontainer.Startable;

/**
 * This abstract class implements basic generic functionality of a service. Subclasses implement {@link #doStart()}
 * and {@link #doStop()}; {@link #start()} first executes the startup actions configured for the service.
 */
public abstract class Service extends RuntimeObject implements Startable, RuntimeStatisticsProvider, Supportable
{

	/** A Log object for this Class. */
	private static final Log log = new Log(Service.class.getName());

	/**
	 * the name of the Service.
	 */
	private String name;

	/**
	 * {@code true} if startup actions have been registered or {@code false} otherwise
	 */
	private boolean startupActionsRegistered = false;

	/** Reference to configuration store for Service. */
	private ConfigurationStore configurationStore;

	/** Boolean for status of Service. */
	private volatile boolean started = false;

	/**
	 * base abstract constructor.
	 * 
	 * @param pConfigurationStore
	 *            configuration store for the service definition
	 * @param runtimeDefinition
	 *            runtime configuration for service
	 */
	protected Service(final ConfigurationStore pConfigurationStore, final RuntimeDefinition runtimeDefinition)
	{
		super(runtimeDefinition);

		this.configurationStore = pConfigurationStore;

		// Runs during construction, before any subclass constructor body, so getName() still has a
		// null name field and derives the name from the class.
		overrideProperties(runtimeDefinition);
	}

	/**
	 * Registers all the provided startup actions for this service.
	 * 
	 * @param actionNames
	 *            the list of startup actions
	 * @throws ADKException
	 *             if one of the startup actions is not supported
	 * @see ConfigurationStore#getStartupActions(Class)
	 */
	public void registerStartupActions(final String... actionNames) throws ADKException
	{
		final Collection<String> supportedStartupActions = getSupportedStartupActions();

		// The default getSupportedStartupActions returns null, so a subclass that does not
		// override it gets an unchecked UnsupportedOperationException for any call, even with no
		// names.
		if (supportedStartupActions == null || supportedStartupActions.isEmpty())
		{
			throw new UnsupportedOperationException(
					getName() + ": registerStartupActions not supported: " + Arrays.toString(actionNames));
		}
		// All names are checked before the flag is set, so one unsupported name throws
		// ADKException and leaves the flag unchanged. The names themselves are not stored here.
		for (String actionName : actionNames)
		{
			if (!supportedStartupActions.contains(actionName))
			{
				throw new ADKException(getName() + ": unsupported startup action: " + actionName);
			}
		}
		startupActionsRegistered = true;
	}

	@Override
	public String toString()
	{
		return this.getClass().getSimpleName() + "[" + getName() + ", started=" + started +"]";
	}


	/**
	 * Create a support bundle entry specific to this service. The properties of the service are saved as
	 * "Properties.txt", without the encrypted properties.
	 * 
	 * @param bundle
	 *            the bundle to place the entry in
	 */
	@Override
	public void addSupportEntry(final SupportBundle bundle) {
        try {
            // Any failure, including a failed cast, is only logged so the rest of the support
            // bundle can still be built.
            PropertiesComponent pc = (PropertiesComponent) getRuntimeDefinition().getComponent(ComponentType.PROPERTIES);
            if (pc != null) {
                bundle.addMap("Properties.txt", pc.asMapWithoutEncryptedProperties());
            }
        } catch (Exception e) {
            log.error("addSupportBundle()", e);
        }
	}

	/**
	 * Returns a collection of startup actions the this service is capable and intends to support.
	 * 
	 * @return a collection of startup actions that this service supports
	 * @see #registerStartupActions(String...)
	 */
	public Collection<String> getSupportedStartupActions()
	{
		return null;
	}

	/**
	 * Adds to the properties of runtimeDefinition the system properties whose names start with the name of this
	 * service followed by a dot, compared case-insensitively.
	 * 
	 * <pre>
	 * As system properties:
	 * 
	 *   service-name.property-name=value
	 *   service-name.anotherProperty=value
	 * </pre>
	 * 
	 * @param runtimeDefinition
	 *            runtime definition of a service
	 */
	protected void overrideProperties(final RuntimeDefinition runtimeDefinition)
	{
		try
		{
			// Without a name no prefix can be built, so the properties are left as they are.
			if (Strings.isNullOrEmpty(getName())) {
				return;
			}
			PropertiesComponent propertiesComponent = (PropertiesComponent) runtimeDefinition
					.getComponent(ComponentType.PROPERTIES);
			if (propertiesComponent == null) {
				return;
			}
			Collection<Property> newProperties;
			// Copies the list so the existing component is not changed; a new component replaces
			// it at the end.
			if (propertiesComponent.getProperties() == null)
			{
				newProperties = new ArrayList<Property>();
			}
			else
			{
				newProperties = new ArrayList<Property>(propertiesComponent.getProperties());
			}
			Properties sysProps = System.getProperties();
			// Only the prefix match ignores case. For name "MailService", the system property
			// "mailservice.smtpHost=x" adds property "smtpHost" with value "x", keeping the case
			// of the rest of the name.
			String key = getName().toLowerCase() + ".";
			for (String propertyName : sysProps.stringPropertyNames())
			{
				if (propertyName == null)
				{
					continue;
				}
				if (!propertyName.toLowerCase().startsWith(key))
				{
					continue;
				}
				final Property property = new Property(propertyName.substring(key.length()),
						sysProps.getProperty(propertyName));
				// Appended, not merged: a configured property with the same name stays in the list
				// next to the system one.
				newProperties.add(property);
			}

			PropertiesComponent newPropertiesComponent = new PropertiesComponent(newProperties);
			runtimeDefinition.setComponent(newPropertiesComponent);
		}
		catch (final ADKException e)
		{
			// On failure the runtime definition keeps whatever component it had before
			// setComponent.
			log.error("Failed to update properties of service " + name + ": " + e.getMessage());
		}
	}

	/**
	 * Return property value from the component properties.
	 * 
	 * @param propertyName
	 *            property key used to get the value
	 * @return the property value, or null if there is no runtime definition or properties component
	 */
	protected String getProperty(final String propertyName)
	{
		// Returns null instead of throwing when no definition or properties are present.
		if (getRuntimeDefinition() == null) {
			return null;
		}

		PropertiesComponent propertiesComponent = (PropertiesComponent) getRuntimeDefinition()
				.getComponent(ComponentType.PROPERTIES);
		if (propertiesComponent == null) {
			return null;
		}

		return propertiesComponent.getPropertyValue(propertyName);

	}

	/**
	 * Returns whether startup actions have been registered
	 * 
	 * @return whether startup actions have been registered
	 */
	public boolean isStartupActionsRegistered()
	{
		return startupActionsRegistered;
	}

	/**
	 * Return the name of this Service.
	 * 
	 * @return the name of this Service
	 */
	@Override
	public String getName()
	{
		if (Strings.isNullOrEmpty(name))
		{
			// The interface's simple name is preferred over the class name. The result is cached,
			// and computed again only while it is null or empty.
			final Class<?> interfaceClass = Singleton.findInterfaceClass(this.getClass());
			name = interfaceClass != null ? interfaceClass.getSimpleName() : this.getClass().getSimpleName();
		}
		return name;
	}

	/**
	 * Returns the service's configuration store.
	 * 
	 * @return the service's configuration store
	 */
	public ConfigurationStore getConfigurationStore()
	{
		return configurationStore;
	}

	/**
	 * Template method wrapper for doStart().
	 */
	@Override
	public final void start()
	{
		if (log.isDebug())
		{
			log.debug(getName() + ".start()");
		}
		try
		{
			// Startup actions run in the order returned, before doStart. Any failure skips
			// doStart, leaves started false and is rethrown as ADKRuntimeException. With any
			// actions configured, the default executeStartupAction makes this fail, so such a
			// service must override it.
			final List<StartupAction> startupActions = configurationStore.getStartupActions(this.getClass());
			if (!startupActions.isEmpty())
			{
				for (final StartupAction startupAction : startupActions)
				{
					executeStartupAction(startupAction);
				}
			}
			doStart();
		}
		catch (Exception exception)
		{
			log.error("Failed to start " + getName(), exception);
			throw new ADKRuntimeException("Failed to start " + getName(), exception);
		}
		// Set only after every startup action and doStart succeeded.
		started = true;
	}

	/**
	 * Executes a startup action. If a service should execute any startup action then must override this method. This
	 * method is called when a service is started.
	 * 
	 * @param startupAction
	 *            the startup action to execute
	 * @throws ADKException
	 *             if the startup action cannot be executed
	 * @see ConfigurationStore#getStartupActions(Class)
	 */
	protected void executeStartupAction(final StartupAction startupAction) throws ADKException
	{
		// Default for services that take no startup actions; it always fails.
		throw new ADKException("Class " + this.getClass() + " should execute startup action " + startupAction);
	}

	/**
	 * Template method wrapper for doStop().
	 */
	@Override
	public final void stop()
	{
		if (log.isDebug())
		{
			log.debug(getName() + ".stop()");
		}
		try
		{
			doStop();
		}
		catch (Exception exception)
		{
			log.error("Failed to stop " + getName(), exception);
			throw new ADKRuntimeException("Failed to stop " + getName(), exception);
		}
		// If doStop throws, started stays true.
		started = false;
	}

	/**
	 * Start service. This must be implemented by subclasses.
	 * 
	 * @throws ADKException
	 *             throws ADKException if unable to start the service
	 */
	protected abstract void doStart() throws ADKException;

	/**
	 * Stop service. This must be implemented by subclasses.
	 * 
	 * @throws ADKException
	 *             throws ADKException if unable to stop the service
	 */
	protected abstract void doStop() throws ADKException;

	/**
	 * Return status of service.
	 * 
	 * @return true if started, false otherwise
	 */
	public final boolean isStarted()
	{
		// The field is volatile, so a thread calling this sees the value last written by start or
		// stop in another thread.
		return started;
	}
}
