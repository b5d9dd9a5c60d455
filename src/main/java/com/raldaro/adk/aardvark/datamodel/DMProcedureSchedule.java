/*
 * Holds the scheduling settings of one procedure as an editable data-model object. It covers three
 * areas: background execution, LTH collection with a retention period, and Lucy collection.
 * Settings come in either from a stored PersistentDefinition, whose optional components fill the
 * matching fields, or from a DMProcedure. They go back out through toPersistentDefinition, which
 * builds a PROCEDURE definition under the parent's path. doValidate checks the name and any
 * background interval schedule, and copy produces a separate object with the same settings.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.LucyProcedureComponent;
import com.raldaro.adk.configuration.component.LucyScheduleComponent;
import com.raldaro.adk.configuration.component.ProcedureLTHComponent;
import com.raldaro.adk.configuration.component.ProcedureScheduleComponent;
import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.util.Strings;

import javax.swing.Icon;

/**
 * Fields start disabled, non-editable and without schedules, and keep those values for any
 * component the source definition lacks.
 */
public class DMProcedureSchedule extends DMObject {
	private String name;

	private boolean backgroundEnabled = false;
	private boolean backgroundEditable = false;
	private ScheduleConfiguration backgroundSchedule;

	private boolean lthEnabled = false;
	private boolean lthEditable = false;
	private ScheduleConfiguration lthSchedule;
	/**
	 * Retention period in days for LTH data; 365 remains when the definition has no LTH component
	 * or the object comes from the no-argument constructor.
	 */
	private int lthRetentionDays = 365;

	private boolean lucyEnabled = false;
	private boolean lucyEditable = false;
	private ScheduleConfiguration lucySchedule;
	private String lucyCollectionName;
	private boolean collectorWritingXML = false;
	/**
	 * Read from and saved to the Lucy procedure component together with the collection name and
	 * the XML flag.
	 */
	private boolean lucyOnlyCollectedIfSSRNotCollected=false;

	/**
	 * Used by copy, which then assigns every field itself.
	 */
	public DMProcedureSchedule() {
	}
	/**
	 * Each of the four components is optional, and a missing one leaves its fields at their
	 * defaults. The assertion only runs when assertions are enabled; otherwise a definition of
	 * another type is read the same way.
	 */
	public DMProcedureSchedule(final PersistentDefinition defn) {
		assert defn.getDefinitionType() == DefinitionType.PROCEDURE : "Invalid definition type: " + defn;
		this.name = defn.getName();
		ProcedureScheduleComponent schedComp = (ProcedureScheduleComponent)defn.getComponent(ComponentType.PROCEDURE_SCHEDULE);
		if (schedComp!=null) {
			this.backgroundEnabled = schedComp.isEnabled();
			this.backgroundEditable = schedComp.isEditable();
			this.backgroundSchedule = schedComp.getSchedule();
		}
		// LTH settings are stored under the PROCEDURE_SSR component type.
		ProcedureLTHComponent lthComp = (ProcedureLTHComponent)defn.getComponent(ComponentType.PROCEDURE_SSR);
		if (lthComp!=null) {
			this.lthEditable = lthComp.isEditable();
			this.lthEnabled = lthComp.isEnabled();
			this.lthSchedule = lthComp.getSchedule();
			this.lthRetentionDays = lthComp.getRetentionDays();
		}
		// Lucy settings are split across two components. Editability, collection name and the two
		// flags come from this procedure component, while the enabled flag and schedule come from
		// the separate schedule component read below.
		LucyProcedureComponent lucyProcedureComp = (LucyProcedureComponent)defn.getComponent(ComponentType.LUCY_PROCEDURE);
		if(lucyProcedureComp != null){
			this.lucyEditable = lucyProcedureComp.isEditable();
                        this.setLucyOnlyCollectedIfSSRNotCollected(lucyProcedureComp.isOnlyCollectedIfSSRNotCollected());
			this.lucyCollectionName = lucyProcedureComp.getCollectionName();
			collectorWritingXML = lucyProcedureComp.isCollectorWritingXML();
		}
		LucyScheduleComponent lucyScheduleComp = (LucyScheduleComponent)defn.getComponent(ComponentType.LUCY_SCHEDULE);
		if (lucyScheduleComp!=null) {
			this.lucyEnabled = lucyScheduleComp.isEnabled();
			this.lucySchedule = lucyScheduleComp.getSchedule();
		}
	}

	/**
	 * Builds the schedule view from a procedure already in the data model, reading each setting
	 * through that procedure's getters.
	 */
	public DMProcedureSchedule(final DMProcedure procedure) {
		this.name = procedure.getName();
		this.backgroundEnabled = procedure.getBackground();
		this.backgroundEditable = procedure.getBackgroundEditable();
		this.backgroundSchedule = procedure.getBackgroundSchedule();
		this.lthEnabled = procedure.getLthEnabled();
		this.lthSchedule = procedure.getSSRSchedule();
		this.lthRetentionDays = procedure.getLthRetentionDays();
		this.lucyEnabled = procedure.isLucyEnabled();
		this.lucyEditable = procedure.isLucyEditable();
		this.lucySchedule = procedure.getLucySchedule();
		this.lucyCollectionName = procedure.getLucyCollectionName();
		collectorWritingXML = procedure.isCollectorWritingXML();
	}

	@Override
	public Icon getNewInstanceIcon() {
		return ImageFinder.getImage("adk-icn-new-proc.gif");
	}

	@Override
	public Icon getIcon() {
		return ImageFinder.getImage("adk-icn-proc.gif");
	}

	@Override
	public String getName() {
		return this.name;
	}

    @Override
    public void setName(final String name) throws ValidationException {
        // The superclass call comes first, so if it rejects the name with a ValidationException,
        // the stored name stays unchanged.
        super.setName(name);
        this.name = name;
    }

    /**
     * Reports the background flag only; LTH and Lucy each have their own enabled getter.
     */
    public boolean getEnabled() {
        return this.backgroundEnabled;
    }

    public void setEnabled(final boolean enabled) {
        this.backgroundEnabled = enabled;
    }

    public boolean getBackgroundEditable() {
        return this.backgroundEditable;
    }

    public void setBackgroundEditable(final boolean editable) {
        this.backgroundEditable = editable;
    }

    public ScheduleConfiguration getBackgroundSchedule() {
        return this.backgroundSchedule;
    }

    public void setBackgroundSchedule(final ScheduleConfiguration schedule) {
        this.backgroundSchedule = schedule;
    }

    public boolean getLthEnabled() {
        return this.lthEnabled;
    }

    public void setLthEnabled(final boolean lthEnabled) {
        this.lthEnabled = lthEnabled;
    }

    public boolean getLthEditable() {
        return this.lthEditable;
    }

    public void setLthEditable(final boolean lthEditable) {
        this.lthEditable = lthEditable;
    }

    public ScheduleConfiguration getLthSchedule() {
        return this.lthSchedule;
    }

    public void setLthSchedule(final ScheduleConfiguration schedule) {
        this.lthSchedule = schedule;
    }

    public int getLthRetentionDays() {
        return this.lthRetentionDays;
    }

    public void setLthRetentionDays(final int lthRetentionDays) {
        this.lthRetentionDays = lthRetentionDays;
    }
	
	public final boolean isLucyEnabled() {
		return lucyEnabled;
	}

	public final void setLucyEnabled(final boolean lucyEnabled) {
		this.lucyEnabled = lucyEnabled;
	}
	
	public final boolean isLucyEditable() {
		return lucyEditable;
	}

	public final void setLucyEditable(final boolean lucyEditable) {
		this.lucyEditable = lucyEditable;
	}
	
	public final ScheduleConfiguration getLucySchedule() {
		return lucySchedule;
	}

	public String getLucyCollectionName() {
		return lucyCollectionName;
	}

	protected void setLucyCollectionName(final String lucyCollectionName) {
		this.lucyCollectionName = lucyCollectionName;
	}

	public boolean getCollectorWritingXML() {
		return collectorWritingXML;
	}

	protected void setCollectorWritingXML(final boolean collectorWritingXML) {
		this.collectorWritingXML = collectorWritingXML;
	}

	public final void setLucySchedule(final ScheduleConfiguration lucySchedule) {
		this.lucySchedule = lucySchedule;
	}
	
    @Override
    protected void doValidate() throws ValidationException {
        // The name is checked before the superclass validation, so a missing name is reported with
        // this message first.
        if (Strings.isNullOrEmpty(this.name))
        	throw new ValidationException(this, "Procedure schedule name must be defined");

        super.doValidate();

        // The interval check runs only while background execution is enabled and the schedule is
        // of INTERVAL type, which is what makes the cast below valid. For example, an interval of
        // -5 is rejected here.
        if (this.backgroundEnabled && this.backgroundSchedule.getScheduleType()==ScheduleType.INTERVAL) {
        	IntervalScheduleConfiguration isc = (IntervalScheduleConfiguration)this.backgroundSchedule;
        	if (isc.getInterval()<0) {
        		throw new ValidationException(this, "Procedure schedule [" + this.name + "]: execution interval must be greater then 0");
        	}
        }
    }

	@Override
	public DMProcedureSchedule copy() throws DataModelException {
		DMProcedureSchedule copy = new DMProcedureSchedule();
		copy.name = this.name;
		copy.backgroundEnabled = this.backgroundEnabled;
		copy.backgroundEditable = this.backgroundEditable;
		// Background and LTH schedules are deep-copied when present, while the Lucy
		// schedule is shared with the source.
		copy.backgroundSchedule = this.backgroundSchedule == null ? null : this.backgroundSchedule.copy();
		copy.lthEnabled = this.lthEnabled;
		copy.lthEditable = this.lthEditable;
		copy.lthSchedule = this.lthSchedule == null ? null : this.lthSchedule.copy();
		copy.lthRetentionDays = this.lthRetentionDays;
		copy.lucyEditable = this.lucyEditable;
		copy.lucyEnabled = this.lucyEnabled;
		copy.lucySchedule = this.lucySchedule;
		copy.lucyCollectionName = this.lucyCollectionName;
		copy.collectorWritingXML = this.collectorWritingXML;
		copy.setLucyOnlyCollectedIfSSRNotCollected(lucyOnlyCollectedIfSSRNotCollected);
		return copy;
	}

	@Override
	public PersistentDefinition toPersistentDefinition() throws DataModelException {
		// getParent() supplies the definition path, so the object must already be attached to a
		// parent. The name serves as both the definition name and the display name.
		final PersistentDefinition defn = new PersistentDefinition(this.getParent().getDefinitionPath(), DefinitionType.PROCEDURE, this.getName());
		defn.setDisplayName(this.name);
		try {
			// Background and LTH components are written on every save, even when disabled, so
			// their editable flags, schedules and retention days survive a save and reload.
			defn.setComponent(new ProcedureScheduleComponent(this.backgroundEnabled, this.backgroundEditable, this.backgroundSchedule));
			defn.setComponent(new ProcedureLTHComponent(this.lthEnabled, this.lthEditable, this.lthSchedule, this.lthRetentionDays));
			// Lucy components are written only when Lucy is enabled. For example, with lucyEnabled
			// false and a collection name set, the saved definition has no Lucy components.
			// Reading it back through the definition constructor then gives lucyEnabled false,
			// lucyEditable false and a null collection name.
			if(this.lucyEnabled) {
			    defn.setComponent(new LucyProcedureComponent(this.lucyEditable, this.lucyCollectionName,isLucyOnlyCollectedIfSSRNotCollected(), this.collectorWritingXML));
                            defn.setComponent(new LucyScheduleComponent(this.lucyEnabled, this.lucySchedule));
			}
			return defn;
		} catch (ADKException adke) {
			throw new DataModelException("Failed to save definition for: " + defn,adke);
		}
	}

	@Override
	public DefinitionPath getDefinitionPath() throws DataModelException {
		// Builds the same path as the definition produced by toPersistentDefinition, and likewise
		// needs a parent.
		return new DefinitionPath(this.getParent().getDefinitionPath(), DefinitionType.PROCEDURE, getName());
	}
        /**
         * Protected accessors for the flag that travels with the Lucy procedure component; copy
         * and the definition constructor set it through the setter below.
         */
        protected boolean isLucyOnlyCollectedIfSSRNotCollected() {
        return lucyOnlyCollectedIfSSRNotCollected;
        }

    protected void setLucyOnlyCollectedIfSSRNotCollected(boolean lucyOnlyCollectedIfSSRNotCollected) {
        this.lucyOnlyCollectedIfSSRNotCollected = lucyOnlyCollectedIfSSRNotCollected;
    }
}
