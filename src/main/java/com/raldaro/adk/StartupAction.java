package com.raldaro.adk;

import com.raldaro.adk.util.Strings;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A container representation of a startup action.
 */
@Root
public class StartupAction {

	@Attribute private String className;

	@Attribute private String actionName;

	private String actionType;

	/** Pre-calculated hash code. */
	private transient int hashCode;

	public StartupAction() {}

	/**
	 * @param pActionType The <code>Action</code> type, ex. <code>CAPABILITY</code>.
	 * @param pClassName The class name of the startup action.
	 * @param actionName The capability name/class name of the capability/plugin.
	 */
	public StartupAction(String pActionType, String pClassName, String actionName) {
		className = pClassName;
		this.actionName = actionName;
		actionType = pActionType;

		// The hash is computed only here, so instances made with the no-argument constructor hash
		// to 0. pActionType must be non-null, while the other two names may be null.
		hashCode = 17;
		hashCode = 37 * hashCode + pActionType.hashCode();
		hashCode = 37 * hashCode + (pClassName != null ? pClassName.hashCode() : 0);
		hashCode = 37 * hashCode + (actionName != null ? actionName.hashCode() : 0);
	}

	/**
	 * Returns the capability name associated with this action.
	 *
	 * @return the capability name associated with this action.
	 */
	public String getActionName() {
		return actionName;
	}

	/**
	 * Returns the class name associated with this action.
	 *
	 * @return the class name associated with this action.
	 */
	public String getClassName() {
		return className;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (!(o instanceof StartupAction)) {
			return false;
		}

		StartupAction other = (StartupAction)o;

		// All three fields must match, as judged by Strings.isSame.
		return Strings.isSame(actionType, other.actionType, true)
				&& Strings.isSame(className, other.className, true)
				&& Strings.isSame(actionName, other.actionName, true);
	}

	@Override
	public int hashCode() {
		// Returns the value fixed at construction. No field is reassigned afterwards.
		return hashCode;
	}

	public String toString() {
		// The action type is left out of this text.
		return StartupAction.class.getSimpleName() + "[" + className + ", " + actionName + "]";
	}
}
