package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.configuration.component.Outage;
import com.raldaro.adk.configuration.component.ReoccurenceType;
import com.raldaro.adk.configuration.component.schedule.DailyScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.MonthlyScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUnits;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.util.Date;
import java.util.UUID;

import javax.swing.Icon;

/**
 * The DMOutage is the data model object wrapping an outage configuration.
 * 
 */
public class DMOutage extends DMObject {

	private static final Log log = new Log (DMService.class);
	
	private String id;
	/**
	 * Default outage: empty id, starting at construction time, one hour long
	 * (TimeUnits.hours(1L)), not recurring, with no schedule and an empty description.
	 */
	private Outage outage = new Outage ("", System.currentTimeMillis(), TimeUnits.hours(1L), false, null, null, "");
	
	
	public DMOutage() {		
	}
	
	public DMOutage(Outage outage) {
		this.outage = outage;
		this.id = outage.getId();
		
		// The string concatenation is skipped unless info logging is enabled.
		if (log.isInfo()) {
			log.info ("DMOutage created from: " + outage);
		}
	}

	@Override
	public Icon getNewInstanceIcon() {
		return ImageFinder.getImage("adk-icn-new-outage.gif");
	}

	@Override
	public Icon getIcon() {
		return ImageFinder.getImage("adk-icn-outage.gif");
	}

	@Override
	public String getShortText() {
		// A name made only of whitespace also shows the placeholder.
		if (getName() != null && getName().trim().length () > 0) {
			return getName();
		}
		else {
			return "<New Outage>";
		}
	}

	/**
	 * Mnemonic character to select when assigning a mnemonic to something
	 * represented by this type of object.
	 * 
	 */
	public char getCategoryMnemonic() {
		return 't';
	}

	/**
	 * Gets the category name for this node - simple text, lower case
	 * 
	 */
	public String getCategory() {
		return "outage";
	}

	
	/**
	 * Sets the description for the outage
	 * @param description
	 */
	public void setDescription (String description) {
		// The Outage is rebuilt for each change rather than mutated. The rebuild passes the id
		// field, which holds the wrapped outage's id or the one set by getId() or setId().
		this.outage = withGroupId (new Outage (this.id, this.outage.getStartTime(), this.outage.getDuration(),
								  this.outage.IsReoccurs(), this.outage.getReoccurenceType(),
								  this.outage.getSchedule(), description));
	}
	
	/**
	 * Returns the description assigned to this outage
	 * @return The outage description
	 */
	public String getDescription () {
		return this.outage.getDescription();
	}
	
	/**
	 * Sets the duration in milliseconds for this outage
	 * @param duration The duration in milliseconds
	 */
	public void setDuration (long duration) {
		this.outage = withGroupId (new Outage (this.id, this.outage.getStartTime(), duration,
				  				  this.outage.IsReoccurs(), this.outage.getReoccurenceType(),
				  				  this.outage.getSchedule(), this.outage.getDescription()));
	}
	
	/**
	 * Returns the duration in milliseconds for this outage
	 * @return The duration in milliseconds
	 */
	public long getDuration () {
		return this.outage.getDuration();		
	}
	
	
	/**
	 * Sets the date for this outage
	 * @param startTime
	 */
	public void setStartTime (Date startTime) {
		// startTime must not be null.
		this.outage = withGroupId (new Outage (this.id, startTime.getTime(), this.outage.getDuration(),
				  				  this.outage.IsReoccurs(), this.outage.getReoccurenceType(),
				  				  this.outage.getSchedule(), this.outage.getDescription()));
	}
	
	public Date getStartTime () {
		
		// A new Date is returned on each call, so changing it does not affect the outage.
		return new Date (this.outage.getStartTime());
	}
	
	public ScheduleConfiguration getSchedule () {
		ScheduleConfiguration schedule = this.outage.getSchedule();
		// The fallback is one day (86400000 ms = 24 h) and is not stored into the outage.
		if (schedule == null) {
			// Default to a one day interval
			schedule = new IntervalScheduleConfiguration (TimeUtils.DAY_MS);
		}
		return schedule;
	}

	public void setSchedule (ScheduleConfiguration schedule) {
		// The reoccurrence type follows the schedule class. DailyScheduleConfiguration maps to
		// WEEKLY, MonthlyScheduleConfiguration to MONTHLY, and any other non-null schedule to
		// DAILY. The type is set on the current outage and then copied into the rebuilt one.
		if (schedule == null) {
			this.outage.setReoccurenceType (null);
		}
		else if (schedule instanceof DailyScheduleConfiguration) {
			this.outage.setReoccurenceType (ReoccurenceType.WEEKLY);
		}
		else if (schedule instanceof MonthlyScheduleConfiguration) {
			this.outage.setReoccurenceType (ReoccurenceType.MONTHLY);
		}
		else {
			this.outage.setReoccurenceType (ReoccurenceType.DAILY);
		}
		this.outage = withGroupId (new Outage (this.id, this.outage.getStartTime(), this.outage.getDuration(),
				  				  this.outage.IsReoccurs(), this.outage.getReoccurenceType(), 
				  				  schedule, this.outage.getDescription()));
	}
		
	public boolean isReoccurs () {
		return outage.IsReoccurs();
	}
	
	public void setReoccurs (boolean pReoccurs) {
		this.outage = withGroupId (new Outage (this.id, this.outage.getStartTime(), this.outage.getDuration(),
				  				  pReoccurs, this.outage.getReoccurenceType(), 
				  				  this.outage.getSchedule(), this.outage.getDescription()));
	}
	
	public ReoccurenceType getReoccurenceType () {
		return outage.getReoccurenceType();
	}
	
	/**
	 * Returns the identifier of this outage, generating a new one if the
	 * outage has none.
	 * @return The identifier
	 */
	public String getId () {
		// Taken from the outage when no id is held. When neither has one, a random UUID is
		// generated once and kept.
		if (Strings.isNullOrEmpty(id)) {
			this.id = this.outage.getId();
		}
		if (Strings.isNullOrEmpty(id)) {
			this.id = UUID.randomUUID().toString();
		}
		return this.id;
	}

	public void setId (String pId) {
		this.id = pId;
	}
	
	public String getGroupId ( ) {
		return this.outage.getGroupId();
	}
	
	public void setGroupId (String groupId) {
		this.outage.setGroupId(groupId);
	}
	
	private Outage withGroupId (Outage rebuilt) {
		rebuilt.setGroupId(this.outage.getGroupId());
		return rebuilt;
	}
	
	@Override
	protected void doValidate() throws ValidationException {
		super.doValidate();
		
		// A duration of zero or below is rejected.
		if (this.outage.getDuration() <= 0) {
			throw new ValidationException (this, "The duration must be greater than zero");
		} else if (outage.getDuration()/TimeUtils.DAY_MS > 1) {
			if (outage.getReoccurenceType() != null && outage.getReoccurenceType().equals(ReoccurenceType.DAILY)) {
				// setSchedule() sets DAILY for schedules that are neither daily nor monthly
				// configurations; this cast expects that schedule to be an interval one.
				IntervalScheduleConfiguration intervalSchedule = (IntervalScheduleConfiguration) outage.getSchedule();
				long interval = intervalSchedule.getInterval();
				if (outage.getDuration() > interval) {
					throw new ValidationException (this, "The interval from every X day mush be greater than duration");
				}
			}
		}
	}
	
	public Outage save () {
		// Reoccurring outages without an interval schedule have no start time
		if (outage.IsReoccurs() && !(outage.getSchedule() instanceof IntervalScheduleConfiguration)) {
			// Changes the start time of the held outage itself, so this object keeps -1 after
			// saving.
			this.outage.setStartTime(-1L);
		}
		
		// Returns the held instance, not a copy.
		return this.outage;
	}
	
	/**
     * Creates a copy of this outage.
     *
     * @return A copy of the object
     */
	public DMOutage copy() throws DataModelException {
		
		DMOutage copy = new DMOutage();
		// The copy has no parent and no pending rename, and it shares the schedule object with
		// this outage.
		copy.outage = new Outage (this.id, this.outage.getStartTime(), this.outage.getDuration(),
				                  this.outage.IsReoccurs(), this.outage.getReoccurenceType(), this.outage.getSchedule(),
				                  this.outage.getDescription());
		
		return copy;		
	}
	
	/**
     * Gets the "name" of the object represented by this instance. This is used
     * by the getShortText() default implementation.
     */
	@Override
	public String getName() {
		// The name is the description, so sibling uniqueness in doValidate() compares
		// descriptions.
		return outage.getDescription();
	}
}
