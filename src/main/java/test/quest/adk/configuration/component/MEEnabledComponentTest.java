package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.MEEnabledComponent;

import org.junit.Test;

/**
 * Test for the com.raldaro.adk.configuration.component.MEEnabledComponent class
 */
public class MEEnabledComponentTest extends ComponentAbstractCase {

	/**
	 * Test method for {@link com.raldaro.adk.configuration.component.MEEnabledComponent#isEnabled()}.
	 */
	@Test
	public void testIsEnabled() {
		// The boolean passed to getNewInstance becomes the enabled value, so both true and false
		// are checked.
		MEEnabledComponent ec = this.getNewInstance (true);
		assertTrue ("Invalid enabled value", ec.isEnabled ());

		ec = this.getNewInstance (false);
		assertFalse ("Invalid enabled value", ec.isEnabled ());
	}

	/**
	 * Return the expected ComponentType
	 * 
	 * @return the expected ComponentType
	 */
	@Override
	protected ComponentType expectedComponentType() {
		return ComponentType.ME_ENABLED;
	}

	/**
	 * Return a Component that is a different instance of the same type as that provided
	 * 
	 * @param dc
	 * @return a MEEnabledComponent that is not the same as the one provided
	 */
	@Override
	protected Component getDifferentInstance(Component dc) {
		// Enabled is the only value given to the constructor, so negating it yields a component
		// that must compare as different. The argument must be an MEEnabledComponent, or the cast
		// throws ClassCastException.
		return new MEEnabledComponent (!((MEEnabledComponent) dc).isEnabled ());
	}

	/**
	 * Return a equivalent Component to that provided
	 * 
	 * @param dc
	 * @return a MEEnabledComponent that is equivalent to the one supplied
	 */
	@Override
	protected Component getEqualInstance(Component dc) {
		// Copying the enabled flag is enough to build an equal instance.
		return new MEEnabledComponent (((MEEnabledComponent) dc).isEnabled ());
	}

	/**
	 * Return a new MEEnabledComponent
	 * 
	 * @param empty
	 * @return a new MEEnabledComponent
	 */
	@Override
	protected MEEnabledComponent getNewInstance(boolean empty) {
		// The parameter named empty is passed straight through as the enabled flag.
		return new MEEnabledComponent (empty);
	}
}
