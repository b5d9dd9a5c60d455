/*
 * Checks how PropertiesComponent stores, replaces, compares and exports named properties,
 * including ones marked for in-memory encryption. The class extends ComponentAbstractCase and
 * fills in its factory hooks at the end: getNewInstance, getEqualInstance, getDifferentInstance
 * and expectedComponentType. The inherited cases use those hooks to build matching and
 * non-matching components. The test methods here build their components directly or through
 * getNewInstance and call the public and test-accessor methods in a set order. Each later
 * assertion depends on the state left by the earlier calls.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.EncryptStyle;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.security.Encryptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Tests for the PropertiesComponent class
 */
public class PropertiesComponentTest extends ComponentAbstractCase {
  /**
   * Test PropertiesComponent properties
   */
  @Test
  public final void testProperties() {
    // Starts from an empty component, so the size assertions below count only what this test adds.
    final PropertiesComponent pc = (PropertiesComponent) getNewInstance(true);
    assertTrue("Initial properties set wasn't empty", pc.getProperties().isEmpty());
    assertTrue("Initial property names set wasn't empty", pc.getPropertyNames().isEmpty());
    Property prop = new Property("name1", "value1");
    // Adds the property through the test accessor. A later getProperty call must then return this
    // same instance, which is checked with assertSame and not only with equals.
    pc.getTestAccessor().setProperty(prop);
    assertFalse("Properties set was empty", pc.getProperties().isEmpty());
    assertFalse("Property names set was empty", pc.getPropertyNames().isEmpty());
    assertEquals("Invalid properties size", 1, pc.getProperties().size());
    assertEquals("Invalid property names size", 1, pc.getPropertyNames().size());
    Property prop2 = pc.getProperty(prop.getName());
    assertEquals("Invalid property", prop, prop2);
    assertSame("Invalid property", prop, prop2);
    prop2 = pc.getProperties().iterator().next();
    assertNotNull("Null property", prop2);
    assertEquals("Invalid property", prop, prop2);
    assertSame("Invalid property", prop, prop2);
    String propName = pc.getPropertyNames().iterator().next();
    assertNotNull("Null property name", propName);
    assertEquals("Invalid property name", prop.getName(), propName);
    // Same name as the first property but a different value. Adding it must replace the entry
    // rather than add a second one, so both sizes stay at 1.
    Property prop3 = new Property("name1", "value2");
    pc.getTestAccessor().setProperty(prop3);
    assertFalse("Properties set was empty", pc.getProperties().isEmpty());
    assertFalse("Property names set was empty", pc.getPropertyNames().isEmpty());
    assertEquals("Invalid properties size", 1, pc.getProperties().size());
    assertEquals("Invalid property names size", 1, pc.getPropertyNames().size());
    prop2 = pc.getProperty(prop3.getName());
    // The replaced entry must no longer equal the original property. This shows that Property
    // equality takes the value into account and not just the name.
    assertFalse("Invalid property", prop.equals(prop2));
    assertNotSame("Invalid property", prop, prop2);
    prop2 = pc.getProperties().iterator().next();
    assertNotNull("Null property", prop2);
    assertFalse("Invalid property", prop.equals(prop2));
    assertNotSame("Invalid property", prop, prop2);
    // After the replacement the single name is still "name1", because only the value changed.
    propName = pc.getPropertyNames().iterator().next();
    assertNotNull("Null property name", propName);
    assertEquals("Invalid property name", prop.getName(), propName);
    // A property with a new name grows both the property set and the name set from 1 to 2.
    prop = new Property("name2", "value2");
    pc.getTestAccessor().setProperty(prop);
    assertFalse("Properties set was empty", pc.getProperties().isEmpty());
    assertFalse("Property names set was empty", pc.getPropertyNames().isEmpty());
    assertEquals("Invalid properties size", 2, pc.getProperties().size());
    assertEquals("Invalid property names size", 2, pc.getPropertyNames().size());
    prop = new Property("encName", DataType.STRING, "displayName", "description", EncryptStyle.MEMORY, false, "");
  }

  /**
   * @throws ADKException should not throw this
   */
  @Test
  public void testEncryptedProperties() throws ADKException {
    // propEnc1 gets the plain text, propEnc2 gets the output of Encryptor for the same text. Both
    // use EncryptStyle.MEMORY.
    Property propEnc1 = new Property("encName", DataType.STRING, "disp", "desc", EncryptStyle.MEMORY, false, "value");
    Property propEnc2 =
        new Property("encName", DataType.STRING, "disp", "desc", EncryptStyle.MEMORY, false, Encryptor.getInstance()
          .encrypt("value"));
    Property notEnc1 = new Property("notencName", DataType.STRING, "disp", "desc", EncryptStyle.NONE, false, "value");
    // For a MEMORY property, getValue returns the plain text and getEncryptedValue returns what
    // Encryptor produces for it.
    assertEquals("values should be the same", propEnc1.getValue(), "value");
    assertEquals("values should be the same", propEnc1.getEncryptedValue(), Encryptor.getInstance()
      .encrypt("value"));
    assertNotSame("values should not be the same", propEnc1.getValue(), propEnc1.getEncryptedValue());
    // For an EncryptStyle.NONE property, both getters return the same plain "value".
    assertEquals("values should be the same", notEnc1.getValue(), "value");
    assertEquals("values should be the same", notEnc1.getEncryptedValue(), "value");
    assertEquals("values should be the same", notEnc1.getValue(), notEnc1.getEncryptedValue());
    // A property built from plain text and one built from its encrypted form must be equal, so
    // equality does not depend on which form was passed in.
    assertEquals("properties should be the same", propEnc1, propEnc2);
  }

  @Test
  public void testContainsAllProperties() {
    // Reference component with two entries: the=cat and sat=mat.
    PropertiesComponent firstPropertiesComponent =
                                                 new PropertiesComponent(new Property("the", "cat"), new Property("sat",
                                                                                                                  "mat"));
    assertEquals("firstPropertiesComponent should contain 2 Property", 2, firstPropertiesComponent.size());

    PropertiesComponent otherPropertiesComponent =
                                                 new PropertiesComponent(new Property("the", "cat"), new Property("sat",
                                                                                                                  "mat"));
    // containsAllProperties passes when the argument holds the same name/value pairs, whether that
    // is all of them or a subset, as with the single-entry component that follows.
    assertTrue("PropertiesComponent.containsAllProperties() failed",
               firstPropertiesComponent.containsAllProperties(otherPropertiesComponent));

    PropertiesComponent otherPropertiesComponent1 = new PropertiesComponent(new Property("the", "cat"));
    assertTrue("PropertiesComponent.containsAllProperties() failed",
               firstPropertiesComponent.containsAllProperties(otherPropertiesComponent1));

    PropertiesComponent otherPropertiesComponent2 =
                                                  new PropertiesComponent(new Property("the", "dog"), new Property(
                                                                                                                   "sat",
                                                                                                                   "mat"));
    // Fails when the argument has a matching name with a different value (the=dog), even though
    // sat=mat matches.
    assertFalse("PropertiesComponent.containsAllProperties() failed",
                firstPropertiesComponent.containsAllProperties(otherPropertiesComponent2));
    PropertiesComponent otherPropertiesComponent3 = new PropertiesComponent(new Property("the", "dog"));
    assertFalse("PropertiesComponent.containsAllProperties() failed",
                firstPropertiesComponent.containsAllProperties(otherPropertiesComponent3));

    PropertiesComponent otherPropertiesComponent4 =
                                                  new PropertiesComponent(new Property("where", "dog"), new Property(
                                                                                                                     "sat",
                                                                                                                     "mat"));
    // Fails when the argument has a name the reference lacks ("where"), even though the other
    // entry matches.
    assertFalse("PropertiesComponent.containsAllProperties() failed",
                firstPropertiesComponent.containsAllProperties(otherPropertiesComponent4));

  }

  @Test
  public void testFindNamesOfDifferentProperties() {
    PropertiesComponent firstPropertiesComponent =
                                                 new PropertiesComponent(new Property("the", "cat"), new Property("sat",
                                                                                                                  "mat"));
    // Reference {the=cat, sat=mat} against {the=sam, sate=mat}. "the" differs in value, "sate"
    // exists only in the argument, and "sat" exists only in the reference. The expected list is
    // compared with equals, so the order the, sate, sat is part of the check.
    assertEquals("findNamesOfDifferentProperties() failed",
                 firstPropertiesComponent.findNamesOfDifferingProperties(new PropertiesComponent(new Property("the",
                                                                                                              "sam"),
                                                                                                 new Property("sate",
                                                                                                              "mat"))),
                 CollectionUtils.createList("the", "sate", "sat"));
    // Identical pairs produce an empty list.
    assertEquals("findNamesOfDifferentProperties() failed",
                 firstPropertiesComponent.findNamesOfDifferingProperties(new PropertiesComponent(new Property("the",
                                                                                                              "cat"),
                                                                                                 new Property("sat",
                                                                                                              "mat"))),
                 Collections.emptyList());
    // Against {the=cat}, only "sat" is reported, because it is missing from the argument.
    assertEquals("findNamesOfDifferentProperties() failed",
                 firstPropertiesComponent.findNamesOfDifferingProperties(new PropertiesComponent(new Property("the",
                                                                                                              "cat"))),
                 CollectionUtils.createList("sat"));
  }

  /**
   * @throws ADKException should not throw this
   */
  @Test
  public void testAsMapWithoutEncryptedProperties() throws ADKException {
    // Two MEMORY properties, one built from plain text and one from encrypted text, plus two NONE
    // properties. The map must keep only the two NONE entries, keyed by property name.
    Property propEnc1 = new Property("encName", DataType.STRING, "disp", "desc", EncryptStyle.MEMORY, false, "value");
    Property propEnc2 =
        new Property("encName2", DataType.STRING, "disp", "desc", EncryptStyle.MEMORY, false, Encryptor.getInstance()
          .encrypt("value"));
    Property notEnc1 = new Property("notencName", DataType.STRING, "disp", "desc", EncryptStyle.NONE, false, "value");
    Property notEnc2 = new Property("notencName2", DataType.STRING, "disp", "desc", EncryptStyle.NONE, false, "value");

    PropertiesComponent propertiesComponent = new PropertiesComponent(propEnc1, propEnc2, notEnc1, notEnc2);
    Map<String, String> mapWithoutEncryptedProperties = propertiesComponent.asMapWithoutEncryptedProperties();
    assertNotNull("Null map", mapWithoutEncryptedProperties);
    assertEquals("Wrong map size", 2, mapWithoutEncryptedProperties.size());
    assertTrue("Unencrypted property missing from map", mapWithoutEncryptedProperties.containsKey(notEnc1.getName()));
    assertTrue("Unencrypted property missing from map", mapWithoutEncryptedProperties.containsKey(notEnc2.getName()));
  }

  /*
   * (non-Javadoc)
   * @see test.quest.adk.configuration.component.ComponentAbstractCase#expectedComponentType()
   */
  @Override
  protected ComponentType expectedComponentType() {
    // Tells the inherited cases which component type every instance built here must report.
    return ComponentType.PROPERTIES;
  }

  /*
   * (non-Javadoc)
   * @see test.quest.adk.configuration.component.ComponentAbstractCase#getDifferentInstance(com.raldaro.adk.configuration.component.Component)
   */
  @Override
  protected Component getDifferentInstance(Component dc) {
    // Copies the properties into a new list so the passed-in component is never changed. The
    // result always differs in size by one: an empty component gains name1=value1, and a non-empty
    // one loses its first entry.
    List<Property> props = new ArrayList<Property>(((PropertiesComponent) dc).getProperties());
    if (props.isEmpty()) {
      props.add(new Property("name1", "value1"));
    } else {
      props.remove(0);
    }
    return new PropertiesComponent(props);
  }

  /*
   * (non-Javadoc)
   * @see test.quest.adk.configuration.component.ComponentAbstractCase#getEqualInstance(com.raldaro.adk.configuration.component.Component)
   */
  @Override
  protected Component getEqualInstance(Component dc) {
    // Builds a separate component from a copy of the same properties, so the inherited cases can
    // compare two distinct objects with equal content.
    List<Property> props = new ArrayList<Property>(((PropertiesComponent) dc).getProperties());
    return new PropertiesComponent(props);
  }

  /*
   * (non-Javadoc)
   * @see test.quest.adk.configuration.component.ComponentAbstractCase#getNewInstance(boolean)
   */
  @Override
  protected Component getNewInstance(boolean empty) {
    // With empty=false the component holds two entries, name1=value1 and name2=value2. With
    // empty=true it holds none, which testProperties relies on.
    List<Property> props = new ArrayList<Property>();
    if (!empty) {
      props.add(new Property("name1", "value1"));
      props.add(new Property("name2", "value2"));
    }
    return new PropertiesComponent(props);
  }
}
