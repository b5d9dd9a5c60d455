/*
 * Runs the shared ComponentAbstractCase checks against a private PropertiesComponent subclass that
 * passes only its properties to the superclass, so its behaviour, including the PROPERTIES
 * component type, comes from PropertiesComponent.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;

public class SubDefinitionComponentTest extends ComponentAbstractCase {

    private static class SubDefinitionComponent extends PropertiesComponent {
        public SubDefinitionComponent(String tF1, int tF2, Property ... properties) {
            super(properties);
        }
    }

    @Override
    protected Component getDifferentInstance(Component dc) {
        // Differs from the new instance only in the property value, val2 instead of val1.
        return new SubDefinitionComponent("test1", 0, new Property("name1", "val2"));
    }

    @Override
    protected Component getEqualInstance(Component dc) {
        // Equal because it is built exactly as getNewInstance builds it.
        return getNewInstance(false);
    }

    @Override
    protected Component getNewInstance(boolean empty) {
        return new SubDefinitionComponent("test1", 0, new Property("name1", "val1"));
    }

    @Override
    protected ComponentType expectedComponentType() {
        return ComponentType.PROPERTIES;
    }

}
