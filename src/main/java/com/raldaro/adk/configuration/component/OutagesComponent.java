/*
 * Holds the configured outages, keeps them sorted by start time and picks the one that will
 * suppress soonest. The list is filled by Simple XML, by the collection constructor or by the test
 * accessor, and each of these paths ends in commit.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.core.Commit;

public class OutagesComponent extends Component {
	private static final Log log = new Log(OutagesComponent.class);

	@ElementList
	private List<Outage> outages = new ArrayList<Outage>();

	public OutagesComponent() {
	}

	public OutagesComponent(final Collection<Outage> outages) {
		assert ( outages != null ) : "outages is a required parameter";
		this.outages.addAll(outages);
		commit();
	}

	/**
	 * A read-only view of the live list, so later re-sorting or test additions show through.
	 */
	public Collection<Outage> getOutages() {
		return Collections.unmodifiableCollection(outages);
	}

	@Override
	public ComponentType getComponentType() {
		return ComponentType.OUTAGES;
	}
	
	@Commit
	public void commit() {
		if ( log.isTrace() )
			log.trace("commit()");
		// Collections.sort is stable, so outages with equal start times keep their insertion
		// order.
		Collections.sort(outages);
	}

	public Outage getNextOutage() {
		long timeUntilNextOutage = Long.MAX_VALUE;
		Outage nextOutage = null;
		for ( final Outage outage : outages ) {
			final long nextTime = outage.getTimeUntilNextOutage(); 
			if ( log.isDebug() )
				log.debug("getNextOutage : " + outage + " is next active at " +
						TimeUtils.toPrettyDuration( nextTime, false ));
			// Negative waits mean no further window and are skipped. The strict comparison keeps
			// the earliest-sorted outage on ties, and null is returned when none qualifies.
			if ( nextTime >= 0L ) {
				if ( nextTime < timeUntilNextOutage ) {
					nextOutage = outage;
					timeUntilNextOutage = nextTime;
				}
			}
			
		}
		if ( log.isDebug() )
			log.debug("getNextOutage : returned " + nextOutage);
		
		return nextOutage;
	}

	public OutagesComponentTestAccessor getTestAccessor() {
		return new OutagesComponentTestAccessor();
	}

	public class OutagesComponentTestAccessor {
		public void addOutage(final Outage outage) {
			outages.add(outage);
			commit();
		}
	}

	@Override
	protected boolean isContentSameImpl(final Component other) {
		// List equality compares element by element, in sorted order, using Outage.equals.
		return outages.equals(((OutagesComponent) other).outages);
	}
}
