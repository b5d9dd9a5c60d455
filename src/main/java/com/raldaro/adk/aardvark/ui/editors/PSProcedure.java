/*
 * Builds the property sheet for a procedure object. defineProperties registers one editor per
 * setting, tab by tab, and each editor follows a load/save pair. loadProperty copies values from a
 * DMProcedure into Swing widgets. saveProperty writes the widget values back and returns a
 * boolean; in most editors here that boolean is true only when some value differed. Editors that
 * take a change listener call it when the user edits, so the sheet learns of pending changes.
 * TriggerAlarmsEditor also keeps each rule's list of triggered procedures in step, and
 * ColumnsEditor removes matching query result expressions when a column row is deleted.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMAgent;
import com.raldaro.adk.aardvark.datamodel.DMArgument;
import com.raldaro.adk.aardvark.datamodel.DMColumn;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMProcedure;
import com.raldaro.adk.aardvark.datamodel.DMQuery;
import com.raldaro.adk.aardvark.datamodel.DMResultExpression;
import com.raldaro.adk.aardvark.datamodel.DMRule;
import com.raldaro.adk.aardvark.datamodel.DMTriggerAlarm;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.datamodel.DataModelException;
import com.raldaro.adk.aardvark.datamodel.ValidationException;
import com.raldaro.adk.aardvark.ui.DMObjectRenderer;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.swing.DMListCellRenderer;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.JPropertyEditor;
import com.raldaro.adk.aardvark.ui.swing.PopupItemChooser;
import com.raldaro.adk.aardvark.ui.swing.PopupMenuHandler;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.rule.JRule;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.util.Condition;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.oracle.AggregationType;
import com.raldaro.adk.util.security.Role;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class PSProcedure extends PropertySheet
{
    /**
     * Names of the known procedure properties; the array is passed unchanged to the
     * KnownPropertiesEditor on the Properties tab.
     */
    public static final String[] PROCEDURE_PROPERTIES = { "timeout", "idleTimeout" };

    public PSProcedure(WorkArea area, DataModel model)
    {
        super(area, model);
    }

    @Override
    protected void defineProperties()
    {
        // Call order is layout order: each editor is registered after the most recent startNewTab
        // call, and addSeparator calls split related groups within the General tab.
        startNewTab("General");
        addIdentifierProperty("Procedure name", "Name");
        addTextProperty("Display name", "DisplayName");
        addTextProperty("Context help keyword", "ContextHelpKeyword");
        // The extra Color, RGB 255,255,170 (a pale yellow), is passed only for the read-only flag,
        // so this row is styled apart from the other booleans.
        addBooleanProperty("Read-only", "Protected", new Color(255, 255, 170));
        // The choice list is the enum's string form, so the values offered always match
        // Procedure.DataRetentionMode.
        addChoiceProperty("Data retention", "DataRetentionMode", Procedure.DataRetentionMode.toStringArray());
        addPropertyEditor("Privilege", new ChoiceEditor("Role", Role.values(), false));
        addBooleanProperty("Executable interactively", "ExecutableInteractively");
        // Editors given an empty label, here and below, show their own wording through a checkbox
        // and hyper-rule sentence instead of a separate caption.
        addPropertyEditor("", new RacAggregationEditor());
        addBooleanProperty("Run on auxiliary connection", "UsingAuxiliaryConnection");
        addSeparator();
        addPropertyEditor("", new ReExecuteEditor());
        addBooleanProperty("Skip execution if no query matches", "SkippedIfNoMatchingQuery");
        addPropertyEditor("When disabled run procedure", new DisabledProcedureEditor());
        addSeparator();
        addBooleanProperty("Background schedule is user editable", "BackgroundEditable");
        addPropertyEditor("", new BackgroundScheduleEditor());
        addPropertyEditor("", new PlaybackEditor());
        addBooleanProperty("Save background data to SSR", "AlwaysSaveToSSR");
        addBooleanProperty("Save background data to Spotlight Essentials", "AlwaysSaveToLucy");
        addBooleanProperty("Scheduling ignores subscriptions", "SubscriptionIgnoredByScheduling");
        addBooleanProperty("Upload background data to cloud", "CopyBackgroundToMobileMonitoring");
        addSeparator();
        addBooleanProperty("SSR schedule is user editable", "LthEditable");
        addPropertyEditor("", new LTHEditor());
        addBooleanProperty("Save SSR data to Spotlight Essentials", "SSRDataSavedToLucy");
        addNumericProperty("Field size limit", "LthTextLimit");
        addSeparator();
        addBooleanProperty("Spotlight Essentials schedule is user editable", "LucyEditable");
        addPropertyEditor("", new LucyScheduleEditor());
        addBooleanProperty("Only collect if SSR is not collected", "OnlyCollectedIfSSRNotCollected");
        addBooleanProperty("Collector writes XML", "CollectorWritingXML");
        addTextProperty("Spotlight Essentials collection name", "LucyCollectionName");

        addSeparator();
        addPropertyEditor("", new MobileMonitoringUploadScheduleEditor());

        startNewTab("Properties");
        addPropertyEditor("Properties", new KnownPropertiesEditor(PROCEDURE_PROPERTIES));

        startNewTab("Dependencies");
        // The data model is handed to the editors that must resolve definition paths across
        // packages; DependentRulesEditor resolves through the procedure's parent package instead.
        addPropertyEditor("Data dependencies", new DataDependencyEditor(getDataModel()));
        addPropertyEditor("Dependent rules", new DependentRulesEditor());
        addPropertyEditor("Trigger alarms", new TriggerAlarmsEditor(getDataModel(), getWorkArea()));

        startNewTab("Procedure Columns");
        // Both key editors take their choices from the procedure's result columns as they are when
        // the sheet loads.
        addPropertyEditor("Key Column", new KeyColumnEditor());
        addPropertyEditor("Pretty Key Column", new PrettyKeyColumnEditor());
        addPropertyEditor("Procedure Columns", new ColumnsEditor(getDataModel()));

        startNewTab("Arguments");
        addPropertyEditor("", new ArgumentsEditor());
    }

    @Override
    public void dataModelPropertiesChanged(DataModel model, DMObject dmObject)
    {
        // The base handling runs first. Only procedure objects then get checkForRenaming with the
        // model; every other object kind passes through unchanged.
        super.dataModelPropertiesChanged(model, dmObject);
        if (dmObject instanceof DMProcedure)
        {
            DMProcedure dmProcedure = (DMProcedure) dmObject;
            dmProcedure.checkForRenaming(model);
        }
    }

    @Override
    protected PropertyEditor addGenericProperties()
    {
        // Replaces the base generic properties editor. The cast assumes the cell editor is a
        // JPropertyEditor; encryption styling and the hidden option are both switched off for
        // procedure properties.
        PropertiesEditor extProp = new PropertiesEditor();
        JPropertyEditor tCell = (JPropertyEditor) extProp.getPropertyCellEditor();
        tCell.setEncryptionStyleEnabled(false);
        tCell.setHiddenEnabled(false);

        return addPropertyEditor("Properties", extProp);
    }

    /**
     * Read-only list of the rules that depend on this procedure. saveProperty writes nothing and
     * returns false, and setChangeListener drops the listener, so this editor never marks the
     * sheet as changed.
     */
    private class DependentRulesEditor extends JPanel implements PropertyEditor
    {
        private final DefaultListModel<Object> mdlRules = new DefaultListModel<Object>();
        private final JList<Object> lstRules = new JList<Object>(mdlRules);

        public DependentRulesEditor()
        {
            initUI();
        }

        private void initUI()
        {
            setLayout(new BorderLayout());
            // Width is unbounded so the list stretches across the sheet. Height is held at 100
            // pixels, with a minimum of 50.
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 100));
            setPreferredSize(new Dimension(Integer.MAX_VALUE, 100));
            setMinimumSize(new Dimension(Integer.MAX_VALUE, 50));
            // VERTICAL_WRAP with five visible rows fills columns top to bottom and then starts a
            // new column. For example, 12 rules show as three columns of 5, 5 and 2.
            lstRules.setLayoutOrientation(JList.VERTICAL_WRAP);
            lstRules.setVisibleRowCount(5);
            add(new JScrollPane(lstRules));

            // listRenderer is an instance field initialiser, so it has already run when the
            // constructor body calls initUI and is not null here.
            lstRules.setCellRenderer(listRenderer);
            // The context menu action re-reads the selection and skips a null. The Condition
            // reports whether any rule is selected at the moment the menu is built.
            lstRules.addMouseListener(new PopupMenuHandler(lstRules, "Go to dependent rule", new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent actionEvent)
                {
                    Object object = lstRules.getSelectedValue();
                    if (object != null)
                    {
                        getWorkArea().highlightObject(object);
                    }
                }
            }, new Condition()
            {
                @Override
                public boolean isTrue()
                {
                    return lstRules.getSelectedValue() != null;
                }
            }));
        }

        @Override
        public void loadProperty(DMObject object)
        {
            // Rebuilds the list from scratch on every load. Each dependent rule path is looked up
            // only by its definition name in the procedure's own package. Found rules are inserted
            // in sorted order. A missing rule opens one error dialog per path, and loading goes on
            // with the rest.
            DMProcedure proc = (DMProcedure) object;
            mdlRules.clear();
            for (DefinitionPath rulePath : proc.getDependentRules())
            {
                // A procedure's parent must be a DMPackage here, otherwise this cast throws.
                DMPackage pkg = (DMPackage) proc.getParent();
                DMRule rule = pkg.findRule(rulePath.getDefinitionName());
                if (rule != null)
                {
                    SwingUtils.insertSorted(mdlRules, rule);
                } else
                {
                    Dialogs.showErrorDialog("Unable to find rule: " + rulePath + " in package: " + pkg.getName());
                }
            }
        }

        @Override
        public boolean saveProperty(DMObject object)
        {
            return false;
        }

        @Override
        public void close()
        {
        }

        @Override
        public JComponent getPropertyEditor()
        {
            return this;
        }

        @Override
        public void setChangeListener(PropertyChangeListener listener)
        {
        }

        /**
         * DMObject values are drawn with their icon and short text, and invalid ones are drawn in
         * red. The foreground is reset on every valid value because Swing reuses one renderer
         * component for all cells; without the reset, red would carry over to the next rows.
         * Values that are not DMObjects keep the default rendering.
         */
        private ListCellRenderer<Object> listRenderer = new DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof DMObject)
                {
                    setIcon(((DMObject) value).getIcon());
                    setText(((DMObject) value).getShortText());
                    if (!((DMObject) value).isValid())
                    {
                        setForeground(Color.RED);
                    } else
                    {
                        setForeground(isSelected ? lstRules.getSelectionForeground() : lstRules.getForeground());
                    }
                }
                return this;
            }
        };
    }

    /**
     * Checkbox plus a sentence with a schedule slot (%T%) and an integer slot (%I%). The position
     * constants follow the order of the placeholders in the template: the schedule is slot 0 and
     * the days are slot 1.
     */
    private static class LTHEditor extends HyperRuleEditor
    {
        private static int SCHEDULE_POS = 0;
        private static int DAYS_POS = 1;

        public LTHEditor()
        {
            super("Save data to SSR %T%" + " and retain for %I%" + " days");
        }

        @Override
        public void loadProperty(DMObject object)
        {
            DMProcedure dmProcedure = (DMProcedure) object;
            // The checkbox reflects getLthEnabled, while the schedule and retention days are
            // always loaded, even when collection is off.
            super.setChecked(dmProcedure.getLthEnabled());
            getHyperRule().setValue(SCHEDULE_POS, dmProcedure.getSSRSchedule());
            getHyperRule().setValue(DAYS_POS, dmProcedure.getLthRetentionDays());
        }

        @Override
        public boolean saveProperty(DMObject object)
        {
            DMProcedure proc = (DMProcedure) object;

            ScheduleConfiguration schedule = getHyperRule().getSchedule(SCHEDULE_POS);
            int retentionDays = getHyperRule().getIntValue(DAYS_POS);
            // The change flag is computed before any setter runs, so it compares against the
            // stored values. All three values are then written even when nothing differed; only
            // the return value signals a change. The schedule is compared with equals.
            boolean updated =
                    proc.getLthEnabled() != super.isChecked() || !((Object) proc.getSSRSchedule()).equals(schedule)
                            || proc.getLthRetentionDays() != retentionDays;
            proc.setLthEnabled(super.isChecked());
            proc.setSSRSchedule(schedule);
            proc.setLthRetentionDays(retentionDays);
            return updated;
        }
    }

    /**
     * The checkbox has no stored field of its own. On load it is derived from whether the regular
     * expression is non-empty. On save, an unchecked box stores an empty expression and priority
     * 0. Priority is slot 0 and the expression is slot 1, following the placeholder order in the
     * template.
     */
    private static class ReExecuteEditor extends HyperRuleEditor
    {
        private static int REGEX_POS = 1;
        private static int PRIORITY_POS = 0;

        public ReExecuteEditor()
        {
            super("Re-execute procedure with %Li[low,medium,high]%" + " priority if changed property matches %S%");
        }

        @Override
        public void loadProperty(DMObject object)
        {
            DMProcedure dmProcedure = (DMProcedure) object;
            // A null expression is shown as an empty string because the text slot is given a
            // String.
            getHyperRule().setValue(REGEX_POS, dmProcedure.getReExecutionPropertyRegExp() == null ? "" : dmProcedure.getReExecutionPropertyRegExp());
            getHyperRule().setValue(PRIORITY_POS, dmProcedure.getReExecutionPriority());
            super.setChecked(!Strings.isNullOrEmpty(dmProcedure.getReExecutionPropertyRegExp()));
        }

        @Override
        public boolean saveProperty(DMObject object)
        {
            DMProcedure proc = (DMProcedure) object;
            String reExecutionPropertyRegExp = getHyperRule().getStringValue(REGEX_POS);
            int reExecutionPriority = getHyperRule().getIntValue(PRIORITY_POS);
            // Clearing both values when the box is unchecked keeps the rule that a procedure
            // without an expression has priority 0.
            if (!super.isChecked())
            {
                reExecutionPropertyRegExp = "";
                reExecutionPriority = 0;
            }
            // Values are written only when one differs. Example: box checked, expression
            // "status.*" with priority 2 entered, stored "" and 0; the flag is true and both
            // setters run.
            boolean updated =
                    Strings.isChanged(reExecutionPropertyRegExp, proc.getReExecutionPropertyRegExp()) || reExecutionPriority != proc.getReExecutionPriority();
            if (updated)
            {
                proc.setReExecutionPropertyRegExp(reExecutionPropertyRegExp);
                proc.setReExecutionPriority(reExecutionPriority);
            }
            return updated;
        }
    }

    /**
     * Checkbox plus an integer slot limited to 1 to 999999999 seconds. The model holds
     * milliseconds, so load divides by 1000 and save multiplies by 1000 as a long. Example: stored
     * 300000 ms shows 300, and 300 saves back as 300000. Any part below a second is dropped on
     * load, so a stored 1500 shows as 1.
     */
    private static class PlaybackEditor extends JPanel implements PropertyEditor
    {
        protected PropertyChangeListener changeListener;
        protected JCheckBox isSavedToPlaybackCheckBox = new JCheckBox();
        protected JRule minimumPersistencePeriodRule = new JRule();

        public PlaybackEditor()
        {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            minimumPersistencePeriodRule
                    .setHyperRule("Save data to playback history but not more often than every %I[1-999999999]"
                            + "% seconds (faster executions will not save)");
            add(isSavedToPlaybackCheckBox);
            add(minimumPersistencePeriodRule);

            // Edits in the seconds field and checkbox toggles both notify the sheet. The null
            // check is needed because the listener arrives only later, through setChangeListener.
            minimumPersistencePeriodRule.addChangeListener(new ChangeListener()
            {
                @Override
                public void stateChanged(ChangeEvent ce)
                {
                    if (changeListener != null)
                    {
                        changeListener.propertyChanged(PlaybackEditor.this, false);
                    }
                }
            });

            isSavedToPlaybackCheckBox.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent ae)
                {
                    // The seconds field is editable only while saving to playback is ticked.
                    minimumPersistencePeriodRule.setEditable(isSavedToPlaybackCheckBox.isSelected());
                    if (changeListener != null)
                    {
                        changeListener.propertyChanged(PlaybackEditor.this, false);
                    }
                }
            });
        }

        @Override
        public JComponent getPropertyEditor()
        {
            return this;
        }

        @Override
        public void loadProperty(DMObject object)
        {
            DMProcedure dmProcedure = (DMProcedure) object;
            isSavedToPlaybackCheckBox.setSelected(dmProcedure.isSavedToPlayback());
            // The long literal keeps the division in long arithmetic before the cast to int.
            minimumPersistencePeriodRule.setValue(0, (int) (dmProcedure.getMinimumPersistencePeriod() / 1000l));
            // setSelected does not fire ActionEvents, so the checkbox listener does not run during
            // load. The field's editability has to be set here to match the loaded flag.
            minimumPersistencePeriodRule.setEditable(dmProcedure.isSavedToPlayback());
        }

        @Override
        public boolean saveProperty(DMObject object)
        {
            DMProcedure dmProcedure = (DMProcedure) object;
            // The multiplication uses a long literal because 999999999 times 1000 would overflow
            // an int. The flag is computed before the setters, which then run unconditionally.
            boolean updated =
                    dmProcedure.isSavedToPlayback() != isSavedToPlaybackCheckBox.isSelected()
                            || dmProcedure.getMinimumPersistencePeriod() != minimumPersistencePeriodRule.getIntValue(0) * 1000l;
            dmProcedure.setSavedToPlayback(isSavedToPlaybackCheckBox.isSelected());
            dmProcedure.setMinimumPersistencePeriod(minimumPersistencePeriodRule.getIntValue(0) * 1000l);
            return updated;
        }

        @Override
        public void setChangeListener(PropertyChangeListener listener)
        {
            changeListener = listener;
        }

        @Override
        public void close()
        {
        }
    }

    /**
     * A single schedule slot gated by the checkbox. The flag and the schedule object are compared
     * with != and both are written only when either differs.
     */
    private static class BackgroundScheduleEditor extends HyperRuleEditor
    {
        private static int SCHEDULE_POS = 0;

        public BackgroundScheduleEditor()
        {
            super("Collect in background %T%");
        }

        @Override
        public void loadProperty(DMObject object)
        {
            DMProcedure dmProcedure = (DMProcedure) object;
            super.setChecked(dmProcedure.getBackground());
            getHyperRule().setValue(SCHEDULE_POS, dmProcedure.getBackgroundSchedule());
        }

        @Override
        public boolean saveProperty(DMObject object)
        {
            DMProcedure proc = (DMProcedure) object;

            ScheduleConfiguration schedule = getHyperRule().getSchedule(SCHEDULE_POS);
            boolean updated = proc.getBackground() != super.isChecked() || proc.getBackgroundSchedule() != schedule;
            if (updated)
            {
                proc.setBackground(super.isChecked());
                proc.setBackgroundSchedule(schedule);
            }

            return updated;
        }
    }

    /**
     * Same pattern as BackgroundScheduleEditor, applied to the cloud upload flag and its schedule.
     */
    private static class MobileMonitoringUploadScheduleEditor extends HyperRuleEditor
    {
        private static int SCHEDULE_POS = 0;

        public MobileMonitoringUploadScheduleEditor()
        {
            super("Upload to cloud %T%");
        }

        @Override
        public void loadProperty(DMObject object)
        {
            DMProcedure dmProcedure = (DMProcedure) object;
            super.setChecked(dmProcedure.isMobileMonitoringUploadEnabled());
            getHyperRule().setValue(SCHEDULE_POS, dmProcedure.getMobileMonitoringUploadSchedule());
        }

        @Override
        public boolean saveProperty(DMObject object)
        {
            DMProcedure proc = (DMProcedure) object;

            ScheduleConfiguration schedule = getHyperRule().getSchedule(SCHEDULE_POS);
            boolean updated =
                    proc.isMobileMonitoringUploadEnabled() != super.isChecked() || proc.getMobileMonitoringUploadSchedule() != schedule;
            if (updated)
            {
                proc.setMobileMonitoringUploadEnabled(super.isChecked());
                proc.setMobileMonitoringUploadSchedule(schedule);
            }

            return updated;
        }
    }

    /**
     * Checkbox enabling a list slot whose two choices are the string forms of
     * AggregationType.GROUP_BY and UNION, joined into the template text.
     */
    private static class RacAggregationEditor extends JPanel implements PropertyEditor
    {
        private PropertyChangeListener changeListener;

        private final JCheckBox chkTick = new JCheckBox();
        private final JRule rule = new JRule();

        public RacAggregationEditor()
        {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            rule.setHyperRule("Support RAC aggregation with type %L[" + AggregationType.GROUP_BY + "," + AggregationType.UNION + "]%");
            add(chkTick);
            add(Box.createHorizontalStrut(5));
            add(rule);
            add(Box.createHorizontalGlue());

            rule.addChangeListener(new ChangeListener()
            {
                @Override
                public void stateChanged(ChangeEvent e)
                {
                    if (changeListener != null)
                    {
                        changeListener.propertyChanged(RacAggregationEditor.this, false);
                    }
                }
            });
            chkTick.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    rule.setEditable(chkTick.isSelected());
                    if (changeListener != null)
                    {
                        changeListener.propertyChanged(RacAggregationEditor.this, false);
                    }
                }
            });
        }

        @Override
        public JComponent getPropertyEditor()
        {
            return this;
        }

        @Override
        public void loadProperty(DMObject object)
        {
            DMProcedure procedure = (DMProcedure) object;
            chkTick.setSelected(procedure.isRacAggregation());
            // A null stored type leaves the list slot as it is. The checkbox alone decides whether
            // the slot is editable.
            String type = procedure.getAggregationType();
            if (type != null)
            {
                rule.setValue(0, type);
            }
            rule.setEditable(chkTick.isSelected());
        }

        @Override
        public boolean saveProperty(DMObject object)
        {
            DMProcedure procedure = (DMProcedure) object;
            // Here b means the chosen type equals the stored one. Checked with "UNION" over a
            // stored "GROUP_BY": b is false, the flag and type are set, and the method returns
            // true. Checked with the same type: nothing is written and it returns false.
            // Unchecked: the flag is cleared, the type is set to null, and it returns true. A null
            // choice clears the type and returns true.
            boolean b = false;
            if (chkTick.isSelected())
            {
                String type = rule.getStringValue(0);
                if (type == null)
                {
                    procedure.setAggregationType(null);
                } else
                {
                    b = type.equals(procedure.getAggregationType());
                    if (!b)
                    {
                        procedure.setRacAggregation(true);
                        procedure.setAggregationType(type);
                    }
                }
            } else
            {
                procedure.setRacAggregation(false);
                procedure.setAggregationType(null);
            }
            return !b;
        }

        @Override
        public void setChangeListener(PropertyChangeListener listener)
        {
            changeListener = listener;
        }

        @Override
        public void close()
        {

        }
    }

    /**
     * Same pattern as BackgroundScheduleEditor, applied to the Lucy flag and schedule.
     */
    private static class LucyScheduleEditor extends HyperRuleEditor
    {
        private static int SCHEDULE_POS = 0;

        public LucyScheduleEditor()
        {
            super("Collect for Spotlight Essentials %T%");
        }

        @Override
        public void loadProperty(DMObject object)
        {
            DMProcedure dmProcedure = (DMProcedure) object;
            super.setChecked(dmProcedure.isLucyEnabled());
            getHyperRule().setValue(SCHEDULE_POS, dmProcedure.getLucySchedule());
        }

        @Override
        public boolean saveProperty(DMObject object)
        {
            DMProcedure proc = (DMProcedure) object;

            ScheduleConfiguration schedule = getHyperRule().getSchedule(SCHEDULE_POS);
            boolean updated = proc.isLucyEnabled() != super.isChecked() || proc.getLucySchedule() != schedule;
            if (updated)
            {
                proc.setLucyEnabled(super.isChecked());
                proc.setLucySchedule(schedule);
            }

            return updated;
        }
    }

    /**
     * Table of trigger alarms with columns Rule, Relationship, Severity and Execution Mode. Row
     * arrays follow that column order, which is why loadProperty builds them in this order and
     * saveProperty casts by index.
     */
    private static class TriggerAlarmsEditor extends EditTable
    {
        private DataModel dataModel;
        private WorkArea workArea;
        private TableCellRenderer ruleCellRenderer;
        private TableCellEditor ruleEditor;
        private TableCellEditor relationshipEditor;
        private TableCellEditor severityEditor;
        private TableCellEditor executeModeEditor;

        public TriggerAlarmsEditor(DataModel dataModel, WorkArea workArea)
        {
            super(true, new String[] { "Rule", "Relationship", "Severity", "Execution Mode" }, false);
            this.dataModel = dataModel;
            this.workArea = workArea;
            initUI(true);
            setFirstColumnIsKey(true);
        }

        /**
         * Each column's editor is created on first use and then reused. Rule uses a chooser, and
         * the other three use combos over the full enum values. Any other index throws.
         */
        @Override
        protected TableCellEditor getCellEditor(int column)
        {
            switch (column)
            {
            case 0:
                if (ruleEditor == null)
                {
                    ruleEditor = new RuleChooserCellEditor(dataModel, workArea);
                }
                return ruleEditor;
            case 1:
                if (relationshipEditor == null)
                {
                    relationshipEditor = new ListComboCellEditor<RelationshipType>(RelationshipType.values());
                }
                return relationshipEditor;
            case 2:
                if (severityEditor == null)
                {
                    severityEditor = new ListComboCellEditor<Severity>(Severity.values());
                }
                return severityEditor;
            case 3:
                if (executeModeEditor == null)
                {
                    executeModeEditor = new ListComboCellEditor<ExecuteMode>(ExecuteMode.values());
                }
                return executeModeEditor;
            default:
                throw new IllegalArgumentException("Unknown column: " + column);
            }
        }

        @Override
        protected TableCellRenderer getCellRenderer(int column)
        {
            if (column == 0)
            {
                if (ruleCellRenderer == null)
                {
                    ruleCellRenderer = new DMObjectRenderer.DMTableCellRenderer();
                }
                return ruleCellRenderer;
            }
            return super.getCellRenderer(column);
        }

        @Override
        public void loadProperty(DMObject object)
        {
            clear();
            DMProcedure procedure = (DMProcedure) object;
            // Each alarm's rule path is resolved to a DMRule. If the package or rule is missing,
            // the row holds null in the Rule column, and saveProperty rejects that row.
            for (DMTriggerAlarm triggerAlarm : procedure.getTriggerAlarms())
            {
                DMRule rule = findRule(triggerAlarm.getRulePath());
                Object[] rowData = new Object[] { rule, triggerAlarm.getRelationshipType(), triggerAlarm.getSeverity(), triggerAlarm.getExecuteMode() };
                addRow(rowData);
            }
        }

        @Override
        public boolean saveProperty(DMObject object)
        {
            // The new alarm list is built completely before the procedure is touched. A row
            // without a rule, or a path error, shows a dialog and returns false while the stored
            // alarms are still unchanged.
            Collection<DMTriggerAlarm> newTriggerRules = new ArrayList<DMTriggerAlarm>();
            for (int i = 0; i < getRowCount(); i++)
            {
                Object[] rowData = getRowData(i);
                if (rowData[0] == null)
                {
                    Dialogs.showErrorDialog("Failed to save: " + object + ", no rule set for trigger alarm row " + (i + 1));
                    return false;
                }
                DMTriggerAlarm triggerRule = new DMTriggerAlarm();
                try
                {
                    triggerRule.setRulePath(((DMRule) rowData[0]).getDefinitionPath());
                } catch (DataModelException e)
                {
                    Dialogs.showErrorDialog("Failed to save: " + object, e);
                    return false;
                }
                triggerRule.setRelationshipType((RelationshipType) rowData[1]);
                triggerRule.setSeverity((Severity) rowData[2]);
                triggerRule.setExecuteMode((ExecuteMode) rowData[3]);
                newTriggerRules.add(triggerRule);
            }

            DMProcedure procedure = (DMProcedure) object;
            Collection<DMTriggerAlarm> oldTriggerRules = procedure.getTriggerAlarms();
            // Mutual containsAll acts as an order-free equality test that relies on
            // DMTriggerAlarm.equals. Old {A,B} against new {B,A} counts as unchanged, and so does
            // old {A} against new {A,A}.
            if (newTriggerRules.containsAll(oldTriggerRules) && oldTriggerRules.containsAll(newTriggerRules))
            {
                return false;
            }
            // The reverse links are rebuilt in two passes. First the procedure is removed from
            // every old rule's triggered list. Then the alarms are cleared and each new alarm is
            // added and linked back from its rule, so rules and the procedure agree on which
            // procedures are triggered.
            for (DMTriggerAlarm triggerRule : oldTriggerRules)
            {
                try
                {
                    updateTriggeringRule(procedure.getDefinitionPath(), triggerRule.getRulePath(), false);
                } catch (DataModelException e)
                {
                    Dialogs.showErrorDialog("Failed to save: " + object, e);
                    return false;
                }
            }
            procedure.clearTriggerAlarms();
            for (DMTriggerAlarm triggerRule : newTriggerRules)
            {
                procedure.addTriggerAlarm(triggerRule);
                try
                {
                    updateTriggeringRule(procedure.getDefinitionPath(), triggerRule.getRulePath(), true);
                } catch (DataModelException e)
                {
                    Dialogs.showErrorDialog("Failed to save: " + object, e);
                    return false;
                }
            }
            return true;
        }

        /**
         * Finds the rule's package by the PACKAGE part of the path and then the rule by name. If
         * either lookup fails, nothing is done and no error is raised.
         */
        private void updateTriggeringRule(DefinitionPath procedurePath, DefinitionPath rulePath, boolean add)
        {
            DMAgent dmAgent = dataModel.getAgent();
            DMPackage rulePackage = dmAgent.findPackage(rulePath.getDefinitionNameForType(DefinitionType.PACKAGE));
            if (rulePackage != null)
            {
                DMRule dmRule = rulePackage.findRule(rulePath.getDefinitionName());
                if (dmRule == null)
                {
                    return;
                }
                if (add)
                {
                    dmRule.addProcedureTriggered(procedurePath, dataModel);
                } else
                {
                    dmRule.removeProcedureTriggered(procedurePath, dataModel);
                }
            }
        }

        @Override
        protected int getMinColumnWidth(int col)
        {
            return 50;
        }

        /**
         * Takes the package name from the rule path's parent and returns null when that package
         * does not exist.
         */
        private DMRule findRule(DefinitionPath rulePath)
        {
            DMPackage pkg = dataModel.getAgent().findPackage(rulePath.getParentPath().getDefinitionName());
            return pkg != null ? pkg.findRule(rulePath.getDefinitionName()) : null;
        }

    }

    /**
     * Table cell editor showing the chosen rule's name next to a "..." button. Clicking the label,
     * the panel or the button opens the same chooser.
     */
    private static class RuleChooserCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
    {
        private JPanel panel;
        private final JLabel lblValue = new JLabel();
        private final JButton btnPopup = new JButton("...");
        private DMRule value;
        private DataModel dataModel;
        private WorkArea workArea;

        public RuleChooserCellEditor(DataModel dataModel, WorkArea workArea)
        {
            this.dataModel = dataModel;
            this.workArea = workArea;
            initUI();
        }

        private void initUI()
        {
            panel = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] { lblValue, Box.createHorizontalGlue(), btnPopup });
            panel.setOpaque(false);

            MouseListener ml = new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    doChooser();
                }
            };
            lblValue.addMouseListener(ml);
            panel.addMouseListener(ml);
            btnPopup.addActionListener(this);
            btnPopup.setMargin(new Insets(0, 0, 0, 0));
        }

        @Override
        public Object getCellEditorValue()
        {
            return value;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            if (e.getSource() == btnPopup)
            {
                doChooser();
            }
        }

        protected void doChooser()
        {
            PopupItemChooser chooser = new PopupItemChooser(workArea.getDialogParent(), "Choose Trigger Rule", true);
            // The chooser shows every package of the agent, each with its rules as children, so
            // both packages and rules can be picked.
            for (DMPackage pkg : dataModel.getAgent().getPackages())
            {
                chooser.addItem(pkg);
                for (DMRule rule : pkg.getRules())
                {
                    chooser.addChild(pkg, rule);
                }
            }
            if (value != null)
            {
                chooser.setSelectedValue(value);
            }
            // Only a DMRule replaces the value; if the user accepts with a package selected, the
            // previous rule stays. stopCellEditing then commits whatever getCellEditorValue
            // returns, while cancelling leaves the cell unchanged.
            if (chooser.chooseValue())
            {
                if (chooser.getSelectedValue() instanceof DMRule)
                {
                    value = (DMRule) chooser.getSelectedValue();
                }
                stopCellEditing();
            } else
            {
                cancelCellEditing();
            }
        }

        /**
         * The editor's state is seeded from the cell each time editing starts. A cell value that
         * is not a rule, such as an empty new row, resets the value to null.
         */
        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
        {
            if (value instanceof DMRule)
            {
                this.value = (DMRule) value;
                lblValue.setText(this.value.getName());
            } else
            {
                this.value = null;
            }
            return panel;
        }
    }

    /**
     * String table over DMArgument objects. getProperty and setProperty map columns 1 to 4 to data
     * type, required, SQL check and default value. Column 0, the name, is left to the base class.
     */
    private static class ArgumentsEditor extends StringTableEditor
    {

        private TableCellEditor typeEditor;
        private TableCellEditor requiredEditor;
        private TableCellEditor checkedEditor;
        private TableCellEditor nameEditor;

        public ArgumentsEditor()
        {
            super("Argument", DMArgument.class, new String[] { "Name", "Data type", "Required?", "SQL check?", "Default" }, new String[] { "Name", "DefaultValue",
                    "DefaultValue", "DefaultValue", "DefaultValue" }, false);
            super.initUI(true);
            super.setFirstColumnIsKey(true);
        }

        /**
         * The Default column is editable only when the row's Required? cell does not parse as
         * true. Boolean.parseBoolean ignores case, and every other text counts as false. Rows
         * outside the table fall back to the base rule.
         */
        @Override
        public boolean isEditable(int row, int column)
        {
            switch (column)
            {
            case 4: // only allow defaults for non-required items
                if (row >= 0 && row < getRowCount())
                {
                    Object[] rowData = getRowData(row);
                    return !Boolean.parseBoolean(rowData[2].toString()) && super.isEditable(row, column);
                }
                return super.isEditable(row, column);
            default:
                return super.isEditable(row, column);
            }
        }

        @Override
        protected boolean isStructuralChange(int colID)
        {
            return true; // can force structural change
        }

        @Override
        protected Object getProperty(int idx, Object object)
        {
            switch (idx)
            {
            case 1:
                return ((DMArgument) object).getDataType();
            case 2:
                // Booleans are shown as "true" or "false" strings so that they match the choices
                // of the combo editors in getCellEditor.
                return Boolean.toString(((DMArgument) object).isRequired());
            case 3:
                return Boolean.toString(((DMArgument) object).isCheckedForSQLInjection());
            case 4:
                return ((DMArgument) object).getDefaultValue();
            default:
                return super.getProperty(idx, object);
            }
        }

        @Override
        protected void setProperty(int idx, Object object, Object value)
        {
            DMArgument dmArgument = (DMArgument) object;
            switch (idx)
            {
            case 1:
                dmArgument.setDataType((DataType) value);
                break;
            case 2:
                // Marking an argument as required also clears its default. Case 4 clears it again
                // when the argument is already required, so a default typed on a required row is
                // discarded. Required arguments therefore never keep a default value.
                boolean req = Boolean.parseBoolean((String) value);
                dmArgument.setIsRequired(req);
                if (req)
                {
                    dmArgument.setDefaultValue((String) null);
                }
                break;
            case 3:
                dmArgument.setCheckedForSQLInjection(Boolean.parseBoolean((String) value));
                break;
            case 4:
                dmArgument.setDefaultValue((String) value);
                if (dmArgument.isRequired())
                {
                    dmArgument.setDefaultValue((String) null);
                }
                break;
            default:
                super.setProperty(idx, object, value);
                break;
            }
        }

        @Override
        public Dimension getMaximumSize()
        {
            return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        @Override
        protected int getPreferredTableHeight()
        {
            // Sized to show eight rows.
            return table.getRowHeight() * 8;
        }

        @Override
        protected TableCellEditor getCellEditor(int column)
        {
            switch (column)
            {
            case 0:
                if (nameEditor == null)
                {
                    // Argument names use an identifier document, so the name cell accepts the same
                    // text rules as identifiers elsewhere in the sheet.
                    nameEditor = new EditTable.StringCellEditor(new TextEditor.IdentifierDocument());
                }
                return nameEditor;
            case 1:
                if (typeEditor == null)
                {
                    typeEditor = new ListComboCellEditor<DataType>(DataType.getNonObsoleteDataTypes());
                }
                return typeEditor;
            case 2:
                if (requiredEditor == null)
                {
                    requiredEditor = new ListComboCellEditor<String>(new String[] { Boolean.TRUE.toString(), Boolean.FALSE.toString() });
                }
                return requiredEditor;
            case 3:
                if (checkedEditor == null)
                {
                    checkedEditor = new ListComboCellEditor<String>(new String[] { Boolean.TRUE.toString(), Boolean.FALSE.toString() });
                }
                return checkedEditor;
            default:
                return super.getCellEditor(column);
            }
        }

        /**
         * The type, required and SQL-check columns get fixed widths equal to their maximums in
         * getMaxColumnWidth, so they cannot be widened. Default is capped at 120, and the name
         * keeps its current width.
         */
        @Override
        protected int getColumnWidth(int col)
        {
            switch (col)
            {
            case 1:
                return 87;
            case 2:
                return 57;
            case 3:
                return 67;
            default:
                return table.getColumnModel().getColumn(col).getWidth();
            }
        }

        @Override
        protected int getMinColumnWidth(int col)
        {
            return 30;
        }

        @Override
        protected int getMaxColumnWidth(int col)
        {
            switch (col)
            {
            case 1:
                return 87;
            case 2:
                return 57;
            case 3:
                return 67;
            case 4:
                return 120;
            default:
                return table.getColumnModel().getColumn(col).getMaxWidth();
            }
        }

    }

    /**
     * Table of result columns. The first fixedRows rows describe built-in columns and are
     * read-only and immovable. Each row after them maps to one DMColumn, and the Yes/No flag cells
     * map to its boolean fields.
     */
    @SuppressWarnings("serial")
    private static class ColumnsEditor extends EditTable
    {
        private TableCellEditor tceName;
        private TableCellEditor tceDataType;
        private TableCellEditor tcePersistent;
        private TableCellEditor tceNormalised;
        private TableCellEditor tceLTHPersistent;
        private TableCellEditor tceWideString;
        private TableCellEditor tceSentToLucy;
        private TableCellEditor tcePutInLucyHeader;
        /**
         * Snapshot taken at load time, one signature per result column in table order. A signature
         * is the name, a "|" and the data type, followed by the six Yes/No flags with no
         * separators, for example "cpu|" plus the type text and then "YesNoNoNoNoNo".
         */
        private final List<String> lastValues = new ArrayList<String>();
        /**
         * Set by rowRemoved and reset after each save. deleteRow counts from the first user row,
         * and rowDeleted holds the removed column's name.
         */
        private int deleteRow = -1;
        private String rowDeleted = null;
        private DataModel dataModel;
        /**
         * Four built-in rows, plus one more when the procedure has arguments; loadProperty
         * recomputes it on every load.
         */
        private int fixedRows = 4; // number of leading built-in rows (_exit etc.)

        public ColumnsEditor(DataModel dm)
        {
            super(new String[] { "Name", "Data Type", "Playback", "Normalise", "SSR", "Wide SSR string", "Spotlight Essentials", "Put in SE header" });
            dataModel = dm;
            setFirstColumnIsKey(true);
        }

        @Override
        public Dimension getMaximumSize()
        {
            return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        @Override
        protected int getPreferredTableHeight()
        {
            return table.getRowHeight() * 10;
        }

        @Override
        protected int getMaxColumnWidth(int col)
        {
            switch (col)
            {
            case 1:
                return 180;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return 100;
            default:
                return super.getMaxColumnWidth(col);
            }
        }

        @Override
        protected int getColumnWidth(int col)
        {
            switch (col)
            {
            case 0:
                return super.getColumnWidth(col);
            default:
                return getMaxColumnWidth(col);
            }
        }

        /**
         * Rows above fixedRows are never editable, whatever the base class allows.
         */
        @Override
        public boolean isEditable(int row, int col)
        {
            if (row >= fixedRows)
            {
                if (super.isEditable(row, col))
                {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void rowRemoved(int selRow)
        {
            // The index is made relative to the user rows. Example: with fixedRows 5, deleting
            // table row 7 records 2. The name is read from the row data before it is removed.
            deleteRow = selRow - fixedRows;
            Object[] row = getRowData(selRow);
            rowDeleted = (String) row[0];
        }

        @Override
        protected TableCellEditor getCellEditor(int column)
        {
            switch (column)
            {
            case 0:
                if (tceName == null)
                {
                    tceName = new EditTable.StringCellEditor(new TextEditor.IdentifierDocument());
                }
                return tceName;
            case 1:
                if (tceDataType == null)
                {
                    tceDataType = new ListComboCellEditor<DataType>(DataType.getNonObsoleteDataTypes());
                }
                return tceDataType;
            case 2:
                if (tcePersistent == null)
                {
                    String[] values = new String[] { "Yes", "No" };
                    tcePersistent = new ListComboCellEditor<String>(values);
                }
                return tcePersistent;
            case 3:
                if (tceNormalised == null)
                {
                    String[] values = new String[] { "Yes", "No" };
                    tceNormalised = new ListComboCellEditor<String>(values);
                }
                return tceNormalised;
            case 4:
                if (tceLTHPersistent == null)
                {
                    String[] values = new String[] { "Yes", "No" };
                    tceLTHPersistent = new ListComboCellEditor<String>(values);
                }
                return tceLTHPersistent;
            case 5:
                if (tceWideString == null)
                {
                    String[] values = new String[] { "Yes", "No" };
                    tceWideString = new ListComboCellEditor<String>(values);
                }
                return tceWideString;
            case 6:
                if (tceSentToLucy == null)
                {
                    String[] values = new String[] { "Yes", "No" };
                    tceSentToLucy = new ListComboCellEditor<String>(values);
                }
                return tceSentToLucy;
            case 7:
                if (tcePutInLucyHeader == null)
                {
                    String[] values = new String[] { "Yes", "No" };
                    tcePutInLucyHeader = new ListComboCellEditor<String>(values);
                }
                return tcePutInLucyHeader;
            default:
                return super.getCellEditor(column);
            }
        }

        @Override
        protected boolean isStructuralChange(int colID)
        {
            return true; // can force structural change
        }

        /**
         * Prevents user rows from being moved into the built-in block.
         */
        @Override
        protected int getMinimumMoveableRow()
        {
            return fixedRows;
        }

        @Override
        public void loadProperty(DMObject object)
        {
            DMProcedure proc = (DMProcedure) object;
            clear();
            lastValues.clear();
            // Built-in rows are shown for reference only. saveProperty starts at fixedRows, so
            // they are never written to the procedure.
            addRow("_exit", DataType.LONG, "Yes", "No", "No", "No", "No");
            addRow("_errorcode", DataType.STRING, "Yes", "No", "No", "No", "No");
            addRow("_errortext", DataType.I18N_STRING, "Yes", "No", "No", "No", "No");
            addRow("_executetime", DataType.LONG, "Yes", "No", "No", "No", "No");
            fixedRows = 4;
            if (!proc.getArguments().isEmpty())
            {
                addRow("_arguments", DataType.PROPERTIES, "Yes", "No", "No", "No", "No");
                fixedRows++;
            }
            for (DMColumn col : proc.getResultColumns())
            {
                // Flags are shown as Yes/No strings, the same values offered by the combo editors
                // and tested with "Yes".equals when saving.
                addRow(col.getText(), col.getDataType(), toYesNo(col.getPersistent()), toYesNo(col.isNormalised()), toYesNo(col.getLTHPersistent()), toYesNo(col
                        .isWideStringInSSR()), toYesNo(col.isSentToProjectLucy()), toYesNo(col.isPutInLucyHeader()));
                lastValues.add(col.getText() + "|" + col.getDataType() + toYesNo(col.getPersistent()) + toYesNo(col.isNormalised()) + toYesNo(col.getLTHPersistent())
                        + toYesNo(col.isWideStringInSSR()) + toYesNo(col.isSentToProjectLucy()) + toYesNo(col.isPutInLucyHeader()));
                // A ValidationException may be only a warning. The row just added, at index
                // getRowCount() - 1, is highlighted only when the column really is invalid.
                try
                {
                    col.validate();
                } catch (ValidationException ve)
                {
                    if (!col.isValid()) // if it is not a warning
                    {
                        super.setRowHighlight(getRowCount() - 1, true);
                    }
                }
            }
        }

        private String toYesNo(boolean value)
        {
            return value ? "Yes" : "No";
        }

        @Override
        public boolean saveProperty(DMObject object)
        {
            // Commits any cell still being edited, so getRowData below sees the typed value.
            super.finish(); // stop the editing of the cell!
            DMProcedure proc = (DMProcedure) object;
            boolean save = false;
            // The result columns are always cleared and rebuilt from the rows, whatever the change
            // flag ends up being. A null cell leaves that DMColumn field at its default.
            proc.clearResultColumns();
            // A working copy of the snapshot is used up front to back, one entry per row, so each
            // row is compared with the column loaded at the same position.
            ArrayList<String> tLastValues = new ArrayList<String>(lastValues);
            for (int i = fixedRows; i < getRowCount(); i++)
            {
                Object[] cell = getRowData(i);
                DMColumn col = new DMColumn();
                col.setParent(proc);
                if (cell[0] != null)
                {
                    col.setText((String) cell[0]);
                }
                if (cell[1] != null)
                {
                    col.setDataType((DataType) cell[1]);
                }
                if (cell[2] != null)
                {
                    col.setPersistent("Yes".equals(cell[2]));
                }
                if (cell[3] != null)
                {
                    col.setNormalised("Yes".equals(cell[3]));
                }
                if (cell[4] != null)
                {
                    col.setLTHPersistent("Yes".equals(cell[4]));
                }
                if (cell[5] != null)
                {
                    col.setWideStringInSSR("Yes".equals(cell[5]));
                }
                if (cell[6] != null)
                {
                    col.setSentToProjectLucy("Yes".equals(cell[6]));
                }
                if (cell[7] != null)
                {
                    col.setPutInLucyHeader("Yes".equals(cell[7]));
                }
                proc.addResultColumn(col);

                // Example: columns a and b were loaded. Rows a and c make the c row differ from
                // b's signature, so save is true. A single row a leaves b unused, which sets save
                // at the check below. A third row has no signature to compare with, so it also
                // counts as a change.
                String lastValue = tLastValues.size() == 0 ? null : tLastValues.get(0);
                boolean nullFound = cell[0] == null || cell[1] == null || cell[2] == null || cell[3] == null || cell[4] == null || cell[5] == null || cell[6] == null
                        || cell[7] == null;
                // The row signature is built the same way as the snapshot, with the data type's
                // string form. A null in any cell always counts as a change.
                if (nullFound || lastValue == null || !lastValue.equals(cell[0] + "|" + cell[1] + cell[2] + cell[3] + cell[4] + cell[5] + cell[6] + cell[7]))
                {
                    save = true;
                }
                if (tLastValues.size() > 0)
                {
                    tLastValues.remove(0);
                }
            }

            if (tLastValues.size() > 0) // if there are still last values to process then rows have been deleted
            {
                save = true;
            }
            // After a deletion, every query drops the result expression named after the deleted
            // column, if it has one. A structure change is fired for every query, whether or not
            // an expression was removed.
            if (deleteRow > -1)
            {
                for (DMQuery query : proc.getQueries())
                {
                    DMResultExpression re = query.findResultExpression(rowDeleted);
                    if (re != null)
                    {
                        query.removeResultExpression(re);
                    }
                    dataModel.fireDataModelStructureChange(query);
                }
            }
            deleteRow = -1;
            rowDeleted = null;
            return save;
        }

    }

    /**
     * Choice editor for a named column field. On each load it rebuilds its list as an empty-string
     * entry followed by the procedure's result column names in case-insensitive order; for example
     * b, A, c gives "", A, b, c. The new model is set before the base load selects the stored
     * value.
     */
    private static class ColumnEditor extends ChoiceEditor
    {
        public ColumnEditor(String fieldName)
        {
            super(fieldName, new String[] {}, true);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void loadProperty(DMObject object)
        {
            DMProcedure proc = (DMProcedure) object;
            DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<Object>();
            model.addElement("");
            ArrayList<String> sortedNames = new ArrayList<String>();
            for (DMColumn col : proc.getResultColumns())
            {
                sortedNames.add(col.getText());
            }
            Collections.sort(sortedNames, String.CASE_INSENSITIVE_ORDER);
            for (String name : sortedNames)
            {
                model.addElement(name);
            }
            setModel(model);
            super.loadProperty(object);
        }

    };

    private static class KeyColumnEditor extends ColumnEditor
    {
        public KeyColumnEditor()
        {
            super("KeyColumnName");
        }
    };

    private static class PrettyKeyColumnEditor extends ColumnEditor
    {
        public PrettyKeyColumnEditor()
        {
            super("PrettyKeyColumnName");
        }
    };

    /**
     * Choice of another procedure in the same package to run when this one is disabled.
     * DMListCellRenderer draws the procedures and the leading null entry.
     */
    private static class DisabledProcedureEditor extends ChoiceEditor
    {
        public DisabledProcedureEditor()
        {
            setRenderer(new DMListCellRenderer());
        }

        @Override
        @SuppressWarnings("unchecked")
        public void loadProperty(DMObject object)
        {
            DMProcedure procedure = (DMProcedure) object;
            DMPackage pkg = (DMPackage) procedure.getParent();
            DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<Object>();
            // The null entry lets the user choose no procedure. The package's procedures, this one
            // included, follow in sorted order.
            model.addElement(null);
            for (DMProcedure dmProcedure : pkg.getProcedures())
            {
                SwingUtils.insertSorted(model, dmProcedure);
            }
            // The editor's own action listener is detached while the model is replaced, so the
            // swap is not handled as a user choice. It is attached again before the stored
            // procedure is selected.
            removeActionListener(this);
            setModel(model);
            addActionListener(this);
            setSelectedItem(pkg.findProcedure(procedure.getProcedureToRunWhenDisabled()));
        }

        @Override
        public boolean saveProperty(DMObject object)
        {
            DMProcedure procedure = (DMProcedure) object;
            try
            {
                DefinitionPath newValue = getSelectedItem() == null ? null : ((DMProcedure) getSelectedItem()).getDefinitionPath();
                DefinitionPath oldValue = procedure.getProcedureToRunWhenDisabled();
                // No change if both values are null or both name the same path. Otherwise the new
                // value is stored, including null. For example, a stored path with an empty
                // selection clears the setting and returns true.
                if (((oldValue == null) && (newValue == null)) || ((newValue != null) && (newValue.equals(oldValue))))
                {
                    return false;
                }
                procedure.setProcedureToRunWhenDisabled(newValue);
                return true;
            } catch (DataModelException e)
            {
                Dialogs.showErrorDialog("Failed to save procedure to run when procedure is disabled: " + procedure, e);
                return false;
            }
        }
    }
}
