/*
 * One node of the watch tree, holding a name, an unwrapped value and children. A node either lists
 * children explicitly in _children with _childNames null, as the root does, or derives them from
 * its value's property ids through Dim. setValue stores the sorted ids and drops built children;
 * getChild builds every child at once on first access.
 */
package com.zalvetro.javascript.debugger.model;

import com.zalvetro.javascript.debugger.util.JSStatic;
import com.zalvetro.javascript.debugger.util.PropNameComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mozilla.javascript.tools.debugger.Dim;

public class WatchVariable {

	public boolean _isRoot = false;
	public boolean _readonly = true;
	public Object _name = null;
	public Object _value = null;
	public boolean _expand = false;
	public Object[] _childNames;
	public List<WatchVariable> _children = null;

	public void setValue(Dim dim, Object value) {
		_value = JSStatic.unwrapObject(value);
		if (_value == null) {
			_childNames = null;
			_children = null;
			return;
		}
		// Ids are sorted so children keep a stable order across refreshes.
		Object[] childNames = dim.getObjectIds(_value);
		Arrays.sort(childNames, PropNameComparator.Comparator);
		_childNames = childNames;
		// Cleared so children built from a previous value are not reused.
		_children = null;
	}

	public WatchVariable getChild(Dim dim, int index) {
		// Explicit-list node such as the root; an index past the end gives null instead of
		// throwing.
		if (_childNames == null) {
			if (_children != null) {
				if (index >= _children.size())
					return null;
				return _children.get(index);
			}
			return null;
		}

		if (index >= _childNames.length)
			return null;

		// children are built lazily on first access
		if (_children == null) {
			_children = new ArrayList<WatchVariable>();
			for (Object childName : _childNames) {
				WatchVariable childVar = new WatchVariable();
				childVar._name = childName;
				Object childValue = dim.getObjectProperty(_value, childName);
				childVar.setValue(dim, childValue);
				_children.add(childVar);
			}
		}

		return _children.get(index);
	}

	public int getChildCount() {
		if (_childNames == null) {
			if (_children != null)
				return _children.size();
			return 0;
		}
		// Reports the id count without building children, so the tree can size a node cheaply.
		return _childNames.length;
	}

	@Override
	public String toString() {
		return _name == null ? "{Add Watch}" : _name.toString();
	}
}
