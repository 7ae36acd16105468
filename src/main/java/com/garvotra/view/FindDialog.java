package com.garvotra.view;

import com.garvotra.Settings;
import com.garvotra.util.General;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import jfd.ale.ALE;
import jfd.ale.FieldToComponentMapper;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Category;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;

/**
 * Non-modal find/replace dialog for one text component. A JTextArea (including RSyntaxTextArea) is
 * searched with SearchEngine; any other component goes through findTextInTextBox's own string
 * search.
 */
public class FindDialog extends JDialog implements FieldToComponentMapper
{
    public static Category log = Category.getInstance(FindDialog.class.getName());


	JPanel	pnlMain					= null;
	JLabel	lblFind					= null;
	JLabel	lblReplace					= null;
	JTextField	txtFind					= null;
	JTextField	txtReplace				= null;
	JButton	btnFind					= null;
	JButton	btnReplace				= null;
	JButton	btnReplaceAll				= null;
	JLabel	lblDirection				= null;
	JRadioButton	jrbUp					= null;
	JRadioButton	jrbDown					= null;
	JCheckBox	jcbWrap					= null;
	JCheckBox	jcbCaseSensitive			= null;
	JCheckBox	jcbRegex					= null;
    JTextComponent textComponent            = null;
	JFrame parentFrame = null;

	/**
	 * @param frame javax.swing.JFrame
	 * @param textComponent javax.swing.text.JTextComponent
	 */
	public FindDialog(JFrame frame, JTextComponent textComponent)
	{
		super(frame, "Find", false);

        this.setTextComponent(textComponent);

        // These colours stay on the target component after the dialog closes, so found text shows
        // as black on yellow.
        this.getTextComponent().setSelectionColor(Color.yellow);
        this.getTextComponent().setSelectedTextColor(Color.black);

        parentFrame = frame;

        pnlMain = new JPanel();

		// hitting F3 is equivalent to clicking on "Find"
		pnlMain.registerKeyboardAction(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				findText();
			}
		}, KeyStroke.getKeyStroke("F3"), JComponent.WHEN_IN_FOCUSED_WINDOW);

		// pressing ESC invokes a cancel operation
		ActionListener actionListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				setVisible(false);
			}
		};

		// ESC only hides the dialog, so activate() can show the same instance again.
		getRootPane().registerKeyboardAction(actionListener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(pnlMain, BorderLayout.CENTER);

		lblFind = new JLabel("Find what: ");
		lblReplace = new JLabel("Replace text: ");

		txtFind = new JTextField(15);
		txtFind.setFont(new Font("Monospaced", Font.PLAIN, 12));

		txtReplace = new JTextField(15);
		txtReplace.setFont(new Font("Monospaced", Font.PLAIN, 12));

		 // create the Find button
		btnFind = new JButton("Find");
		// Enter anywhere in the dialog runs Find.
		getRootPane().setDefaultButton(btnFind);
		btnFind.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				findText();
			}
		});

		 // create the Replace button
		btnReplace = new JButton("Replace");
		btnReplace.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				replaceText(false);
			}
		});

		 // create the Replace All button
		btnReplaceAll = new JButton("Replace All");
		btnReplaceAll.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent actionEvent)
			{
				replaceText(true);
			}
		});

		// create the direction components
		lblDirection = new JLabel("Direction: ");
		jrbUp = new JRadioButton("Up");
		jrbDown = new JRadioButton("Down");
		jrbDown.setSelected(true);
		ButtonGroup upDownGroup = new ButtonGroup();
		upDownGroup.add(jrbUp);
		upDownGroup.add(jrbDown);

		// create the wrap option
		jcbWrap = new JCheckBox("Wrap");
		jcbWrap.setSelected(true);

		// create the additional options
		jcbCaseSensitive = new JCheckBox("Case Sensitive");
        jcbRegex = new JCheckBox("RegEx");

		addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent e)
			{
				// The search field is cleared only on first open. On each activation its whole
				// text is selected so typing replaces it.
				txtFind.setText("");
			}
			public void windowActivated(WindowEvent e)
			{
				txtFind.setSelectionStart(0);
				txtFind.setSelectionEnd(txtFind.getText().length());
			}
		});

        // Must come after the replace controls and the regex box are created, or it dereferences
        // nulls.
        handleIsEditable();

		try
		{
			ALE.brew(Settings.getALEFilePath(), "FindDialog", this, pnlMain);
		}
		catch (Exception e)
		{
			log.error("An error occurred while laying out the properties panel. The error was: "+e.getMessage());
		}

        // get the size
        this.pack();
        // Both branches give 335x170, overriding whatever pack() computed.
        if (General.isPlatformMac())
        {
            this.setSize(335, 170);
        }
        else
        {
            this.setSize(335, 170);
        }

		this.setResizable(false);

		// move this window down a little bit from the parent frame
		Point loc = frame.getLocation();

		// The offset is 15 right and 35 down from the parent's top-left, e.g. parent at (100,200)
		// puts the dialog at (115,235).
		loc.move(new Double(loc.getX()).intValue() + 15, new Double(loc.getY()).intValue() + 35);

		this.setLocation(loc);
	} // end FindDialog


	/**
	 * @return javax.swing.JFrame
	 */
	public JFrame getParentFrame()
	{
		return this.parentFrame;
	}

	private void findText()
	{
        // The Session Log is searchable even when it displays HTML, so it skips the content-type
        // check.
        if (isSessionLog() || canSearchBePerformed())
        {
           String text = this.txtFind.getText();
           
            if (text.length() == 0) return;
            boolean forward = this.jrbDown.isSelected();
            boolean matchCase = this.jcbCaseSensitive.isSelected();
            boolean wholeWord = false;
             boolean regex = jcbRegex.isSelected();

           if (this.textComponent instanceof JTextArea)
           {
                boolean found = SearchEngine.find(((JTextArea)this.textComponent), createSearchContext(text, null, forward, matchCase, wholeWord, regex)).wasFound();
               // if the text wasn't found and the user wants to wrap, find it again
               if (!found && this.jcbWrap.isSelected())
               {
                   // set the position at the beginning or end depending on if forward or backward
                   int pos = 0;
                   if (!forward)
                   {
                       // For a backward wrap the caret goes to the end of the document.
                       pos = this.textComponent.getDocument().getLength();
                   }
                   this.textComponent.setCaretPosition(pos);
                   // try to find it again
                   found = SearchEngine.find(((JTextArea)this.textComponent), createSearchContext(text, null, forward, matchCase, wholeWord, regex)).wasFound();
               }
               // show a message if the text wasn't found
               if (!found)
               {
                   JOptionPane.showMessageDialog(this, "Text not found");
               }
           }
           else
           {
               findTextInTextBox(this.txtFind.getText(), this.jrbDown.isSelected(), this.jcbWrap.isSelected(), this.jcbCaseSensitive.isSelected());
           } 
            // The dialog is raised after a search except on Linux.
            if (!General.isPlatformLinux()) toFront();
        }
	} // end findText


	private void replaceText(boolean all)
	{
        if (isSessionLog() || canSearchBePerformed())
        {
            String text = this.txtFind.getText();
            String replace = this.txtReplace.getText();
            
            if (text.length() == 0) return;
            boolean forward = this.jrbDown.isSelected();
            boolean matchCase = this.jcbCaseSensitive.isSelected();
            boolean wholeWord = false;
            boolean regex = jcbRegex.isSelected();

            if (all)
            {
                // Replacement needs the component to be an RSyntaxTextArea; any other type fails
                // the cast.
                SearchEngine.replaceAll(((RSyntaxTextArea)this.textComponent), createSearchContext(text, replace, true, matchCase, wholeWord, regex));
            }
            else
            {
                SearchEngine.replace(((RSyntaxTextArea)this.textComponent), createSearchContext(text, replace, forward, matchCase, wholeWord, regex));
            }
             if (!General.isPlatformLinux()) toFront();
        }
	} // end replaceText


    /**
     * Builds the search options for the RSyntaxTextArea search engine.
     */
    private static SearchContext createSearchContext(String text, String replace, boolean forward, boolean matchCase, boolean wholeWord, boolean regex)
    {
        SearchContext context = new SearchContext(text, matchCase);
        context.setReplaceWith(replace);
        context.setSearchForward(forward);
        context.setWholeWord(wholeWord);
        context.setRegularExpression(regex);
        context.setMarkAll(false);
        return context;
    }

    public javax.swing.text.JTextComponent getTextComponent()
    {
        return textComponent;
    }
    public void setTextComponent(javax.swing.text.JTextComponent newTextComponent)
    {
        textComponent = newTextComponent;
    }

    private boolean canSearchBePerformed()
    {
        // Only a JEditorPane can be refused, and only while its content type is exactly
        // "text/html".
        if (!(this.getTextComponent() instanceof JEditorPane)) return true;

        if (((JEditorPane)this.getTextComponent()).getContentType().equals("text/html"))
        {
            // tell the user that the search can't be performed
            JOptionPane.showMessageDialog(parentFrame, "Sorry, the find feature only works when the HTML is displayed as text.", "Unable to find", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        else
        {
            return true;
        }
    } // end canSearchBePerformed


    /**
     * The Session Log is recognised solely by the component name "Session Log".
     */
    private boolean isSessionLog()
    {
        // the Session Log is searched even though it displays HTML, so it is exempt
        // from the check in canSearchBePerformed()
        if (this.textComponent != null && this.textComponent.getName() != null && this.textComponent.getName().equals("Session Log"))
        {
            return true;
        }
        else return false;
    } // end isSessionLog


	/**
	 * This method is called by ALE only.
	 *
	 */
	public java.awt.Component mapToComponent(java.lang.reflect.Field f) throws Exception
	{
		return (java.awt.Component) f.get(this);
	}


	// this method will start with the cursor position and do
	// a forwards or backwards search against the text component
	private void findTextInTextBox(String textToFind, boolean searchForward, boolean wrap, boolean caseSensitive)
	{
		if (textToFind == null || textToFind.length() < 1 || this.getTextComponent().getText() == null || this.getTextComponent().getText().length() < 1) return;

		// the beginning position at which to start the find
        int beginFind = 0;
		if (this.getTextComponent().getSelectedText() != null && this.getTextComponent().getSelectedText().length() > 0)
		{
			beginFind = this.getTextComponent().getCaretPosition();
		}

		String modifiedTextToSearch = null;

		// remove the newline characters if necessary
		if (this.getTextComponent() instanceof JEditorPane)
		{
            // Newlines are removed only when the text contains the pair "\n\r".
            if (this.getTextComponent().getText().indexOf("\n\r") != -1)
            {
                modifiedTextToSearch = this.getTextComponent().getText().replaceAll("\n", "");
            }
            else
            {
                modifiedTextToSearch = this.getTextComponent().getText();
            }
		}
		else
		{
			modifiedTextToSearch = this.getTextComponent().getText();
		} // end if

		// remove the casing if necessary
		if (!caseSensitive)
		{
			textToFind = textToFind.toLowerCase();
			modifiedTextToSearch = modifiedTextToSearch.toLowerCase();
		} // end if

        // if this is the session log, reduce its HTML to the displayed text
        if (this.isSessionLog())
        {
            // Order matters: <br> becomes a placeholder so it survives stripHTML and the newline
            // removal, and only then turns into "\r\n". Double spaces are removed and entities
            // unescaped last.
            modifiedTextToSearch = modifiedTextToSearch.replaceAll("<br>", "~#~");
            modifiedTextToSearch = General.stripHTML(modifiedTextToSearch);
            // get rid of all of the newlines which are in the text
            modifiedTextToSearch = modifiedTextToSearch.replaceAll("\n", "");
            modifiedTextToSearch = modifiedTextToSearch.replaceAll("~#~", "\r\n");
            modifiedTextToSearch = modifiedTextToSearch.replaceAll("  ", "");
            // A space is prepended only when the text is longer than 20 characters and starts with
            // "STARTING SCRAPER" in any case.
            if (modifiedTextToSearch.length() > 20 && modifiedTextToSearch.substring(0, 20).toUpperCase().startsWith("STARTING SCRAPER")) modifiedTextToSearch = " " + modifiedTextToSearch;
            modifiedTextToSearch = StringEscapeUtils.unescapeHtml(modifiedTextToSearch);
        }

        String fullTextToSearch = modifiedTextToSearch;

        // if it's not forward then it's in reverse so solve for the problems that occur
        if (!searchForward && ((beginFind - textToFind.length()) > 0))
        {
            // the start position needs to be moved back to the first char of the previously found text
            modifiedTextToSearch = modifiedTextToSearch.substring(0, beginFind - textToFind.length());
        } // end if


		int beginFoundPosition = -1;

		if (searchForward)
		{
			beginFoundPosition = modifiedTextToSearch.indexOf(textToFind, beginFind);

			if (beginFoundPosition == -1 && wrap)
			{
				 beginFoundPosition = modifiedTextToSearch.indexOf(textToFind, 0);
			} // end if
		}
		else
		{
			beginFoundPosition = modifiedTextToSearch.lastIndexOf(textToFind, beginFind);

			if (beginFoundPosition == -1 && wrap)
			{
                // The wrap searches the whole processed text, before truncation, from its end.
                modifiedTextToSearch = fullTextToSearch;
                // remove the casing if necessary
                if (!caseSensitive)
                {
                    modifiedTextToSearch = modifiedTextToSearch.toLowerCase();
                }

                beginFoundPosition = modifiedTextToSearch.lastIndexOf(textToFind, modifiedTextToSearch.length());
			} // end if
		} // end if

		// Offsets found in the modified text are applied to the component's selection as they
		// stand.
		if (beginFoundPosition >= 0)
		{
			this.parentFrame.toFront();
			this.getTextComponent().grabFocus();

			this.getTextComponent().setSelectionStart(beginFoundPosition);
			this.getTextComponent().setSelectionEnd(beginFoundPosition+textToFind.length());

            // center the line in the text area if possible
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    centerScrollPositionForSelectedText();
                }
            });

		}
		else // the text wasn't found
		{
			JOptionPane.showMessageDialog(this.parentFrame, "The text was not found.", "Not found", JOptionPane.ERROR_MESSAGE);
		} // end if

	} // end findTextInTextBox


    /* This method will check the javax.swing.text.JTextComponent and, 
     * if a JViewport exists, compute the position that would center
     * the selected text.  It is assumed that the call to 
     * findTextInTextBox() already took care of setting the selected
     * area.
     */
    private void centerScrollPositionForSelectedText()
    {
        Container container = this.getTextComponent().getParent();

        if (container instanceof JViewport)
        {
             Rectangle viewRect = ((JViewport)container).getViewRect();
             Point magicCaretPosition = this.getTextComponent().getCaret().getMagicCaretPosition();
             if (magicCaretPosition == null)
             {
                 try
                 {
                     Rectangle caretRect = this.getTextComponent().modelToView(this.getTextComponent().getCaretPosition());
                     if (caretRect == null) return;
                     magicCaretPosition = caretRect.getLocation();
                 }
                 catch (BadLocationException e)
                 {
                     return;
                 }
             }
             magicCaretPosition.move(new Double(magicCaretPosition.getX()).intValue() - new Double(viewRect.getWidth()).intValue() / 2, new Double(magicCaretPosition.getY()).intValue() - new Double(viewRect.getHeight()).intValue() / 2);
             this.getTextComponent().scrollRectToVisible(new Rectangle(magicCaretPosition, viewRect.getSize()));
        }
    } // end centerScrollPositionForSelectedText


	/**
	 * Shows the dialog on the event thread and puts focus in the search field.
	 */
	public void activate() // show the dialog
	{
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run() 
			{
				setVisible(true);
                requestFocus();
				txtFind.grabFocus();
			}
		});
	}

    /**
     * The replace controls and the RegEx box are enabled only while the target component is
     * editable.
     */
    public void handleIsEditable()
    {
        if (this.getTextComponent().isEditable())
        {
            btnReplace.setEnabled(this.getTextComponent() instanceof RSyntaxTextArea);
            btnReplaceAll.setEnabled(this.getTextComponent() instanceof RSyntaxTextArea);
            txtReplace.setEnabled(true);
            jcbRegex.setEnabled(true);
        }
        else
        {
            btnReplace.setEnabled(false);
            btnReplaceAll.setEnabled(false);
            txtReplace.setEnabled(false);
            jcbRegex.setEnabled(false);
        }
    }

} // end FindDialog
