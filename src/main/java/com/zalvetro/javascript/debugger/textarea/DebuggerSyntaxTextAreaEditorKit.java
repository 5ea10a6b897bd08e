/*
 * Editor kit whose only change is to create the debugger gutter, which needs a
 * DebuggerSyntaxTextArea as its text area.
 */
package com.zalvetro.javascript.debugger.textarea;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextAreaEditorKit;
import org.fife.ui.rtextarea.IconRowHeader;
import org.fife.ui.rtextarea.RTextArea;

public class DebuggerSyntaxTextAreaEditorKit extends
		RSyntaxTextAreaEditorKit {

	@Override
	public IconRowHeader createIconRowHeader(RTextArea textArea) {
		return new DebuggerFoldingAwareIconRowHeader((RSyntaxTextArea) textArea);
	}

}
