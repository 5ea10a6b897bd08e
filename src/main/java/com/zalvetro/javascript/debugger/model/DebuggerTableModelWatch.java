/*
 * Backs a three-column watch tree table (name, value text, value type) whose top level is the
 * child list of a hidden root WatchVariable, starting with one unnamed "{Add Watch}" entry. Deeper
 * levels come from WatchVariable, which expands values lazily through the frame's Dim. Typing a
 * name in the first column evaluates it in the current stack frame and inserts a watch before the
 * last entry, and clearing a name removes that watch. Every list change runs later on the event
 * thread and redraws through _treeTable.updateUI(), so createTreeTable or setTreeTable must have
 * been called first.
 */
package com.zalvetro.javascript.debugger.model;

import com.zalvetro.javascript.debugger.treetable.JTreeTable;
import com.zalvetro.javascript.debugger.treetable.TreeTableModel;
import com.zalvetro.javascript.debugger.ui.DebuggerMainFrame;
import com.zalvetro.javascript.debugger.util.JSStatic;
import com.zalvetro.javascript.debugger.util.PropNameComparator;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.IdFunctionObject;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeJavaPackage;

public class DebuggerTableModelWatch implements TreeTableModel {

	/**
	 * Parallel to _cTypes and indexed by column number; column 0 carries the TreeTableModel type
	 * used for the tree column.
	 */
	private static final String[] _cTitles = { "Name", "Value", "Type" };
	private static final Class<?>[] _cTypes = { TreeTableModel.class,
			String.class, String.class };

	private boolean _isReadonly;
	private WatchVariable _rootVariable;
	private JTreeTable _treeTable;
	private DebuggerMainFrame _frame;

	public DebuggerTableModelWatch(DebuggerMainFrame frame, boolean isReadonly) {
		_frame = frame;
		_isReadonly = isReadonly;
		// The root has a null name and is skipped when paths are turned into names; its list
		// starts with only the placeholder, marked not read-only.
		_rootVariable = new WatchVariable();
		_rootVariable._children = new ArrayList<WatchVariable>();
		WatchVariable addWatch = new WatchVariable();
		addWatch._readonly = false;
		_rootVariable._children.add(addWatch);
	}

	public JTreeTable createTreeTable(Font font) {
		_treeTable = new JTreeTable(this, font);

		_treeTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {

					@Override
					public void valueChanged(ListSelectionEvent e) {
						// A selection change can leave no selected path, so there is nothing to
						// show.
						TreePath treePath = _treeTable
								.getTree().getSelectionPath();
						if (treePath == null) {
							return;
						}
						WatchVariable watchVar = (WatchVariable) treePath
								.getLastPathComponent();
						// The placeholder has a null name and has no value to show.
						if (watchVar._name == null)
							return;
						StringBuilder sb = new StringBuilder();
						// Starts at 1 to skip the root; for example root, then obj, then items,
						// then 0 gives "obj.items.0".
						for (int i = 1; i < treePath.getPathCount(); i++) {
							if (sb.length() > 0) {
								sb.append(".");
							}
							WatchVariable nameVar = (WatchVariable) treePath
									.getPathComponent(i);
							sb.append(nameVar._name);
						}
						_frame.setWatchValueToPane(sb.toString(),
								watchVar._value);
					}

				});

		return _treeTable;
	}

	public void setTreeTable(JTreeTable treeTable) {
		_treeTable = treeTable;
	}

	@Override
	public Object getRoot() {
		return _rootVariable;
	}

	@Override
	public Object getChild(Object node, int index) {
		// The child is taken from the node's own list or built from its value, and the first
		// access may build all siblings at once.
		return ((WatchVariable) node).getChild(_frame.getDim(), index);
	}

	@Override
	public int getChildCount(Object node) {
		return ((WatchVariable) node).getChildCount();
	}

	@Override
	public boolean isLeaf(Object node) {
		return getChildCount(node) == 0;
	}

	/**
	 * Left empty because name edits go through setValueAt instead.
	 */
	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		// Compares by identity and returns -1 when the child is not found under this parent.
		for (int i = 0; i < getChildCount(parent); i++) {
			if (getChild(parent, i) == child)
				return i;
		}
		return -1;
	}

	/**
	 * Listeners are not kept, so structure changes are shown by calling updateUI rather than by
	 * firing model events.
	 */
	@Override
	public void addTreeModelListener(TreeModelListener l) {
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
	}

	/*
	 * TreeTableModel
	 */

	@Override
	public int getColumnCount() {
		return _cTitles.length;
	}

	@Override
	public String getColumnName(int column) {
		return _cTitles[column];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return _cTypes[column];
	}

	@Override
	public Object getValueAt(Object node, int column) {
		WatchVariable watchVar = (WatchVariable) node;
		switch (column) {
		case 0:
			// Returns the node itself so the tree cell shows its toString, which is the name or
			// "{Add Watch}".
			return watchVar;
		case 1:
			return JSStatic.evalToString(watchVar._value);
		case 2:
			// For a Double value this column shows "Double".
			return watchVar._value == null ? "null" : watchVar._value
					.getClass().getSimpleName();
		default:
			return "";
		}
	}

	@Override
	public boolean isCellEditable(Object node, int column) {
		// Only the name column is editable, and its edits reach setValueAt.
		if (column == 0)
			return true;
		return false;
	}

	@Override
	public void setValueAt(Object newValue, final Object node, final int column) {
		final WatchVariable watchVar = (WatchVariable) node;
		// Trimmed before the empty check below.
		final String name = newValue.toString().trim();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (JSStatic.isNullOrEmpty(name)) {
					// Clearing the placeholder does nothing, and a read-only model never deletes
					// entries.
					if (watchVar._name == null)
						return;
					if (_isReadonly)
						return;
					// Only top-level entries are in this list, so clearing a nested node leaves
					// the list unchanged.
					_rootVariable._children.remove(watchVar);
					_treeTable.updateUI();
				} else {
					WatchVariable newWatchVar = new WatchVariable();
					newWatchVar._readonly = _isReadonly;
					newWatchVar._name = name;
					// Each enterContext is paired with Context.exit in finally, so the context is
					// released on this thread even if evaluation throws.
					Context cx = _frame.getContextFactory().enterContext();
					try {
						Object value = JSStatic
								.do_eval(cx, name, _frame.getCurStackFrame());
						newWatchVar.setValue(_frame.getDim(), value);
					} finally {
						Context.exit();
					}
					// insert before the trailing "{Add Watch}" entry
					_rootVariable._children.add(_rootVariable._children.size()
							- 1, newWatchVar);
					_treeTable.updateUI();
				}
			}
		});
	}

	/**
	 * Never vetoes, because children are produced on demand by getChild.
	 */
	@Override
	public void onExpandTreeNode(Object node, TreeExpansionEvent e)
			throws ExpandVetoException {

	}

	/*
	 * Custom
	 */

	public void updateWatchVariableList(final Object scope) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Replaces the whole top-level list, placeholder included, with the scope's
				// properties.
				_rootVariable._children.clear();
				Object[] idList = _frame.getDim().getObjectIds(scope);
				Arrays.sort(idList, PropNameComparator.Comparator);
				for (Object name : idList) {
					Object value = _frame.getDim().getObjectProperty(scope,
							name);
					// Built-in function objects, Java packages and the JSON object are left out of
					// the list.
					if ((value instanceof IdFunctionObject)
							|| (value instanceof NativeJavaPackage)
							|| (value instanceof FunctionObject)
							|| (value instanceof NativeJSON))
						continue;
					WatchVariable newWatchVar = new WatchVariable();
					newWatchVar._name = name.toString();
					newWatchVar.setValue(_frame.getDim(), value);
					_rootVariable._children.add(newWatchVar);
				}
				_treeTable.updateUI();
			}
		});
	}

	public void updateWatchVariableList() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				Context cx = _frame.getContextFactory().enterContext();
				try {
					// Re-evaluates each named top-level entry in the current stack frame; setValue
					// drops old children so expanded nodes are rebuilt from the new values.
					for (WatchVariable watchVar : _rootVariable._children) {
						if (watchVar._name == null)
							continue;
						Object value = JSStatic.do_eval(cx,
								(String) watchVar._name,
								_frame.getCurStackFrame());
						watchVar.setValue(_frame.getDim(), value);
					}
				} finally {
					Context.exit();
				}
				_treeTable.updateUI();
			}
		});
	}
}
