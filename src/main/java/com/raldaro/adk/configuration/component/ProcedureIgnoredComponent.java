/*
 * Marks a procedure as ignored or not, passing the flag to IgnoredComponent and reporting the
 * component type PROCEDURE_IGNORED.
 */
package com.raldaro.adk.configuration.component;

public class ProcedureIgnoredComponent extends IgnoredComponent {

	public ProcedureIgnoredComponent() {}
	
	public ProcedureIgnoredComponent(boolean ignored) {
		super(ignored);
	}
	
    @Override
    public ComponentType getComponentType() {
        return ComponentType.PROCEDURE_IGNORED;
    }
	
}
