/*
 * Syntax text area that keeps a reference to the main frame for its gutter and installs a UI whose
 * editor kit supplies the debugger gutter.
 */
package com.zalvetro.javascript.debugger.textarea;

import com.zalvetro.javascript.debugger.ui.DebuggerMainFrame;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextAreaUI;

public class DebuggerSyntaxTextArea extends RSyntaxTextArea {

	public DebuggerMainFrame _mainFrame;

	public DebuggerSyntaxTextArea(int rows, int cols, DebuggerMainFrame mainFrame) {
		super(rows, cols);
		_mainFrame = mainFrame;
	}

	@Override
	protected RTextAreaUI createRTextAreaUI() {
		return new DebuggerSyntaxTextAreaUI(this);
	}
}
