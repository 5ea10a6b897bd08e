/*
 * Shows one watched value in a read-only styled text pane. The pane shows the name and runtime
 * class name in blue, then the text from JSStatic.evalToString in the default style, or a blue
 * "null" instead of the class and text. Each call replaces the earlier content.
 */
package com.zalvetro.javascript.debugger.ui;

import com.zalvetro.javascript.debugger.util.JSStatic;

import java.awt.Color;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

@SuppressWarnings("serial")
public class DebuggerWatchValuePane extends JTextPane {

    /**
     * Empty attribute set, so the value text keeps the pane's default style.
     */
    private static final SimpleAttributeSet DEFAULT_SIMPLE_ATTRIBUTE_SET = new SimpleAttributeSet();

    private static final SimpleAttributeSet TITLE_SIMPLE_ATTRIBUTE_SET = new SimpleAttributeSet();

    static {
        StyleConstants.setForeground(TITLE_SIMPLE_ATTRIBUTE_SET, Color.blue);
    }

    public DebuggerWatchValuePane() {
        setEditable(false);
    }

    public void printValue(final String name, final Object value) {
        // The document update is queued on the Swing event thread, so it happens after this method
        // returns.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Document doc = getDocument();
                // Cleared first so only the latest value is shown.
                setText("");
                try {
                    doc.insertString(doc.getLength(), name + "\n",
                            TITLE_SIMPLE_ATTRIBUTE_SET);
                    // Checked before getClass(), which would throw on null.
                    if (value == null) {
                        doc.insertString(doc.getLength(), "null",
                            TITLE_SIMPLE_ATTRIBUTE_SET);
                    }
                    else {
                        doc.insertString(doc.getLength(), value.getClass().getName() + "\n",
                              TITLE_SIMPLE_ATTRIBUTE_SET);
                      doc.insertString(doc.getLength(), JSStatic.evalToString(value),
                          DEFAULT_SIMPLE_ATTRIBUTE_SET);
                    }
                }  catch (BadLocationException e) {
                }
            }});
    }

}
