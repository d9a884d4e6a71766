/*
 * Table model that shows one row per AppForConfig, with module, context and version text plus an
 * action column, and two generic helpers that draw and edit that column as a button. The action
 * cell's value is the row object itself. The renderer turns it into a label through a supplied
 * function. The editor, when its button is clicked, passes it to a supplied action that returns a
 * Future. Rows are replaced as a whole through setAppList.
 */
package com.philips.tasy.agent.client.configscreen;

import com.google.common.base.Preconditions;

import java.awt.Component;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.function.Function;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class ModulesProviderModel extends AbstractTableModel implements TableModel {
    /**
     * These indexes must match positions in columnsLabels and columnsClasses, since getValueAt
     * switches on them.
     */
    private static final int MODULE_COLUMN_ID = 0;
    private static final int CONTEXT_COLUMN_ID = 1;
    private static final int VERSION_COLUMN_ID = 2;
    private static final int ACTION_COLUMN_ID = 3;

    /**
     * "Action" must stay equal to the column name ModulesPanel looks up to attach the button
     * renderer and editor.
     */
    private final String[] columnsLabels = {"Module", "Context", "Version", "Action"};
    private final Class<?>[] columnsClasses = {String.class, String.class, String.class, JButton.class};
    /**
     * Starts as an empty list, so getRowCount returns 0 before the first refresh.
     */
    private List<AppForConfig> appList = Collections.emptyList();

    @Override
    public int getRowCount() {
        return appList.size();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Only the action cell is editable, which is what lets ButtonEditor receive clicks.
        return columnIndex == ACTION_COLUMN_ID;
    }

    @Override
    public int getColumnCount() {
        return columnsLabels.length;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return columnsClasses[columnIndex];
    }

    @Override
    public String getColumnName(int column) {
        return columnsLabels[column];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Out-of-range indexes throw IndexOutOfBoundsException here before reaching the list or
        // switch; with 3 apps, row 3 fails.
        Preconditions.checkElementIndex(columnIndex, columnsLabels.length);
        Preconditions.checkElementIndex(rowIndex, appList.size());

        AppForConfig app = appList.get(rowIndex);
        Object result;
        switch (columnIndex) {
            case MODULE_COLUMN_ID:
                result = app.getModule();
                break;
            case CONTEXT_COLUMN_ID:
                result = app.getContext();
                break;
            case VERSION_COLUMN_ID:
                result = app.getVersion();
                break;
            case ACTION_COLUMN_ID:
                // The whole row object is returned so the renderer and editor can compute the
                // button label and act on it.
                result = app;
                break;
            default:
                result = null;
        }
        return result;
    }

    public List<AppForConfig> getAppList() {
        return appList;
    }

    public void setAppList(List<AppForConfig> appList) {
        // The list is held as given, and fireTableDataChanged makes the table reread every row;
        // ModulesPanel calls this from a worker's done() on the event thread.
        this.appList = appList;
        fireTableDataChanged();
    }

    /**
     * One button instance paints every action cell; its text comes from render applied to the cell
     * value, which is cast unchecked to T.
     */
    public static class ButtonRenderer<T> extends JButton implements TableCellRenderer {
        private final Function<T, String> render;

        public ButtonRenderer(Function<T, String> render) {
            setOpaque(true);
            this.render = render;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            if (isSelected) {
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            } else {
                setForeground(table.getForeground());
                // Unselected cells take the look-and-feel button colour rather than the table
                // background.
                setBackground(UIManager.getColor("Button.background"));
            }
            setText(render.apply((T) value));
            return this;
        }

        @Override
        public final void setOpaque(boolean isOpaque) {
            super.setOpaque(isOpaque);
        }
    }

    /**
     * The JCheckBox given to the superclass only satisfies the DefaultCellEditor constructor; the
     * table shows the button returned by getTableCellEditorComponent.
     */
    public static class ButtonEditor<T> extends DefaultCellEditor {
        private final Function<T, String> render;
        private final Function<T, Future<T>> actionListener;
        private final JButton button;
        private String label;
        private boolean isPushed;
        private Optional<T> value = Optional.empty();

        public ButtonEditor(Function<T, String> render, Function<T, Future<T>> actionListener) {
            super(new JCheckBox());
            this.actionListener = actionListener;
            this.render = render;
            button = new JButton();
            button.setOpaque(true);
            // A click ends editing, which makes JTable call getCellEditorValue, and that is where
            // the action runs.
            button.addActionListener(e -> fireEditingStopped());
        }

        @Override
        public final Component getTableCellEditorComponent(JTable table, Object value,
                boolean isSelected, int row, int column) {
            if (isSelected) {
                button.setForeground(table.getSelectionForeground());
                button.setBackground(table.getSelectionBackground());
            } else {
                button.setForeground(table.getForeground());
                button.setBackground(table.getBackground());
            }
            this.value = Optional.of((T) value);
            label = render.apply((T) value);
            button.setText(label);
            // Marks that editing started here, so the next getCellEditorValue runs the action
            // once.
            isPushed = true;
            return button;
        }

        @Override
        public final Object getCellEditorValue() {
            if (isPushed) {
                // The returned Future is not waited on; ModulesPanel's action starts a SwingWorker
                // and returns at once.
                value.map(actionListener);
            }
            value = Optional.empty();
            isPushed = false;
            // JTable hands this label to setValueAt, which AbstractTableModel leaves empty, so the
            // cell value doesn't change.
            return label;
        }

        @Override
        public final boolean stopCellEditing() {
            // Clearing before the superclass fires editingStopped means editing ended this way
            // reads the label without running the action.
            isPushed = false;
            value = Optional.empty();
            return super.stopCellEditing();
        }

        @Override
        protected final void fireEditingStopped() {
            super.fireEditingStopped();
        }
    }
}
