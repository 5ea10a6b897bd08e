/*
 * Text area UI that returns one shared debugger editor kit for every component, so each area it
 * serves gets the breakpoint-aware gutter.
 */
package com.zalvetro.javascript.debugger.textarea;

import javax.swing.JComponent;
import javax.swing.text.EditorKit;
import javax.swing.text.JTextComponent;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextAreaUI;

public class DebuggerSyntaxTextAreaUI extends RSyntaxTextAreaUI {

	private static final DebuggerSyntaxTextAreaEditorKit _kit = new DebuggerSyntaxTextAreaEditorKit();

	public DebuggerSyntaxTextAreaUI(JComponent rSyntaxTextArea) {
		super(rSyntaxTextArea);
	}

	@Override
	public EditorKit getEditorKit(JTextComponent tc) {
		return _kit;
	}

}
