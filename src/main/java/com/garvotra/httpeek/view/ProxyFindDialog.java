/*
 * Non-modal find dialog that collects a search string, the parts of each HTTP session to search
 * (request and response headers and bodies) and the case-sensitive and regex options. The Find
 * button, F3 and a second bound key all call findText, which starts a TextFinder thread. That
 * thread snapshots the form, runs the chosen HTTPSession searches off the event thread and merges
 * the hits. Back on the event thread it opens a ProxySearchResultsDisplayer tied to the
 * ViewHTTPSession and disposes this dialog. Escape only hides the dialog, and callers show it
 * again through activate.
 */
package com.garvotra.httpeek.view;

import com.garvotra.Settings;
import com.garvotra.httpeek.HTTPSession;
import com.garvotra.httpeek.ProxySearchResult;
import com.garvotra.util.General;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import jfd.ale.ALE;
import jfd.ale.FieldToComponentMapper;

import org.apache.log4j.Logger;

public class ProxyFindDialog extends JDialog implements FieldToComponentMapper {
    /** log4j logger */
	public static Logger log = Logger.getLogger(ProxyFindDialog.class);

    JPanel			pnlMain					= null;
    JLabel			lblFind					= null;
    JTextField		txtFind					= null;        
    JButton			btnFind					= null;
    
    JLabel			lblSearchIn				= null;        
    JCheckBox		jcbRequestHeader		= null;
    JCheckBox		jcbRequestBody			= null;
    JCheckBox		jcbResponseHeader		= null;
    JCheckBox		jcbResponseBody			= null;

    JLabel			lblOptions				= null;
    JCheckBox		jcbCaseSensitive		= null;
    JCheckBox		jcbRegex				= null;
        
    JFrame			parentFrame				= null;
    HTTPSession		httpSession				= null;
    private ViewHTTPSession vHTTPSession = null;
        
    public ProxyFindDialog(JFrame parentFrame, 
                           HTTPSession httpSession,
                           ViewHTTPSession vHTTPSession) {
                
        // The false argument makes the dialog non-modal, so the parent frame stays usable while it
        // is open.
        super(parentFrame, "Find", false);
        
        setHTTPSession(httpSession);
        setViewHTTPSession(vHTTPSession);
        this.parentFrame = parentFrame;

        pnlMain = new JPanel();

        // Bindings sit on the main panel with WHEN_IN_FOCUSED_WINDOW, so they fire whichever child
        // control has focus.
        pnlMain.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
                findText();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        pnlMain.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
                findText();
            }
        }, KeyStroke.getKeyStroke(10, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
				setVisible(false);
            }
        };
		KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0); 
		// Escape hides rather than disposes, so the dialog and its field values remain for the
		// next activate.
		getRootPane().registerKeyboardAction(actionListener, keyStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(pnlMain, BorderLayout.CENTER);

        lblFind          = new JLabel("Find: ");
        txtFind          = new JTextField(35);
        txtFind.setFont(new Font("Monospaced", 0, 12));

        btnFind          = new JButton("Find");
		// As the root pane's default button, Find also fires on the default-button key while any
		// control in the dialog has focus.
		getRootPane().setDefaultButton(btnFind);
        
        btnFind.addActionListener(new ActionListener() { 
            public void actionPerformed(ActionEvent e) { 
                findText();
            }
        });
        
        lblSearchIn			= new JLabel("Search In: ");        
        jcbRequestHeader	= new JCheckBox("Request Header");
        jcbRequestHeader.setSelected(true);
        
        jcbRequestBody		= new JCheckBox("Request Body");
        jcbRequestBody.setSelected(true);
        
        jcbResponseHeader	= new JCheckBox("Response Header");
        jcbResponseHeader.setSelected(true);
        
        jcbResponseBody		= new JCheckBox("Response Body");
        jcbResponseBody.setSelected(true);
        
        lblOptions			= new JLabel("Options: ");
        jcbRegex 			= new JCheckBox("RegEx");
        jcbCaseSensitive 	= new JCheckBox("Case Sensitive");

        // windowOpened fires only on the first showing, so the field is cleared once; each later
        // activation selects the whole previous query so that typing replaces it.
        addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) { 
                txtFind.setText("");
            }

			public void windowActivated(WindowEvent e) {
                txtFind.setSelectionStart(0);
                txtFind.setSelectionEnd(txtFind.getText().length());
            }
        });

        try {
            // ALE arranges the created components inside pnlMain from the layout file, using this
            // dialog as the FieldToComponentMapper; a failure is only logged, and the dialog is
            // still packed and shown with whatever the panel holds.
            ALE.brew(Settings.getALEFilePath(), "ProxyFindDialog", this, pnlMain);
        }
        catch (Exception e) {
            log.error("An error occurred while laying out the properties panel. The error was: " + e.getMessage());
        }
                                            
        // The fixed 325 by 235 size set next replaces the packed size on every platform.
        pack();
        
	    if (General.isPlatformMac()) {
            setSize(new Dimension(325, 235));
	    }
	    else {
            setSize(new Dimension(325, 235));
	    }

	    setResizable(false);

	    // Places the dialog 15 pixels right and 35 down from the parent's top-left corner; a
	    // parent at (100, 50) puts it at (115, 85).
	    Point loc = parentFrame.getLocation();
	    loc.move(new Double(loc.getX()).intValue() + 15, new Double(loc.getY()).intValue() + 35);
	    setLocation(loc);
        
    }        
    
    /**
     * Each call starts a new thread, so repeated presses run separate searches, each opening its
     * own results window.
     */
    private void findText() {
        TextFinder textFinder = new TextFinder();
        textFinder.start();
    }
    
    /**
     * Field initializers run inside the constructor, which findText calls on the event thread, so
     * the text and checkbox states are read there; run() then uses only these final copies and
     * never reads the Swing components from the worker thread.
     */
    class TextFinder extends Thread {
        private final String findString = txtFind.getText();
        private final boolean requestHeader = jcbRequestHeader.isSelected();
        private final boolean requestBody = jcbRequestBody.isSelected();
        private final boolean responseHeader = jcbResponseHeader.isSelected();
        private final boolean responseBody = jcbResponseBody.isSelected();
        private final boolean caseSensitive = jcbCaseSensitive.isSelected();
        private final boolean regex = jcbRegex.isSelected();

        public TextFinder() {
        }
        
        public void run() {
            
            // The TreeSet orders hits by ProxySearchResult's natural ordering and keeps one of any
            // hits that compare equal, so a match returned by two searches is listed once. With no
            // area selected it stays empty and the results window shows its no-results message.
            TreeSet<ProxySearchResult> searchResults = new TreeSet<ProxySearchResult>();
            
            if(requestHeader) {
                searchResults.addAll(getHTTPSession().searchRequestHeaders(findString, caseSensitive, regex));
            }
                
            if(requestBody) {
                searchResults.addAll(getHTTPSession().searchRequestBody(findString, caseSensitive, regex));
            }
            
            if(responseHeader) {
                searchResults.addAll(getHTTPSession().searchResponseHeaders(findString, caseSensitive, regex));
            }
            
            if(responseBody) {
                searchResults.addAll(getHTTPSession().searchResponseBody(findString, caseSensitive, regex));
            }

            final ArrayList<ProxySearchResult> searchResultsList = new ArrayList<ProxySearchResult>(searchResults);
            // Building and showing the results window is passed to the event thread; the dialog is
            // disposed only after that window's init has run.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ProxySearchResultsDisplayer proxySearchResultsDisplayer = new ProxySearchResultsDisplayer(searchResultsList, getViewHTTPSession());
                    proxySearchResultsDisplayer.init();        
                    
                    ProxyFindDialog.this.dispose();
                }
            });
        }
    }
    
    private HTTPSession getHTTPSession() {
        return httpSession;
    }
    
    private void setHTTPSession(HTTPSession httpSession) {
        this.httpSession = httpSession;
    }
    
    private ViewHTTPSession getViewHTTPSession() {
        return vHTTPSession;
    }
    
    private void setViewHTTPSession(ViewHTTPSession vHTTPSession) {
        this.vHTTPSession = vHTTPSession;
    }
    
    /**
     * Returns the component held in the given field of this dialog; a field holding anything other
     * than a Component fails with ClassCastException.
     */
    public Component mapToComponent(Field f) throws Exception {
        return ((Component) f.get(this));
    }

    /**
     * Showing and focusing are queued on the event thread so activate can be called from any
     * thread; focus then moves straight to the search field.
     */
    public void activate() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                setVisible(true);
                requestFocus();
                txtFind.grabFocus();
            }
        });
    }
       
}
