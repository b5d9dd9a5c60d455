package com.raldaro.adk.configuration.component;

import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.core.Commit;

/**
 * Snoozes keyed by key text, looked up ignoring case.
 */
public class RuleSnoozeComponent extends Component
{
	@ElementMap(inline = true, attribute = true  )
	private Map<String, Snooze> snoozes = new CaseInsensitiveHashMap<Snooze>();

	/**
	 * Serialization/deserialization constructor
	 */
	public RuleSnoozeComponent()
	{}


    public RuleSnoozeComponent(Collection<Snooze> snoozes)
    {
        for (Snooze snooze : snoozes)
            this.snoozes.put(snooze.getKey(), snooze);
    }


    public RuleSnoozeComponent(Map<String, Snooze> snoozes)
    {
        // Entries are copied into the case-insensitive map, so keys differing only in case
        // collapse into one.
        this.snoozes.putAll(snoozes);
    }

    /**
     * Commit is used as post-initialiser, to support a case-insensitive hash map.
     */
    @Commit
    public void commit()
    {
        // Deserialization may leave a plain map in the field. Rewrapping it restores
        // case-insensitive lookup for isSnoozed and getSnooze.
        if (! (this.snoozes instanceof CaseInsensitiveHashMap))
        {
            this.snoozes = new CaseInsensitiveHashMap<Snooze>(this.snoozes);
        }
    }

    /**
	 * Returns the component type
	 * @return the component type.
	 */
	public ComponentType getComponentType()
	{
		return ComponentType.RULE_SNOOZES;
	}

	protected boolean isContentSameImpl(Component comp)
	{
		RuleSnoozeComponent other = (RuleSnoozeComponent) comp;
		return other.snoozes.equals(this.snoozes);
	}

    /**
     * This method will return a map that is as case-insensitive as the one used to
     * hold the snoozes.
     * @return the snoozes.
     */
	public Map<String, Snooze> getSnoozes()
	{
		return Collections.unmodifiableMap(this.snoozes);
	}


	public boolean isSnoozed(String key)
	{
		Snooze snooze = this.snoozes.get(key);
		// A snooze counts only while it is flagged and its end time, in epoch milliseconds, is
		// still ahead. An unknown key is never snoozed.
		return snooze != null && snooze.isSnoozed() && snooze.getSnoozedUntil() > System.currentTimeMillis();
	}

	public Snooze getSnooze(String key)
	{
        return this.snoozes.get(key);
	}

	@Override
	public boolean isEmpty()
	{
		return snoozes == null || snoozes.isEmpty();
	}
}
