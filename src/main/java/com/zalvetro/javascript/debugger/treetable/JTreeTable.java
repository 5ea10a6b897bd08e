package com.zalvetro.javascript.debugger.treetable;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A JTable whose first column draws a JTree over a TreeTableModel. The table's rows are the tree's
 * visible rows, and each cell is read and written through the model by node and column.
 */
@SuppressWarnings("serial")
public class JTreeTable extends JTable {

	private TreeTableCellRenderer _tree;
	private AbstractTableModel _tableModel;

	public JTreeTable(final TreeTableModel treeTableModel, Font font) {
		_tree = new TreeTableCellRenderer(treeTableModel);
		_tree.setRootVisible(false);
		_tree.setShowsRootHandles(true);
		_tree.addTreeWillExpandListener(new TreeWillExpandListener() {
			@Override
			public void treeWillExpand(TreeExpansionEvent e) throws ExpandVetoException {
				treeTableModel.onExpandTreeNode(e.getPath().getLastPathComponent(), e);
			}

			@Override
			public void treeWillCollapse(TreeExpansionEvent e) {
			}
		});
		_tree.addTreeExpansionListener(new TreeExpansionListener() {
			@Override
			public void treeExpanded(TreeExpansionEvent e) {
				refreshRows();
			}

			@Override
			public void treeCollapsed(TreeExpansionEvent e) {
				refreshRows();
			}
		});

		_tableModel = new AbstractTableModel() {
			@Override
			public int getRowCount() {
				return _tree.getRowCount();
			}

			@Override
			public int getColumnCount() {
				return treeTableModel.getColumnCount();
			}

			@Override
			public String getColumnName(int column) {
				return treeTableModel.getColumnName(column);
			}

			@Override
			public Class<?> getColumnClass(int column) {
				return treeTableModel.getColumnClass(column);
			}

			@Override
			public Object getValueAt(int row, int column) {
				return treeTableModel.getValueAt(nodeForRow(row), column);
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				return treeTableModel.isCellEditable(nodeForRow(row), column);
			}

			@Override
			public void setValueAt(Object value, int row, int column) {
				treeTableModel.setValueAt(value, nodeForRow(row), column);
			}
		};
		setModel(_tableModel);

		// The tree's selection is moved before any listener of the table's selection hears of the
		// change, so every listener already finds the tree on the selected row.
		setSelectionModel(new DefaultListSelectionModel() {
			@Override
			protected void fireValueChanged(int firstIndex, int lastIndex, boolean isAdjusting) {
				int row = getLeadSelectionIndex();
				if (isSelectedIndex(row))
					_tree.setSelectionRow(row);
				else
					_tree.clearSelection();
				super.fireValueChanged(firstIndex, lastIndex, isAdjusting);
			}
		});
		getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		setDefaultRenderer(TreeTableModel.class, _tree);
		final JTextField editField = new JTextField();
		setDefaultEditor(TreeTableModel.class, new DefaultCellEditor(editField) {
			@Override
			public Component getTableCellEditorComponent(JTable table, Object value,
					boolean isSelected, int row, int column) {
				Component editor = super.getTableCellEditorComponent(table, value, isSelected, row, column);
				// Typing replaces the shown name, "{Add Watch}" included.
				editField.selectAll();
				return editor;
			}
		});
		// A double click that starts editing also lands in the field and moves its caret.
		editField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				editField.selectAll();
			}
		});

		// A press left of a node's label, on its handle, expands or collapses that node.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int row = rowAtPoint(e.getPoint());
				int column = columnAtPoint(e.getPoint());
				if (row < 0 || column < 0 || getColumnClass(column) != TreeTableModel.class)
					return;
				Rectangle nodeBounds = _tree.getRowBounds(row);
				if (nodeBounds == null || e.getX() - getCellRect(row, column, false).x >= nodeBounds.x)
					return;
				if (_tree.isExpanded(row))
					_tree.collapseRow(row);
				else
					_tree.expandRow(row);
			}
		});

		setFont(font);
		_tree.setFont(font);
		int rowHeight = getFontMetrics(font).getHeight() + 4;
		setRowHeight(rowHeight);
		_tree.setRowHeight(rowHeight);
	}

	public JTree getTree() {
		return _tree;
	}

	/**
	 * Also rebuilds the tree and the rows from the model, whose lists change without events.
	 */
	@Override
	public void updateUI() {
		super.updateUI();
		// JTable's constructor calls this before the tree exists.
		if (_tree != null) {
			_tree.updateUI();
			refreshRows();
		}
	}

	private Object nodeForRow(int row) {
		return _tree.getPathForRow(row).getLastPathComponent();
	}

	/**
	 * Tells the table that the rows changed, keeping the selected node selected where it is still
	 * shown.
	 */
	private void refreshRows() {
		TreePath selectedPath = _tree.getSelectionPath();
		_tableModel.fireTableDataChanged();
		int row = _tree.getRowForPath(selectedPath);
		if (row >= 0)
			setRowSelectionInterval(row, row);
	}

	/**
	 * The tree drawn in the first column: each cell paints the tree shifted so that the cell's row
	 * shows.
	 */
	private class TreeTableCellRenderer extends JTree implements TableCellRenderer {

		private int _visibleRow;

		public TreeTableCellRenderer(TreeModel model) {
			super(model);
		}

		@Override
		public void setBounds(int x, int y, int w, int h) {
			super.setBounds(x, 0, w, JTreeTable.this.getHeight());
		}

		@Override
		public void paint(Graphics g) {
			g.translate(0, -_visibleRow * getRowHeight());
			super.paint(g);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			_visibleRow = row;
			return this;
		}
	}
}
