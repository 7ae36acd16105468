package com.garvotra.view;

import com.garvotra.Settings;
import com.garvotra.controller.ControllerMain;
import com.garvotra.controller.ControllerMainFrame;
import com.garvotra.hmvc.AbstractController;
import com.garvotra.hmvc.AppEvent;
import com.garvotra.model.Folder;
import com.garvotra.model.FolderManager;
import com.garvotra.scraper.ScrapingSession;
import com.garvotra.scraper.ScrapingSessionManager;
import com.garvotra.util.DataMain;
import com.garvotra.util.General;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;

/**
 * Test helper: the workbench started in this JVM as ControllerMain.main starts it (database,
 * sessions loaded and set aside, then new ControllerMain()) on a database that holds a folder
 * with a scraping session saved before the start, its main-frame controller, and a
 * thread that answers its dialogs as a user would: option panes get {@link #answer}, file
 * choosers get {@link #fileToChoose}. The text of every answered option pane is kept.
 */
public class Workbench
{
	public static ControllerMainFrame controller;
	public static JFrame frame;
	/** Index of the option (or the JOptionPane value) chosen in the next option panes. */
	public static volatile int answer = JOptionPane.YES_OPTION;
	public static volatile File fileToChoose;
	public static final String SAVED_FOLDER = "Saved Folder";
	public static final String SAVED_SESSION = "Saved Session";
	public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	/** Starts the workbench once per JVM; skips the calling test without a display. */
	public static synchronized void start() throws Exception
	{
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		if (controller != null)
		{
			return;
		}
		General.WORKING_DIR = new File(".").getCanonicalPath() + File.separator;
		Settings.load();
		Settings.getProperties().setProperty("DividerLocation", "260");
		DataMain.startHypersonic();
		General.deleteCacheDatabase();
		// A folder holding a scraping session, saved as an earlier run leaves them.
		if (FolderManager.getFolderByName(SAVED_FOLDER) == null)
		{
			Folder folder = FolderManager.addNewFolder();
			folder.setName(SAVED_FOLDER);
			FolderManager.save();
			ScrapingSession session = new ScrapingSession(SAVED_SESSION);
			session.setFolder(folder);
			session.save();
			session.removeFromFolder();
		}
		ScrapingSessionManager.getInstance().loadScrapingSessions(null);
		ScrapingSessionManager.getInstance().removeAllScrapingSessions();
		Settings.setRunMode(Settings.RUN_MODE_WORKBENCH);
		startAnswering();
		ControllerMain main = new ControllerMain();
		for (Enumeration e = main.getChildControllersEnumeration(); e.hasMoreElements();)
		{
			Object child = e.nextElement();
			if (child instanceof ControllerMainFrame)
			{
				controller = (ControllerMainFrame) child;
			}
		}
		frame = ViewMainFrame.getMainFrame();
		edt(() -> { });
	}

	private static void startAnswering()
	{
		Thread answerer = new Thread(() -> {
			while (true)
			{
				for (Window window : Window.getWindows())
				{
					if (window instanceof JDialog && window.isShowing())
					{
						answer((JDialog) window);
					}
				}
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		});
		answerer.setDaemon(true);
		answerer.start();
	}

	private static void answer(JDialog dialog)
	{
		JOptionPane pane = find(dialog, JOptionPane.class, p -> true);
		JFileChooser chooser = find(dialog, JFileChooser.class, c -> true);
		SwingUtilities.invokeLater(() -> {
			if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE)
			{
				messages.add(String.valueOf(pane.getMessage()));
				Object[] options = pane.getOptions();
				pane.setValue(options != null ? options[answer] : Integer.valueOf(answer));
			}
			else if (chooser != null && chooser.isShowing())
			{
				chooser.setSelectedFile(fileToChoose);
				chooser.approveSelection();
			}
		});
	}

	/** Sends an event to the main-frame controller on the event thread and returns it. */
	public static AppEvent send(String message, Object... keysAndValues) throws Exception
	{
		AppEvent ape = new AppEvent(message);
		for (int i = 0; i < keysAndValues.length; i += 2)
		{
			ape.setData((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		edt(() -> controller.handleAppEvent(ape));
		return ape;
	}

	/** The view of the child triad that LOAD_OBJECT made for the object. */
	public static Object viewOf(Object object)
	{
		AbstractController child = controller.getChildController(String.valueOf(object.hashCode()));
		return child.getView();
	}

	public interface Action
	{
		void run() throws Exception;
	}

	/** Runs the action on the event thread and waits for it. */
	public static void edt(Action action) throws Exception
	{
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				action.run();
			}
			catch (Exception e)
			{
				failure[0] = e;
			}
		});
		if (failure[0] != null)
		{
			throw failure[0];
		}
	}

	/** A private field of a view (its components), read as the view's own handlers read it. */
	public static <T> T field(Object owner, String name) throws Exception
	{
		for (Class type = owner.getClass(); type != null; type = type.getSuperclass())
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(owner);
			}
			catch (NoSuchFieldException e)
			{
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Tells the component's focus listeners that it lost the focus, as leaving a field does. */
	public static void leave(Component component) throws Exception
	{
		edt(() -> {
			for (FocusListener listener : component.getFocusListeners())
			{
				listener.focusLost(new FocusEvent(component, FocusEvent.FOCUS_LOST));
			}
		});
	}

	/** The first component of the type under root (depth first) that passes the test. */
	public static <T> T find(Component root, Class<T> type, Predicate<T> test)
	{
		if (type.isInstance(root) && test.test(type.cast(root)))
		{
			return type.cast(root);
		}
		Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents()
				: root instanceof Container ? ((Container) root).getComponents() : new Component[0];
		for (Component child : children)
		{
			T found = find(child, type, test);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/** The first showing window of the type. */
	public static <T> T window(Class<T> type) throws Exception
	{
		for (int i = 0; i < 50; i++)
		{
			for (Window window : Window.getWindows())
			{
				if (type.isInstance(window) && window.isShowing())
				{
					return type.cast(window);
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	/** Clicks the menu item or button with the text under root, on the event thread. */
	public static void click(Component root, String text) throws Exception
	{
		AbstractButton button = find(root, AbstractButton.class, b -> text.equals(b.getText()));
		edt(() -> button.doClick(0));
	}

	/** Clicks a main-menu item, as choosing it from the menu bar does. */
	public static void menu(String text) throws Exception
	{
		JMenuItem item = find(frame.getJMenuBar(), JMenuItem.class, i -> text.equals(i.getText()));
		edt(() -> item.doClick(0));
	}

	/** Waits up to the seconds for the condition. */
	public static boolean waitFor(int seconds, java.util.function.BooleanSupplier condition) throws Exception
	{
		for (int i = 0; i < seconds * 10; i++)
		{
			if (condition.getAsBoolean())
			{
				return true;
			}
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}
}
