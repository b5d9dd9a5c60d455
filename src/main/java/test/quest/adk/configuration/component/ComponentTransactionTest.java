/*
 * Checks that a ComponentTransaction yields every affected type when iterated, whether it is built
 * from a single ComponentType or from a collection of set and remove actions. It also checks that
 * the transaction's iterator refuses removal. Each test collects the iterated types into a
 * HashSet, so the assertions ignore order and duplicates.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.ChangeComponentAction;
import com.raldaro.adk.configuration.component.ComponentTransaction;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.MEConnectionPropertiesComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.RemoveComponentAction;
import com.raldaro.adk.configuration.component.SetComponentAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * The assert methods are called unqualified and are not statically imported, so they come from
 * MockBaseClass or its supertypes.
 */
public class ComponentTransactionTest extends MockBaseClass {

	@Test
	public void testComponentTransactionConstructor1() {
		ComponentTransaction componentTransaction = new ComponentTransaction (ComponentType.ME_CONNECTION_PROPERTIES);

		Set<ComponentType> inTrans = new HashSet<ComponentType>();
		for (ComponentType componentType : componentTransaction) {
			inTrans.add (componentType);
		}
		assertTrue ("Constructor failed to store type", inTrans.contains (ComponentType.ME_CONNECTION_PROPERTIES));
	}

	@Test
	public void testComponentTransactionConstructor2() {
		Collection<ChangeComponentAction> changes = new ArrayList<ChangeComponentAction>();
		// The assertions below expect each set action to contribute the type of the component it
		// carries, here ME_CONNECTION_PROPERTIES and PROPERTIES. They expect the remove action to
		// contribute ME_ENABLED from its type alone.
		changes.add (new SetComponentAction (new MEConnectionPropertiesComponent ()));
		changes.add (new SetComponentAction (new PropertiesComponent ()));
		changes.add (new RemoveComponentAction (ComponentType.ME_ENABLED));
		ComponentTransaction componentTransaction = new ComponentTransaction (changes);

		Set<ComponentType> inTrans = new HashSet<ComponentType>();
		for (ComponentType componentType : componentTransaction) {
			inTrans.add (componentType);
		}
		assertTrue ("Constructor failed to store type", inTrans.contains (ComponentType.ME_CONNECTION_PROPERTIES));
		assertTrue ("Constructor failed to store type", inTrans.contains (ComponentType.ME_ENABLED));
		assertTrue ("Constructor failed to store type", inTrans.contains (ComponentType.PROPERTIES));
	}

	@Test (expected = UnsupportedOperationException.class)
	public void testIterator() {
		Collection<ChangeComponentAction> changes = new ArrayList<ChangeComponentAction>();
		changes.add (new SetComponentAction (new MEConnectionPropertiesComponent ()));
		changes.add (new SetComponentAction (new PropertiesComponent ()));
		changes.add (new RemoveComponentAction (ComponentType.ME_ENABLED));
		ComponentTransaction componentTransaction = new ComponentTransaction (changes);

		Iterator<ComponentType> iterator = componentTransaction.iterator ();
		// remove is called before any next, so the test passes only if the iterator throws
		// UnsupportedOperationException; an IllegalStateException, or no exception at all, fails
		// it.
		iterator.remove ();
	}
}
