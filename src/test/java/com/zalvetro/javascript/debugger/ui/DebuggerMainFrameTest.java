/*
 * Drives a real debugger window the way a user would: each test writes a script to a temporary
 * file, opens a DebuggerMainFrame, runs the script and waits for its first pause. Every UI action
 * runs on the Swing event thread through invokeAndWait, and a pause is detected by polling
 * getCurStackFrame until a new frame object appears. The helpers find components by type and by
 * their order in the component tree, so the Variables table is the first JTreeTable and the
 * Watches table the second. tearDown clears breakpoints and sends Go so the script thread can
 * finish before the window is disposed.
 */
package com.zalvetro.javascript.debugger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvetro.javascript.debugger.model.DebuggerTableModelWatch;
import com.zalvetro.javascript.debugger.model.WatchVariable;
import com.zalvetro.javascript.debugger.textarea.DebuggerFoldingAwareIconRowHeader;
import com.zalvetro.javascript.debugger.textarea.DebuggerSyntaxTextArea;
import com.zalvetro.javascript.debugger.treetable.JTreeTable;
import com.zalvetro.javascript.debugger.ui.DebuggerMainFrame.DebuggerStackFrame;
import com.zalvetro.javascript.debugger.util.JSStatic;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.tools.debugger.Dim;

/**
 * Runs scripts in a real debugger window, the way main starts one, and drives it as a user would.
 */
public class DebuggerMainFrameTest {

	private static final String SCRIPT = "var obj = { x: 1, list: [5, 6] };\n" // 1
			+ "var b = 2;\n" // 2
			+ "\n" // 3
			+ "function twice(n) {\n" // 4
			+ "    var local = n * 2;\n" // 5
			+ "    return local;\n" // 6
			+ "}\n" // 7
			+ "var r = twice(b);\n" // 8
			+ "print('r=' + r);\n"; // 9

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	private DebuggerMainFrame _frame;
	private Thread _thread;

	/**
	 * Clearing breakpoints before Go lets the script run to its end, and the join is bounded at 10
	 * s, so a test that fails while paused still closes its window.
	 */
	@After
	public void tearDown() throws Exception {
		_frame.getDim().clearAllBreakpoints();
		_frame.getDim().setReturnValue(Dim.GO);
		_thread.join(10000);
		_frame.dispose();
	}

	@Test
	public void startPausesAtFirstLineWithSourceStackAndVariables() throws Exception {
		start(SCRIPT);
		assertEquals(1, _frame.getCurStackFrame().getStackFrame().getLineNumber());
		assertEquals(SCRIPT, find(_frame, DebuggerSyntaxTextArea.class, 0).getText());
		assertEquals(0, find(_frame, DebuggerSyntaxTextArea.class, 0).getCaretLineNumber());
		// At top level there is one stack entry.
		assertEquals(1, find(_frame, JList.class, 0).getModel().getSize());
		assertTrue(childNames(variables()).contains("obj"));
	}

	@Test
	public void unreadableFileAndThrowingScriptEndInMessageBox() throws Exception {
		// The read fails before any script runs, so the message comes from the read helper; the
		// join lets that thread finish before a second run reuses _frame and _thread.
		_frame = new DebuggerMainFrame();
		_thread = _frame.runScript(new File(_folder.getRoot(), "missing.js").getPath());
		assertTrue(closeMessageBox().startsWith("read file"));
		_thread.join(10000);

		start("var a = 1;\nthrow new Error('boom');\n");
		// Go runs past the first pause to the throw.
		pressButton("Go");
		assertTrue(closeMessageBox().startsWith("Error: boom"));
	}

	@Test
	public void gutterTogglesBreakpointsOnBreakableLinesAndGoStopsThere() throws Exception {
		start(SCRIPT);
		Dim.SourceInfo sourceInfo = _frame.getCurStackFrame().getStackFrame().sourceInfo();
		assertTrue(toggleBookmark(7));
		assertTrue(sourceInfo.breakpoint(8));
		assertEquals(1, find(_frame, DebuggerFoldingAwareIconRowHeader.class, 0).getBookmarks().length);
		// A second toggle removes both the bookmark and the breakpoint.
		assertFalse(toggleBookmark(7));
		assertFalse(sourceInfo.breakpoint(8));
		// line 3 is blank
		assertFalse(toggleBookmark(2));
		assertEquals(0, find(_frame, DebuggerFoldingAwareIconRowHeader.class, 0).getBookmarks().length);

		assertTrue(toggleBookmark(7));
		assertEquals(8, press("Go").getStackFrame().getLineNumber());
	}

	@Test
	public void toolbarStepsBreaksAndGoesToTheEnd() throws Exception {
		// print in the script writes to System.out, so it is captured with autoflush and restored
		// in finally.
		PrintStream savedOut = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			start(SCRIPT);
			// Checks that the first five buttons found carry an icon.
			for (int i = 0; i < 5; i++)
				assertNotNull(find(_frame, AbstractButton.class, i).getIcon());
			assertEquals(2, press("Step Over").getStackFrame().getLineNumber());
			// Break returns at once, since it causes no pause by itself; the next Go then stops at
			// the following line run, 8, because the function body is skipped until it is called.
			press("Break");
			assertEquals(8, press("Go").getStackFrame().getLineNumber());
			DebuggerStackFrame inner = press("Step Into");
			assertEquals("twice", inner.getStackFrame().getFunctionName());
			assertEquals(5, press("Step Over").getStackFrame().getLineNumber());
			assertEquals(9, press("Step Out").getStackFrame().getLineNumber());
			assertEquals(1, find(_frame, JList.class, 0).getModel().getSize());
			// pressButton, not press, because no pause follows; the join waits for the script to
			// end.
			pressButton("Go");
			_thread.join(10000);
		} finally {
			System.setOut(savedOut);
		}
		// twice(2) returns 4, so print writes "r=4".
		assertTrue(out.toString().contains("r=4"));
	}

	@Test
	public void selectingAStackFrameMakesItCurrent() throws Exception {
		start(SCRIPT);
		_frame.getCurStackFrame().getStackFrame().sourceInfo().breakpoint(5, true);
		DebuggerStackFrame inner = press("Go");
		// Evaluated in the paused twice frame, typeof n is "number".
		addWatch("typeof n");
		final JList<?> stackList = find(_frame, JList.class, 0);
		// Two entries, twice and top level, with the innermost first.
		assertEquals(2, stackList.getModel().getSize());
		assertEquals(inner, stackList.getModel().getElementAt(0));
		assertEquals("number", child(watches(), watches().getRoot(), 0)._value);

		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				stackList.setSelectedIndex(1);
			}
		});
		flush();
		assertEquals(stackList.getModel().getElementAt(1), _frame.getCurStackFrame());
		assertEquals(7, find(_frame, DebuggerSyntaxTextArea.class, 0).getCaretLineNumber());
		assertEquals("undefined", child(watches(), watches().getRoot(), 0)._value);
	}

	@Test
	public void variablesAreSortedWithoutBuiltInsAndExpand() throws Exception {
		start(SCRIPT);
		press("Step Over");
		List<String> names = childNames(variables());
		assertTrue(names.contains("obj") && names.contains("b"));
		// Names from the shell's global scope are not listed.
		for (String builtIn : new String[] { "print", "Object", "JSON", "java" })
			assertFalse(builtIn, names.contains(builtIn));
		// Names are listed in string order, so b comes before obj.
		assertTrue(names.indexOf("b") < names.indexOf("obj"));

		WatchVariable obj = childNamed(variables(), variables().getRoot(), "obj");
		assertTrue(childNames(variables(), obj).containsAll(java.util.Arrays.asList("x", "list")));
		// Column 1 holds the value's summary text and column 2 its class name.
		assertTrue(variables().getValueAt(obj, 1).toString().startsWith("{"));
		assertEquals("NativeObject", variables().getValueAt(obj, 2));

		// The first JTreeTable is the Variables table, which is added before the Watches table.
		final JTreeTable table = find(_frame, JTreeTable.class, 0);
		final int rowCount = table.getRowCount();
		// Expanding the obj row through the tree makes the table add obj's child rows.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				table.getTree().expandRow(rowOf(table, "obj"));
			}
		});
		assertTrue(table.getRowCount() > rowCount);
	}

	@Test
	public void watchesAreAddedEvaluatedAndRemoved() throws Exception {
		start(SCRIPT);
		DebuggerTableModelWatch watches = watches();
		// The empty expression adds nothing, so the three children are the two watches plus the
		// {Add Watch} row that addWatch types into.
		addWatch("b");
		addWatch("nosuch.y");
		addWatch("");
		Object root = watches.getRoot();
		assertEquals(3, watches.getChildCount(root));
		assertEquals("b", child(watches, root, 0)._name);
		assertEquals(Undefined.instance, child(watches, root, 0)._value);
		// A failing expression keeps its exception as the value.
		assertTrue(child(watches, root, 1)._value instanceof Exception);

		press("Step Over");
		press("Step Over");
		assertEquals(2, ((Number) child(watches, root, 0)._value).intValue());

		// Setting a watch's name to empty removes it, and the next watch moves up.
		watches.setValueAt("", watches.getChild(root, 0), 0);
		flush();
		assertEquals(2, watches.getChildCount(root));
		assertEquals("nosuch.y", child(watches, root, 0)._name);
	}

	@Test
	public void selectedRowShowsPathClassAndValueInValuePane() throws Exception {
		start(SCRIPT);
		press("Step Over");
		final JTreeTable table = find(_frame, JTreeTable.class, 0);
		// Expanding obj and selecting its x row makes the value pane show the path, the value's
		// class name and evalToString of the value, one per line.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				table.getTree().expandRow(rowOf(table, "obj"));
				int row = rowOf(table, "x");
				table.setRowSelectionInterval(row, row);
			}
		});
		flush();
		Object x = childNamed(variables(), childNamed(variables(), variables().getRoot(), "obj"), "x")._value;
		assertEquals("obj.x\n" + x.getClass().getName() + "\n" + JSStatic.evalToString(x),
				find(_frame, DebuggerWatchValuePane.class, 0).getText());
	}

	/*
	 * Helpers
	 */

	private void start(String script) throws Exception {
		File file = _folder.newFile();
		JSStatic.saveTextFile(file, script);
		_frame = new DebuggerMainFrame();
		_frame.setVisible(true);
		_thread = _frame.runScript(file.getPath());
		// Before the first pause getCurStackFrame is null, so any frame counts as new.
		awaitPause(null);
	}

	/**
	 * Waits until the window shows a new pause, then until its variables and watches are filled.
	 */
	private DebuggerStackFrame awaitPause(DebuggerStackFrame before) throws Exception {
		// Polls up to 200 times, 50 ms apart, about 10 s; frames are compared by identity because
		// each pause builds new DebuggerStackFrame objects.
		for (int i = 0; i < 200; i++) {
			flush();
			if (_frame.getCurStackFrame() != before) {
				// A second flush lets work queued by the selection, such as filling the variables
				// and watches, finish first.
				flush();
				return _frame.getCurStackFrame();
			}
			Thread.sleep(50);
		}
		fail("the script did not pause");
		return null;
	}

	private DebuggerStackFrame press(String toolTip) throws Exception {
		DebuggerStackFrame before = _frame.getCurStackFrame();
		pressButton(toolTip);
		// Break while paused causes no new pause, so there is nothing to wait for.
		if (toolTip.equals("Break"))
			return before;
		DebuggerStackFrame after = awaitPause(before);
		assertNotSame(before, after);
		return after;
	}

	private void pressButton(final String toolTip) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				// Scans buttons by index until the tooltip matches; a missing tooltip ends in an
				// IndexOutOfBoundsException from find.
				for (int i = 0;; i++) {
					AbstractButton button = find(_frame, AbstractButton.class, i);
					if (toolTip.equals(button.getToolTipText())) {
						button.doClick();
						return;
					}
				}
			}
		});
	}

	private boolean toggleBookmark(final int line) throws Exception {
		// A FutureTask carries the return value of toggleBookmark back from the event thread.
		FutureTask<Boolean> task = new FutureTask<Boolean>(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return find(_frame, DebuggerFoldingAwareIconRowHeader.class, 0).toggleBookmark(line);
			}
		});
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/**
	 * Types the expression on the {Add Watch} row, the last one.
	 */
	private void addWatch(String expression) throws Exception {
		DebuggerTableModelWatch watches = watches();
		Object root = watches.getRoot();
		// The last child of the root is the {Add Watch} row, so writing a name there adds a watch.
		watches.setValueAt(expression, watches.getChild(root, watches.getChildCount(root) - 1), 0);
		flush();
	}

	private DebuggerTableModelWatch variables() {
		return (DebuggerTableModelWatch) find(_frame, JTreeTable.class, 0).getTree().getModel();
	}

	private DebuggerTableModelWatch watches() {
		return (DebuggerTableModelWatch) find(_frame, JTreeTable.class, 1).getTree().getModel();
	}

	private static List<String> childNames(DebuggerTableModelWatch model) {
		return childNames(model, model.getRoot());
	}

	private static List<String> childNames(DebuggerTableModelWatch model, Object node) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < model.getChildCount(node); i++)
			names.add(model.getChild(node, i).toString());
		return names;
	}

	private static WatchVariable childNamed(DebuggerTableModelWatch model, Object node, String name) {
		return child(model, node, childNames(model, node).indexOf(name));
	}

	private static WatchVariable child(DebuggerTableModelWatch model, Object node, int index) {
		return (WatchVariable) model.getChild(node, index);
	}

	private static int rowOf(JTreeTable table, String name) {
		for (int row = 0; row < table.getRowCount(); row++) {
			if (table.getTree().getPathForRow(row).getLastPathComponent().toString().equals(name))
				return row;
		}
		return -1;
	}

	/**
	 * Three empty round trips through invokeAndWait also run events queued by earlier events, such
	 * as chains of invokeLater.
	 */
	private static void flush() throws Exception {
		for (int i = 0; i < 3; i++) {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}

	/**
	 * Closes the message box the script's thread shows and returns its message.
	 */
	private static String closeMessageBox() throws Exception {
		// Polls about 10 s for any visible dialog and returns the message of its JOptionPane.
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isVisible()) {
					String message = String.valueOf(find(window, JOptionPane.class, 0).getMessage());
					window.dispose();
					return message;
				}
			}
			Thread.sleep(50);
		}
		fail("no message box");
		return null;
	}

	/**
	 * The index-th component of the type in the tree below root, depth first.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T find(Container root, Class<T> type, int index) {
		List<Component> found = new ArrayList<Component>();
		collect(root, type, found);
		// Every match is collected before indexing, so too high an index throws
		// IndexOutOfBoundsException.
		return (T) found.get(index);
	}

	private static void collect(Container root, Class<?> type, List<Component> found) {
		for (Component child : root.getComponents()) {
			// Matches are also searched inside, so a match's own children are found after it.
			if (type.isInstance(child))
				found.add(child);
			if (child instanceof Container)
				collect((Container) child, type, found);
		}
	}
}
