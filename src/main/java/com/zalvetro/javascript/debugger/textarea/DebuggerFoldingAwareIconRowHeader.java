/*
 * Row-header gutter that keeps bookmarks and Rhino breakpoints of the current stack frame's source
 * in step, refusing lines Rhino cannot break on.
 */
package com.zalvetro.javascript.debugger.textarea;

import javax.swing.text.BadLocationException;

import org.fife.ui.rsyntaxtextarea.FoldingAwareIconRowHeader;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.mozilla.javascript.tools.debugger.Dim;

public class DebuggerFoldingAwareIconRowHeader extends
		FoldingAwareIconRowHeader {

	private DebuggerSyntaxTextArea _parentArea;

	public DebuggerFoldingAwareIconRowHeader(RSyntaxTextArea textArea) {
		super(textArea);
		_parentArea = (DebuggerSyntaxTextArea) textArea;
		this.setFont(_parentArea._mainFrame.getFont());
	}

	@Override
	public boolean toggleBookmark(int line) throws BadLocationException {
		Dim.SourceInfo srcInfo = _parentArea._mainFrame.getCurStackFrame()
				.getStackFrame().sourceInfo();
		if (!srcInfo.breakableLine(line + 1)) {
			return false;
		}
		boolean bookmarked = super.toggleBookmark(line);
		// The new bookmark state sets or clears the breakpoint, so the icon and the breakpoint
		// agree.
		srcInfo.breakpoint(line + 1, bookmarked);
		return bookmarked;
	}
}
