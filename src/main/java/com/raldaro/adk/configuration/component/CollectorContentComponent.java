/*
 * Holds the runtime settings of a collector as a component stored in XML by the Simple framework:
 * an optional runtime library and class name, a required thread-safety flag and a map of error
 * actions. The constructor takes its own copy of the given error map, but getErrorActions hands
 * out the live map, so changes made through it show up in content comparison and in toString.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.util.ObjectUtil;

import java.util.Map;
import java.util.TreeMap;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;

/**
 * What a collector runs: the library and class implementing it, whether one instance may serve
 * several threads, and the actions taken on error codes it reports.
 */
public class CollectorContentComponent extends Component
{
    @Attribute(required = false)
    private String runtimeLibrary;

    /**
     * Required in XML, unlike the library and class name, so a collector element without this
     * attribute fails to read.
     */
    @Attribute
    private boolean threadsafe;

    @Attribute(required = false)
    private String runtimeClassName;

    /**
     * Keyed by error code; a TreeMap keeps the codes in ascending order.
     */
    @ElementMap(required = false)
    private Map<Integer, ErrorAction> errorActions = new TreeMap<>();

    public CollectorContentComponent()
    {
    }

    /**
     * The error actions are copied; null gives none.
     */
    public CollectorContentComponent(String pRuntimeLibrary, boolean pThreadsafe, String pRuntimeClassName,
                                     Map<Integer, ErrorAction> pErrorActions)
    {
        runtimeLibrary = pRuntimeLibrary;
        threadsafe = pThreadsafe;
        runtimeClassName = pRuntimeClassName;
        // A null map leaves errorActions as the empty TreeMap from the field initializer.
        if (pErrorActions != null)
        {
            errorActions.putAll(pErrorActions);
        }
    }

    @Override
    public ComponentType getComponentType()
    {
        return ComponentType.COLLECTOR_CONTENT;
    }

    public String getRuntimeLibrary()
    {
        return runtimeLibrary;
    }

    public boolean isThreadsafe()
    {
        return threadsafe;
    }

    public String getRuntimeClassName()
    {
        return runtimeClassName;
    }

    /**
     * @return the live map of error actions keyed by error code
     */
    public Map<Integer, ErrorAction> getErrorActions()
    {
        return errorActions;
    }

    @Override
    protected boolean isContentSameImpl(Component obj)
    {
        // The cast throws ClassCastException unless the caller passes another
        // CollectorContentComponent.
        final CollectorContentComponent other = (CollectorContentComponent) obj;
        // The two optional strings may be null and go through ObjectUtil.equal; map equality
        // compares code-to-action pairs whatever the map class.
        return threadsafe == other.threadsafe && ObjectUtil.equal(runtimeLibrary, other.runtimeLibrary)
                && ObjectUtil.equal(runtimeClassName, other.runtimeClassName) && errorActions.equals(other.errorActions);
    }

    @Override
    public String toString()
    {
        // Prints only the actions from values(), not the error codes they are keyed by.
        return super.toString() + "(" + runtimeLibrary + ", " + runtimeClassName + ", threadsafe=" + threadsafe + ", "
                + errorActions.values() + ")";
    }
}
