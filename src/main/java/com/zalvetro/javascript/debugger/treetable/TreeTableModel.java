/*
 * Extends the Swing tree model with table columns: each tree node supplies per-column values,
 * editability and updates, and expansion of a node passes through a hook that may veto it.
 */
package com.zalvetro.javascript.debugger.treetable;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;

public interface TreeTableModel extends TreeModel {

    public int getColumnCount();

    public String getColumnName(int column);

    public Class<?> getColumnClass(int column);

    public Object getValueAt(Object node, int column);

    public boolean isCellEditable(Object node, int column);

    public void setValueAt(Object value, Object node, int column);
    
    /**
     * Receives the value of the node being expanded; throwing ExpandVetoException stops the
     * expansion.
     */
    public void onExpandTreeNode(Object currNodeValue,TreeExpansionEvent treeExpansionEvent) throws ExpandVetoException;

}
