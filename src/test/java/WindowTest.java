/*
 * Drives the window that MultiInstall's constructor builds. Swing components are touched only on
 * the event thread through onEdt, and await waits by polling a condition there. enabled() flattens
 * the window's enabled controls into one string, so each test states the expected state of the
 * whole window; READY is the idle state with a valid source and sink. Clicks go through press,
 * which does not wait, so a test can then answer dialogs or wait for Cancel to be disabled again,
 * which marks the end of a clone.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**The window as main makes it, with no linker on the PATH.*/
public class WindowTest {

	/**
	 * Cancel is absent from this list because it is enabled only while a clone runs.
	 */
	private static final String READY = "field Browse field Browse Music Data Portraits Characters Save Clone";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File install, sink;
	private MultiInstall gui;

	@Before
	public void setUp() throws Exception {
		install = StubInstall.copyInto(tmp.getRoot());
		sink = new File(tmp.getRoot(), "sink");
	}

	@After
	public void tearDown() throws Exception {
		// Every window, dialogs included, is disposed so that none is left showing into the next
		// test.
		for (Window window : Window.getWindows())
			onEdt(() -> { window.dispose(); return null; });
	}

	private void open(String source) throws Exception {
		gui = new MultiInstall(source, sink.getPath(), false, false, false, false, false);
	}

	private static <T> T onEdt(Callable<T> task) throws Exception {
		FutureTask<T> future = new FutureTask<T>(task);
		SwingUtilities.invokeLater(future);
		// An exception from the task comes back wrapped in ExecutionException, and a stuck event
		// thread fails the test after 30 seconds.
		return future.get(30, TimeUnit.SECONDS);
	}

	/**Waits, within a bounded time, until the condition read on the event thread holds.*/
	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls at most 600 times, 50 ms apart, which is about 30 seconds. On timeout it simply
		// returns, and the caller's next assertion fails.
		for (int i = 0; i < 600 && !onEdt(condition); ++i)
			Thread.sleep(50);
	}

	/**The enabled controls in the window's order: buttons by their text, text fields as "field".*/
	private String enabled() throws Exception {
		return onEdt(() -> controls(gui.window.getContentPane(), new StringBuilder()).toString().trim());
	}

	private static StringBuilder controls(Container container, StringBuilder names) {
		for (Component c : container.getComponents())
			if (c instanceof AbstractButton || c instanceof JTextField) {
				if (c.isEnabled())
					names.append(c instanceof JTextField ? "field" : ((AbstractButton) c).getText()).append(' ');
			} else if (c instanceof Container)
				controls((Container) c, names);
		return names;
	}

	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component c : container.getComponents()) {
			// The cast is reached only when text is given, and callers give text only with button
			// types; dialogWithNow passes null to take the first component of the type.
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**Clicks the window's first button with the given text, without waiting for what it starts.*/
	private void press(String text) {
		AbstractButton button = find(gui.window.getContentPane(), AbstractButton.class, text);
		// press returns before the click runs, leaving the test thread free to find and answer any
		// dialog the click shows.
		SwingUtilities.invokeLater(() -> button.doClick());
	}

	/**The first showing dialog holding a component of the given type.*/
	private static <T extends Component> T dialogWith(Class<T> type) throws Exception {
		await(() -> dialogWithNow(type) != null);
		// await yields only a boolean, so the dialog is looked up again once it shows.
		return onEdt(() -> dialogWithNow(type));
	}

	private static <T extends Component> T dialogWithNow(Class<T> type) {
		for (Window window : Window.getWindows()) {
			T found = window.isShowing() ? find(window, type, null) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void checksDecideCloneAndBoxes() throws Exception {
		open(install.getPath());
		assertEquals(READY, enabled());

		onEdt(() -> { gui.source.setText(tmp.getRoot().getPath()); return null; });
		// The temporary root holds no supported exe, so only the fields and Browse buttons stay
		// enabled.
		assertEquals("field Browse field Browse", enabled());

		onEdt(() -> { gui.source.setText(install.getPath()); gui.sink.setText(new File(install, "chitin.key").getPath()); return null; });
		// A sink that is an existing file keeps the boxes enabled but disables Clone.
		assertEquals("field Browse field Browse Music Data Portraits Characters Save", enabled());

		Path exe = new File(install, "BGMain.exe").toPath();
		Files.writeString(exe, Files.readString(exe).replace("hd0:\\music", ""));
		// Once the fields change, the window is expected to reflect the edited exe: Music is
		// disabled, and a source with a trailing separator still counts.
		onEdt(() -> { gui.sink.setText(sink.getPath()); gui.source.setText(install.getPath() + File.separator); return null; });
		assertEquals("field Browse field Browse Data Portraits Characters Save Clone", enabled());
	}

	@Test
	public void clonesAndHandsControlsBack() throws Exception {
		open(install.getPath());
		press("Music");
		press("Clone");
		// Clone runs in the background, and Cancel turning disabled again marks its end.
		await(() -> !gui.cancel.isEnabled());
		assertEquals(READY, enabled());
		assertEquals("Done", onEdt(() -> gui.progress.getString()));
		assertTrue(Files.readString(new File(sink, "data/AREA000A.bif").toPath()).startsWith("TO WHOM IT MAY CONCERN"));
		assertTrue(new File(sink, "music/Theme.acm").isFile());
		assertFalse(new File(sink, "save").exists());
		// The music reference comes out patched, as in BatchTest; in the stub exe it starts a
		// line.
		assertTrue(Files.readString(new File(sink, "BGMain.exe").toPath()).contains("\nmusic\0"));
	}

	@Test
	public void cancelStopsRunningClone() throws Exception {
		// Ten thousand empty data files make the clone long enough to cancel midway.
		for (int i = 0; i < 10000; ++i)
			new File(install, "data/" + i + ".bif").createNewFile();
		open(install.getPath());
		press("Clone");
		await(() -> gui.cancel.isEnabled() && sink.isDirectory());
		press("Cancel");
		await(() -> !gui.cancel.isEnabled());
		assertEquals(READY, enabled());
		String[] written = new File(sink, "data").list();
		// The data folder may not exist yet. Fewer than 10001 entries (these files plus
		// AREA000A.bif) shows that the clone stopped early.
		assertTrue(written == null || written.length < 10001);
	}

	@Test
	public void cancelAfterCloneEndedLeavesWindowWorking() throws Exception {
		open(install.getPath());
		press("Clone");
		AbstractButton cancel = find(gui.window.getContentPane(), AbstractButton.class, "Cancel");
		// pressed on the event thread after the clone has ended, before the window hears of it
		onEdt(() -> {
			// Blocking the event thread holds back any events queued by the finished clone, so the
			// click lands first; the extra half second lets whatever follows Done run before the
			// click.
			while (!"Done".equals(gui.progress.getString()))
				Thread.sleep(10);
			Thread.sleep(500);
			cancel.doClick();
			return null;
		});
		await(() -> !gui.cancel.isEnabled());
		assertEquals(READY, enabled());
	}

	@Test
	public void browsePutsApprovedFolderInItsField() throws Exception {
		open("");
		// An empty source leaves only the fields and Browse buttons enabled.
		assertEquals("field Browse field Browse", enabled());
		press("Browse");
		// The first Browse found is the source's, so the chosen folder must land in the source
		// field.
		JFileChooser chooser = dialogWith(JFileChooser.class);
		onEdt(() -> { chooser.setSelectedFile(install); chooser.approveSelection(); return null; });
		await(() -> gui.source.getText().equals(install.getPath()));
		assertEquals(READY, enabled());
	}

	@Test
	public void reportsErrorMidway() throws Exception {
		File log = new File("MultiInstallTool.err");
		// The log sits in the test JVM's working directory; deleting it first keeps an earlier
		// run's trace out of the check.
		log.delete();
		open(install.getPath());
		// The file is deleted after the window has opened, so Clone is enabled and the clone fails
		// partway.
		assertTrue(new File(install, "chitin.key").delete());
		press("Clone");
		JOptionPane message = dialogWith(JOptionPane.class);
		assertTrue(message.getMessage().toString().contains("chitin.key"));
		// Setting the value closes the option pane's dialog, letting the clone wind down to
		// Cancelled.
		onEdt(() -> { message.setValue(JOptionPane.OK_OPTION); return null; });
		await(() -> !gui.cancel.isEnabled() && "Cancelled".equals(gui.progress.getString()));
		assertEquals(READY, enabled());
		assertEquals("Cancelled", onEdt(() -> gui.progress.getString()));
		assertTrue(Files.readString(log.toPath()).contains("FileNotFoundException: chitin.key"));
	}
}
