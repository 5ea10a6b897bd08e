/*
 * Runs one script file under Rhino's Dim debugger and shows each pause in a Swing window. The
 * constructor attaches Dim to a private ContextFactory and registers the frame as Dim's
 * GuiCallback, and runScript evaluates the file through that factory on a separate thread so Dim
 * can stop it. Dim reports a pause on the script thread through updateSourceText and
 * enterInterrupt, which pass their work to the event thread with invokeLater; there the stack list
 * is rebuilt and its first entry selected, which runs selectStackFrame to show the source, mark
 * the line and refresh the variables and watches. The toolbar buttons end a pause or request a
 * break by setting Dim's return value or break flag.
 */
package com.zalvetro.javascript.debugger.ui;

import com.zalvetro.javascript.debugger.model.DebuggerTableModelWatch;
import com.zalvetro.javascript.debugger.textarea.DebuggerSyntaxTextArea;
import com.zalvetro.javascript.debugger.util.IconManager;
import com.zalvetro.javascript.debugger.util.JSStatic;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.MenuComponent;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;

import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.tools.debugger.Dim;
import org.mozilla.javascript.tools.debugger.GuiCallback;
import org.mozilla.javascript.tools.shell.Global;

/**
 * The debugger window. It runs one script under Rhino's Dim debugger and shows its source with a
 * breakpoint gutter, the run-control toolbar, the call stack, the variables, the watches and the
 * value pane.
 */
@SuppressWarnings("serial")
public class DebuggerMainFrame extends JFrame implements GuiCallback {

	private static final String TITLE = "JavaScript Debugger";
	/**
	 * Background of the one highlighted line, the line the current stack frame is on.
	 */
	private static final Color CURRENT_LINE_COLOR = new Color(255, 255, 150);

	private ContextFactory _contextFactory;
	private Dim _dim;
	private DebuggerSyntaxTextArea _textArea;
	/**
	 * URL of the source now in the text area; showSource compares against it so the text is
	 * replaced only when a pause moves into a different script.
	 */
	private String _sourceUrl;
	private DefaultListModel<DebuggerStackFrame> _stackListModel;
	private JList<DebuggerStackFrame> _stackList;
	private DebuggerTableModelWatch _variableModel;
	private DebuggerTableModelWatch _watchModel;
	private DebuggerWatchValuePane _valuePane;
	/**
	 * Written by selectStackFrame on the event thread and read through getCurStackFrame from any
	 * thread, so it is volatile.
	 */
	private volatile DebuggerStackFrame _curStackFrame;

	/**
	 * One entry of the call stack list.
	 */
	public static class DebuggerStackFrame {

		private Dim.StackFrame _stackFrame;

		public DebuggerStackFrame(Dim.StackFrame stackFrame) {
			_stackFrame = stackFrame;
		}

		public Dim.StackFrame getStackFrame() {
			return _stackFrame;
		}

		@Override
		public String toString() {
			// The text the stack list shows: the function name with "()", or "(script)" for
			// top-level code, then url:line, for example "twice() /tmp/a.js:5".
			String name = _stackFrame.getFunctionName();
			return (JSStatic.isNullOrEmpty(name) ? "(script)" : name + "()") + " "
					+ _stackFrame.getUrl() + ":" + _stackFrame.getLineNumber();
		}
	}

	public DebuggerMainFrame() throws Exception {
		super(TITLE);
		setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));

		// Dim must be attached to this factory before runScript enters a context from it, or the
		// script would run without stopping.
		_contextFactory = new ContextFactory();
		_dim = new Dim();
		// The callback is set before attaching, so Dim already has a target for its first report.
		_dim.setGuiCallback(this);
		_dim.attachTo(_contextFactory);

		_textArea = new DebuggerSyntaxTextArea(25, 80, this);
		_textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT);
		_textArea.setEditable(false);
		RTextScrollPane sourcePane = new RTextScrollPane(_textArea);
		sourcePane.setIconRowHeaderEnabled(true);
		// Gutter bookmarks stand for breakpoints and are drawn with the breakpoint icon.
		sourcePane.getGutter().setBookmarkIcon(IconManager.getIcon("breakpoint"));
		sourcePane.getGutter().setBookmarkingEnabled(true);

		_stackListModel = new DefaultListModel<DebuggerStackFrame>();
		_stackList = new JList<DebuggerStackFrame>(_stackListModel);
		_stackList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_stackList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				DebuggerStackFrame frame = _stackList.getSelectedValue();
				// A null value comes from a cleared list and adjusting events come mid-drag; both
				// are skipped, so each settled selection makes that frame current exactly once.
				if (frame != null && !e.getValueIsAdjusting())
					selectStackFrame(frame);
			}
		});

		// The two models share a class: the first is filled from the current frame's scope in
		// selectStackFrame, the second holds the typed watch expressions.
		_variableModel = new DebuggerTableModelWatch(this, true);
		_watchModel = new DebuggerTableModelWatch(this, false);
		_valuePane = new DebuggerWatchValuePane();

		// Stack, Variables, Watches and Value sit side by side in equal widths.
		JPanel panes = new JPanel(new GridLayout(1, 4));
		panes.add(newTitledPane("Stack", _stackList));
		panes.add(newTitledPane("Variables", _variableModel.createTreeTable(getFont())));
		panes.add(newTitledPane("Watches", _watchModel.createTreeTable(getFont())));
		panes.add(newTitledPane("Value", _valuePane));
		JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, sourcePane, panes);
		// The source pane takes 60% of any extra height.
		splitPane.setResizeWeight(0.6);

		JToolBar toolBar = new JToolBar();
		// Each button carries the Dim constant it sends when pressed.
		toolBar.add(newToolButton("go", "Go", Dim.GO));
		toolBar.add(newToolButton("step_over", "Step Over", Dim.STEP_OVER));
		toolBar.add(newToolButton("step_into", "Step Into", Dim.STEP_INTO));
		toolBar.add(newToolButton("step_out", "Step Out", Dim.STEP_OUT));
		toolBar.add(newToolButton("break", "Break", Dim.BREAK));

		getContentPane().add(toolBar, BorderLayout.NORTH);
		getContentPane().add(splitPane, BorderLayout.CENTER);
		setSize(1100, 750);
		setLocationRelativeTo(null);
	}

	public static void main(String[] args) throws Exception {
		// Exactly one argument, the script path, is accepted; otherwise a message is shown and no
		// window opens.
		if (args.length != 1) {
			JSStatic.showMessageDialog(null, "usage: java -jar <jar> <script.js>", TITLE,
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		DebuggerMainFrame frame = new DebuggerMainFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
		// The window is shown before the script starts, so the first pause has somewhere to
		// appear.
		frame.runScript(args[0]);
	}

	/**
	 * Runs the script file on its own thread in a shell Global scope, pausing before its first
	 * line. A file that can't be read and a script that throws end in a message box.
	 */
	public Thread runScript(final String fileName) {
		setTitle(TITLE + " - " + fileName);
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The context comes from the factory Dim is attached to, which is what lets Dim
				// see this script; Context.exit in the finally block releases it on every path.
				Context cx = _contextFactory.enterContext();
				try {
					String text = JSStatic.readAllText(fileName);
					Global global = new Global(cx);
					// The break flag is set before evaluation, so Dim pauses on the script's first
					// line.
					_dim.setBreak();
					// The file name becomes the source URL shown in stack entries, and line
					// numbers start at 1.
					cx.evaluateString(global, text, fileName, 1, null);
				} catch (Exception ex) {
					JSStatic.showMessageDialog(DebuggerMainFrame.this, ex.getMessage(), TITLE,
							JOptionPane.ERROR_MESSAGE);
				} finally {
					Context.exit();
					// The script has ended: no frame is running any more.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							_stackListModel.clear();
							_textArea.removeAllLineHighlights();
						}
					});
				}
			}
		}, "script " + fileName);
		thread.start();
		return thread;
	}

	public Dim getDim() {
		return _dim;
	}

	public ContextFactory getContextFactory() {
		return _contextFactory;
	}

	public DebuggerStackFrame getCurStackFrame() {
		return _curStackFrame;
	}

	public void setWatchValueToPane(String name, Object value) {
		_valuePane.printValue(name, value);
	}

	/*
	 * GuiCallback: Dim calls these on the script's thread.
	 */

	@Override
	public void updateSourceText(final Dim.SourceInfo sourceInfo) {
		// Dim calls this on the script thread, so the text area is updated later on the event
		// thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				showSource(sourceInfo);
			}
		});
	}

	@Override
	public void enterInterrupt(final Dim.StackFrame lastFrame, String threadTitle,
			String alertMessage) {
		// Rebuilds the whole stack list for this pause on the event thread; for a pause inside
		// twice called from top-level code there are two entries, twice() first.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Frame 0 of the context data is the innermost one.
				Dim.ContextData contextData = lastFrame.contextData();
				_stackListModel.clear();
				for (int i = 0; i < contextData.frameCount(); i++) {
					_stackListModel.addElement(new DebuggerStackFrame(contextData.getFrame(i)));
				}
				// Clearing the list also drops its selection, so selecting index 0 here always
				// fires a change and makes the innermost frame current, even when the previous
				// pause had index 0 selected too.
				_stackList.setSelectedIndex(0);
			}
		});
	}

	@Override
	public boolean isGuiEventThread() {
		// Dim uses this to learn whether it has paused on the Swing thread itself.
		return SwingUtilities.isEventDispatchThread();
	}

	/**
	 * While Dim is paused on the event thread it keeps the UI alive by calling this, which blocks
	 * in getNextEvent for the next queued event and dispatches it the way EventQueue does for
	 * active events, components and menu components.
	 */
	@Override
	public void dispatchNextGuiEvent() throws InterruptedException {
		EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
		AWTEvent event = queue.getNextEvent();
		Object source = event.getSource();
		if (event instanceof ActiveEvent)
			((ActiveEvent) event).dispatch();
		else if (source instanceof Component)
			((Component) source).dispatchEvent(event);
		else if (source instanceof MenuComponent)
			((MenuComponent) source).dispatchEvent(event);
	}

	/*
	 * Custom
	 */

	/**
	 * Makes the frame current: its source and line are shown, and the variables and watches are
	 * evaluated in it.
	 */
	private void selectStackFrame(DebuggerStackFrame frame) {
		// Set first, so anything reading getCurStackFrame during the refresh below already sees
		// the new frame.
		_curStackFrame = frame;
		Dim.StackFrame stackFrame = frame.getStackFrame();
		showSource(stackFrame.sourceInfo());
		int line = stackFrame.getLineNumber() - 1;
		_textArea.removeAllLineHighlights();
		try {
			_textArea.addLineHighlight(line, CURRENT_LINE_COLOR);
			// The caret moves to the start of the line, which is where the current line number is
			// read from.
			_textArea.setCaretPosition(_textArea.getLineStartOffset(line));
		} catch (BadLocationException ex) {
			// the line is not in the shown text, so nothing is marked
		}
		// Variables come from this frame's scope object; the watches are re-evaluated after
		// _curStackFrame has been changed above.
		_variableModel.updateWatchVariableList(stackFrame.scope());
		_watchModel.updateWatchVariableList();
	}

	private void showSource(Dim.SourceInfo sourceInfo) {
		// On the first call _sourceUrl is null, so the comparison fails and the source is loaded.
		if (sourceInfo.url().equals(_sourceUrl))
			return;
		_sourceUrl = sourceInfo.url();
		_textArea.setText(sourceInfo.source());
	}

	private JButton newToolButton(String iconName, String toolTip, final int returnValue)
			throws Exception {
		JButton button = new JButton(IconManager.getIcon(iconName));
		button.setToolTipText(toolTip);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Break asks a running script to stop at its next line; the others end a pause.
				if (returnValue == Dim.BREAK)
					_dim.setBreak();
				else
					_dim.setReturnValue(returnValue);
			}
		});
		return button;
	}

	/**
	 * Wraps a pane's view in a scroll pane with a titled border.
	 */
	private static JScrollPane newTitledPane(String title, Component view) {
		JScrollPane pane = new JScrollPane(view);
		pane.setBorder(BorderFactory.createTitledBorder(title));
		return pane;
	}
}
