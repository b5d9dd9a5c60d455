/*
 * Builds the property sheet for a collector, with tabs for general settings, the collector's own
 * properties and its error actions, all added through the PropertySheet helper methods. The
 * properties tab gets its name suggestions by creating an instance of the configured runtime class
 * and, if that instance is a PropertySource, asking it for its property names. The error-action
 * tab is a table of error code and flow. The flow column is edited as an ActionFlowControl display
 * name and turned back into the enum when it is written.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMCollector;
import com.raldaro.adk.aardvark.datamodel.DMErrorAction;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.swing.JPropertyEditor;
import com.raldaro.adk.configuration.component.ActionFlowControl;
import com.raldaro.adk.runtime.collector.PropertySource;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.awt.Dimension;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;

public class PSCollector extends PropertySheet {
    public PSCollector(WorkArea view, DataModel dataModel) {
        super(view, dataModel);
    }

    @Override
    protected void defineProperties() {
        this.startNewTab("General");
        addIdentifierProperty("Collector name", "Name");
        addTextProperty("Display name", "DisplayName");
        addSeparator();
        // The editor is bound to "RuntimeClassName", the same value that CollectorPropertiesEditor
        // reads back through getRuntimeClassName to find property names.
        addPropertyEditor("Java class", new CollectorClassEditor("RuntimeClassName"));
        addTextProperty("Native library", "RuntimeLibrary");
        addBooleanProperty("Thread safe", "ThreadSafe");

        this.startNewTab("Properties");
        addPropertyEditor("Properties", new CollectorPropertiesEditor());

        this.startNewTab("Error Actions");
        // The table's flow combo shows these display names, and ErrorActionEditor.setProperty maps
        // each chosen name back to an ActionFlowControl.
        addPropertyEditor("Error actions", new ErrorActionEditor("ErrorAction", CollectionUtils.<ActionFlowControl>getDisplayNames(ActionFlowControl.class)));
    }

    private static class CollectorPropertiesEditor extends KnownPropertiesEditor {
        @Override
        public void loadProperty(DMObject object) {
            // Reset to an empty, editable name list first, so names from a previously loaded
            // collector do not remain when the class is unset, cannot be created or supplies no
            // names.
            super.loadProperty(object);
            propertyNameEditor.setValues(new String[]{});
            propertyNameEditor.setEditable(true);

            String clazz = ((DMCollector) object).getRuntimeClassName();
            if (clazz != null) {
                Object o = null;
                try {
                    // This needs an accessible no-argument constructor. Any failure, including a
                    // class that cannot be found, is swallowed and leaves o null, so no
                    // suggestions are loaded.
                    o = Class.forName(clazz).newInstance();
                } catch (Exception ex) {
                }
                if (o != null && o instanceof PropertySource) {
                    try {
                        // Exceptions thrown by the plugin are ignored, which leaves the empty list
                        // from the reset above.
                        String[] pluginProperties = ((PropertySource) o).getCollectorProperties(true);

                        if (pluginProperties != null) {
                            propertyNameEditor.setValues(pluginProperties);
                            propertyNameEditor.setEditable(true);
                        }
                    } catch (Exception ignore) {
                    }
                }
            }


        }

        @Override
        protected TableCellEditor getPropertyCellEditor() {
            // Created on the first request and cached, so every later call returns the same editor
            // instance.
            if (propertyCellEditor == null)
                propertyCellEditor = new JPropertyEditor();
            return propertyCellEditor;
        }
    }

    /**
     * Edits the "ErrorAction" list of DMErrorAction rows. Column 0 is bound to "Code". Column 1 is
     * declared as "FlowControlAsString", but the getProperty and setProperty overrides route it
     * through getFlowControl and setFlowControl using display names.
     */
    private static class ErrorActionEditor extends StringTableEditor {
        private TableCellEditor flowEditor;
        private String[] flowNames;

        public ErrorActionEditor(String listPropertyName, String[] flowNames) {
            super(listPropertyName,
                  DMErrorAction.class,
                  new String[]{"Error code", "Flow"},
                  new String[]{"Code", "FlowControlAsString"}, false);
            this.flowNames = flowNames;
            initUI(true);
            // Marks the error-code column as the row key.
            setFirstColumnIsKey(true);
        }

        @Override
        protected boolean isStructuralChange(int colID) {
            // Edits in every column, including the flow, are reported as structural.
            return true;
        }

        @Override
        protected void initUI(boolean firstTime) {
            super.initUI(firstTime);

            setMinimumSize(new Dimension(0, 100));
            setPreferredSize(new Dimension(getPreferredSize().width, 200));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));


            // After any model change, every row shorter than 18 pixels is raised to 18, and this
            // includes rows added after setup.
            table.getModel().addTableModelListener(new TableModelListener() {
                public void tableChanged(TableModelEvent e) {
                    for (int i = 0; i < table.getRowCount(); i++) {
                        if (table.getRowHeight(i) < 18)
                            table.setRowHeight(i, 18);
                    }
                }
            });
        }

        @Override
        protected int getColumnWidth(int col) {
            // Column 1 starts at 125 pixels and column 2 uses the base width. Every other index,
            // including 0, starts at 70.
            switch (col) {
                case 1:
                    return 125;
                case 2:
                    return super.getColumnWidth(col);
                default:
                    return 70;
            }
        }

        @Override
        protected int getMaxColumnWidth(int col) {
            // Column 0 is capped at 60 pixels, column 1 is unbounded and all others are capped at
            // 70.
            switch (col) {
                case 0:
                    return 60;
                case 1:
                    return Integer.MAX_VALUE;
                default:
                    return 70;
            }
        }

        @Override
        protected TableCellEditor getCellEditor(int column) {
            switch (column) {
                case 1:
                    // Column 1 uses a combo of flowNames, built on first use and then reused.
                    if (flowEditor == null)
                        flowEditor = new ListComboCellEditor<String>(flowNames);
                    return flowEditor;
                default:
                    return super.getCellEditor(column);
            }
        }

        @Override
        protected Object getProperty(int idx, Object object) {
            switch (idx) {
                case 1:
                    ActionFlowControl flow = ((DMErrorAction) object).getFlowControl();
                    // A row with no flow control shows an empty cell, because null is returned
                    // instead of a display name.
                    return flow != null ? flow.getDisplayName() : null;
                default:
                    return super.getProperty(idx, object);
            }
        }

        @Override
        protected void setProperty(int idx, Object object, Object value) {
            switch (idx) {
                case 1:
                    ((DMErrorAction) object).setFlowControl(CollectionUtils.fromDisplayName(ActionFlowControl.class, (String) value));
                    break;
                default:
                    super.setProperty(idx, object, value);
                    break;
            }
        }
    }


    private static class CollectorClassEditor extends ChoiceEditor {
        public CollectorClassEditor(String methodName) {
            super(methodName, findCollectorClasses(), false);
        }


        private static String[] findCollectorClasses() {
            // The Java class choice is limited to these fixed class names.
            return new String[]{"com.raldaro.adk.runtime.collector.agent.AgentCollector",
                                "com.raldaro.adk.runtime.collector.oop.OutOfProcessCollector",
                                "com.raldaro.adk.runtime.collector.script.ScriptCollector",
                                "com.raldaro.adk.runtime.collector.sqlserver.SQLServerCollector",
                                "com.raldaro.adk.runtime.collector.oracle.OracleCollector",
                                "com.raldaro.adk.runtime.collector.oracle.OracleCommandCollector",
                                "com.raldaro.adk.runtime.collector.GeneralJavaCollector"};
        }
    }
}
