package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.LucyScheduleComponent;
import com.raldaro.adk.configuration.component.ProcedureIgnoredComponent;
import com.raldaro.adk.configuration.component.ProcedureLTHComponent;
import com.raldaro.adk.configuration.component.ProcedureScheduleComponent;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;

/**
 * A product procedure schedule. Same as procedure schedule except that it can have the ignored state.
 */
public class DMProductProcedureSchedule extends DMProcedureSchedule {

	/**
	 * Extends the procedure schedule with an ignored flag. Absent from a definition means false.
	 */
	private boolean procedureIgnored = false;

	/**
	 * No-arg constructor.
	 */
	public DMProductProcedureSchedule() {
	}

	/**
	 * Creates a product procedure schedule from the provided definition.
	 * 
	 * @param defn
	 *            The definition to read from, cannot be <code>null</code>.
	 */
	public DMProductProcedureSchedule(final PersistentDefinition defn) {
		// The superclass reads the shared schedule settings. Only the ignored component is read
		// here.
		super(defn);
		final ProcedureIgnoredComponent procedureIgnoredComp = (ProcedureIgnoredComponent)defn
				.getComponent(ComponentType.PROCEDURE_IGNORED);
		if (null != procedureIgnoredComp) {
			this.procedureIgnored = procedureIgnoredComp.isIgnored();
		}
	}

	/**
	 * Constructor for promoting.
	 * 
	 * @param procedure
	 *            The procedure to promote.
	 */
	public DMProductProcedureSchedule(final DMProcedure procedure) {
		super(procedure);
		// A promoted procedure always starts not ignored.
		this.procedureIgnored = false;
	}

	/**
	 * Returns whether the procedure is ignored.
	 * 
	 * @return <code>true</code> if the procedure is marked as to be ignored, <code>false</code> otherwise.
	 */
	public boolean isProcedureIgnored() {
		return this.procedureIgnored;
	}

	/**
	 * Sets whether the procedure is ignored.
	 * 
	 * @param procedureIgnored
	 *            <code>true</code> if procedure should be ignored, <code>false</code> otherwise.
	 */
	public void setProcedureIgnored(final boolean procedureIgnored) {
		this.procedureIgnored = procedureIgnored;
	}

	@Override
	public DMProductProcedureSchedule copy() throws DataModelException {
		// Every inherited setting is copied field by field. A setting added to DMProcedureSchedule
		// must also be added here, in isContentSame and in toPersistentDefinition.
		final DMProductProcedureSchedule copy = new DMProductProcedureSchedule();
		copy.setName(this.getName());
		copy.setEnabled(this.getEnabled());
		copy.setBackgroundEditable(this.getBackgroundEditable());
		if (null != this.getBackgroundSchedule()) {
			// Schedules are copied only when present, so a null schedule stays null in the copy.
			copy.setBackgroundSchedule(this.getBackgroundSchedule().copy());
		}
		copy.setLthEnabled(this.getLthEnabled());
		copy.setLthEditable(this.getLthEditable());
		if (null != this.getLthSchedule()) {
			copy.setLthSchedule(this.getLthSchedule().copy());
		}
		copy.setLthRetentionDays(this.getLthRetentionDays());
		
		copy.setLucyEditable(this.isLucyEditable());
		copy.setLucyEnabled(this.isLucyEnabled());
		if (null != this.getLucySchedule()) {
			copy.setLucySchedule(this.getLucySchedule().copy());
		}
		copy.setLucyCollectionName(this.getLucyCollectionName());
		copy.setCollectorWritingXML(this.getCollectorWritingXML());
		copy.setLucyOnlyCollectedIfSSRNotCollected(this.isLucyOnlyCollectedIfSSRNotCollected());
		
		
		copy.procedureIgnored = this.procedureIgnored;
		return copy;
	}

	@Override
	public PersistentDefinition toPersistentDefinition() throws DataModelException {
		final PersistentDefinition defn = new PersistentDefinition(this.getParent().getDefinitionPath(),
				DefinitionType.PROCEDURE, this.getName());
		defn.setDisplayName(this.getName());

		try {
			defn.setComponent(new ProcedureScheduleComponent(this.getEnabled(), this.getBackgroundEditable(), this
					.getBackgroundSchedule()));
			defn.setComponent(new ProcedureLTHComponent(this.getLthEnabled(), this.getLthEditable(), this
					.getLthSchedule(), this.getLthRetentionDays()));
			// Written only when Lucy is enabled, and it carries only the enabled flag and
			// schedule. Lucy editability, collection name, XML writing and the SSR flag are not
			// part of this definition.
			if (isLucyEnabled()) {
				defn.setComponent(new LucyScheduleComponent(this.isLucyEnabled(), this.getLucySchedule()));
			}
			// An absent ignored component reads back as false, so it is written only when true.
			if (this.procedureIgnored) {
				defn.setComponent(new ProcedureIgnoredComponent(this.procedureIgnored));
			} else {
				defn.removeComponent(ComponentType.PROCEDURE_IGNORED);
			}
		} catch (final ADKException adke) {
			throw new DataModelException("Failed to save definition for: " + defn, adke);
		}

		return defn;
	}

	/**
	 * Returns whether this proc schedule DM object has the same contents (values) as the other.
	 * 
	 * @param other
	 *            The other DM object to compare with.
	 * @return <code>true</code> if all values are the same, <code>false</code> otherwise.
	 */
	public boolean isContentSame(final DMProductProcedureSchedule other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (!this.getClass().equals(other.getClass())) {
			return false;
		}

		// Schedules and the Lucy collection name compare equal when both are null, or when both
		// are set and equal. The name must be non-null and is compared case-sensitively. The class
		// must match exactly.
		return this.getName().equals(other.getName()) && this.getEnabled() == other.getEnabled()
				&& this.getBackgroundEditable() == other.getBackgroundEditable()
				&& (null == this.getBackgroundSchedule() && null == other.getBackgroundSchedule() || null != this
						.getBackgroundSchedule()
						&& this.getBackgroundSchedule().equals(other.getBackgroundSchedule()))
				&& this.getLthEnabled() == other.getLthEnabled() && this.getLthEditable() == other.getLthEditable()
				&& (null == this.getLthSchedule() && null == other.getLthSchedule() || null != this.getLthSchedule()
						&& this.getLthSchedule().equals(other.getLthSchedule()))
				&& this.getLthRetentionDays() == other.getLthRetentionDays()
				&& this.isLucyEditable() == other.isLucyEditable()
				&& this.isLucyEnabled() == other.isLucyEnabled() 
				&& (null == this.getLucySchedule() && null == other.getLucySchedule() || null != this.getLucySchedule()
						&& this.getLucySchedule().equals(other.getLucySchedule()))
				&& (null == this.getLucyCollectionName() && null == other.getLucyCollectionName() || null != this
						.getLucyCollectionName()
						&& this.getLucyCollectionName().equals(other.getLucyCollectionName()))
				&& this.getCollectorWritingXML() == other.getCollectorWritingXML()
				&& this.isLucyOnlyCollectedIfSSRNotCollected() == other.isLucyOnlyCollectedIfSSRNotCollected()
				&& this.procedureIgnored == other.procedureIgnored;
	}

}
