/*
 * Drives a CloneWorker that copies from a source directory to a sink directory, with separate
 * flags for music, data, characters, portraits and save. main parses the options; with --batch it
 * runs the worker to completion on the calling thread, and otherwise it opens a Swing window. In
 * the window, caret listeners rebuild CloningData from the source path and enable each checkbox
 * and the Clone action to match. Clone locks the controls and starts a worker, and the worker's
 * DONE state change hands them back through reenableGUI. Progress and failures reach the user
 * through one of two ProgressCallback implementations.
 */
import jargs.gnu.CmdLineParser;
import jargs.gnu.CmdLineParser.Option;
import jargs.gnu.CmdLineParser.OptionException;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import org.jdesktop.swingworker.SwingWorker;

public final class MultiInstall {
	
	/**
	 * Set once in main from -v/--verbose. It is read by batchCallback, so verbose console output
	 * also appears in GUI mode.
	 */
	static boolean verbose;

	public static void main(String[] args) {
		CmdLineParser parser = new CmdLineParser();
		Option batch = parser.addBooleanOption("batch");
		Option source = parser.addStringOption("source");
		Option sink = parser.addStringOption("sink");
		Option music = parser.addBooleanOption("copy-music");
		Option characters = parser.addBooleanOption("copy-characters");
		Option data = parser.addBooleanOption("copy-data");
		Option save = parser.addBooleanOption("copy-save");
		Option portraits = parser.addBooleanOption("copy-portraits");
		// This local Option shadows the static field, which is why the field is written below as
		// MultiInstall.verbose.
		Option verbose = parser.addBooleanOption('v', "verbose");
		try {
			parser.parse(args);
		}
		catch (OptionException e) {
			// Bad options print the parser message and exit with status 2. The other exit statuses
			// are 1 for any exception below and 3 from batchCallback.reportException.
			System.err.println(e.getMessage());
			printUsage();
			System.exit(2);
		}
		
		// A missing --source or --sink falls back to an empty string, so the File built from it is
		// relative to the working directory.
		String source_path = (String) parser.getOptionValue(source, "");
		String sink_path = (String) parser.getOptionValue(sink, "");
		Boolean copy_music = (Boolean) parser.getOptionValue(music, false);
		Boolean copy_characters = (Boolean) parser.getOptionValue(characters, false);
		Boolean copy_data = (Boolean) parser.getOptionValue(data, false);
		Boolean copy_save = (Boolean) parser.getOptionValue(save, false);
		Boolean copy_portraits = (Boolean) parser.getOptionValue(portraits, false);
		MultiInstall.verbose = (Boolean) parser.getOptionValue(verbose, false);
		
		try {
			if ((Boolean) parser.getOptionValue(batch, false)) {
				CloningData clonedata = CloningData.instanceFor(new File(source_path));
				CloneWorker worker = new CloneWorker(new File(source_path),
						 new File(sink_path),
						 clonedata, 
						 copy_music, 
						 copy_data, 
						 copy_characters, 
						 copy_portraits, 
						 copy_save,
						 batchCallback);
				worker.execute();
				// Blocks main until the worker ends. A failure rethrown by get lands in the catch
				// below and exits with status 1, unless reportException has already exited with 3.
				worker.get();
			}
			else {
				new MultiInstall(source_path, sink_path, copy_music, copy_characters, copy_data, copy_save, copy_portraits);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	private static void printUsage() {
		System.err.println("Please see the readme for usage information.");
	}

	public MultiInstall(String sourceDir, String sinkDir, boolean copyMusic, boolean copyCharacters, boolean copyData, boolean copySave, boolean copyPortraits)
			throws Exception {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e) {
			// If there's a failure, try to proceed anyway.
		}
		new MultiGUI(this);
		// Listeners are attached before the initial text is set, so the fields are watched from
		// their first value onward.
		this.source.addCaretListener(updateSource);
		this.sink.addCaretListener(updateSink);
		this.source.setText(sourceDir);
		this.sink.setText(sinkDir);
		this.music.setSelected(copyMusic);
		this.characters.setSelected(copyCharacters);
		this.data.setSelected(copyData);
		this.save.setSelected(copySave);
		this.portraits.setSelected(copyPortraits);
		// Runs the source check once by hand, and it chains into the sink check. The checkboxes
		// and Clone then match the command-line paths before the window is shown.
		updateSource.caretUpdate(null);
		window.pack();
		window.setVisible(true);
	}

	/**
	 * Null whenever the current source path could not be turned into CloningData. Clone stays
	 * disabled while it is null.
	 */
	private CloningData clonedata = null;
	/**
	 * Non-null only while a clone started from the window is running or has not yet been handed
	 * back by reenableGUI.
	 */
	private CloneWorker worker = null;
	
	/**
	 * Passed to listFiles in updateSource. A checkbox stays disabled when its filter matches
	 * nothing in the source directory.
	 */
	private FileFilter musicFilter     = new CaseInsensitiveFileFilter("music");
	private FileFilter dataFilter      = new CaseInsensitiveFileFilter("data");
	private FileFilter portraitsFilter = new CaseInsensitiveFileFilter("portraits");
	private FileFilter charactersFilter= new CaseInsensitiveFileFilter("characters");
	private FileFilter saveFilter      = new CaseInsensitiveFileFilter("save");
	
	public JTextField source;
	public JTextField sink;
	public JProgressBar progress;
	public JFrame window;
	public JCheckBox music;
	public JCheckBox data;
	public JCheckBox portraits;
	public JCheckBox characters;
	public JCheckBox save;
	public Action browseForSource = new AbstractAction() {
		private JFileChooser jfc= new JFileChooser();
		public void actionPerformed(ActionEvent e) {
			jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			int output = jfc.showOpenDialog(window);
			if (output == JFileChooser.APPROVE_OPTION) {
				source.setText(jfc.getSelectedFile().getPath());
			}
		}	
	};
	public Action browseForSink = new AbstractAction() {
		private JFileChooser jfc= new JFileChooser();
		public void actionPerformed(ActionEvent e) {
			jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			int output = jfc.showOpenDialog(window);
			if (output == JFileChooser.APPROVE_OPTION) {
				sink.setText(jfc.getSelectedFile().getPath());
			}
		}	
	};
	public Action doClone = new AbstractAction() {
		public void actionPerformed(ActionEvent arg0) {
			//it's possible that our checkboxes have been disabled
			boolean adj_portraits = portraits.isEnabled() && portraits.isSelected();
			boolean adj_music = music.isEnabled() && music.isSelected();
			boolean adj_data = data.isEnabled() && data.isSelected();
			boolean adj_save = save.isEnabled() && save.isSelected();
			boolean adj_characters = characters.isEnabled() && characters.isSelected();
			source.setEnabled(false);
			browseForSource.setEnabled(false);
			sink.setEnabled(false);
			browseForSink.setEnabled(false);
			doClone.setEnabled(false);
			music.setEnabled(false);
			data.setEnabled(false);
			characters.setEnabled(false);
			portraits.setEnabled(false);
			save.setEnabled(false);
			cancel.setEnabled(true);
			// The worker is kept in a field so that cancel, reenableGUI and interactiveCallback
			// can reach it.
			worker = new CloneWorker(new File(source.getText()), new File(sink.getText()), 
									 clonedata, 
									 adj_music, 
									 adj_data, 
									 adj_characters, 
									 adj_portraits, 
									 adj_save,
									 interactiveCallback);
			worker.addPropertyChangeListener(progressUpdater);
			worker.execute();
		}
	};
	public Action cancel = new AbstractAction() {
		{setEnabled(false);}
		public void actionPerformed(ActionEvent e) {
			// false where the worker has already ended; its DONE event then hands the controls back
			worker.cancel(true);
		}
	};

	public CaretListener updateSource = new CaretListener() {
		public void caretUpdate(CaretEvent arg0) {
			File f = new File(source.getText());
			try {
				// Any exception, for example from a path that does not exist, leaves clonedata
				// null, which disables every checkbox and Clone.
				clonedata = CloningData.instanceFor(f);
			} catch (Exception e) {
				clonedata = null;
			}
			// Music also needs a musicOffset other than -1. Save is the only option that stays
			// available when FileSystem.canLink() is true.
			music.setEnabled(clonedata != null &&
							 clonedata.musicOffset != -1 &&
							 f.listFiles(musicFilter).length != 0 && 
							 !FileSystem.canLink());
			data.setEnabled(clonedata != null &&
					        f.listFiles(dataFilter).length != 0 &&
				            !FileSystem.canLink());
			portraits.setEnabled(clonedata != null &&
					             f.listFiles(portraitsFilter).length != 0 &&
					             !FileSystem.canLink());
			characters.setEnabled(clonedata != null && 
								  f.listFiles(charactersFilter).length != 0 &&
								  !FileSystem.canLink());
			save.setEnabled(clonedata != null &&
							f.listFiles(saveFilter).length != 0);
			// Re-evaluates Clone, because that depends on the clonedata just recomputed and not
			// only on the sink text.
			updateSink.caretUpdate(arg0);
		}
	};
	public CaretListener updateSink = new CaretListener() {
		public void caretUpdate(CaretEvent arg0) {
			File f = new File(sink.getText());
			// Example: a sink path naming an existing regular file disables Clone, while a path
			// that does not exist yet enables it.
			doClone.setEnabled(clonedata != null && 
							   (f.isDirectory() || !f.exists()));
		}
	};
	final PropertyChangeListener progressUpdater = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent arg0) {
			// The worker's state turns DONE once it has ended well, failed or been cancelled.
			if (arg0.getNewValue() == SwingWorker.StateValue.DONE)
				reenableGUI();
			try {
				// Other property values that are not Integers are ignored by the catch below.
				int percentProgress = (Integer) arg0.getNewValue();
				progress.setValue(percentProgress);
				progress.revalidate();
			} catch (ClassCastException e) {
				//we don't care
			}
		}
	};


	public interface ProgressCallback {
		void madeProgress(String description, int percent);
		void reportException(Exception e);
		void finished();
	}

	void reenableGUI() {
		// Does nothing until the worker has finished; progressUpdater calls it when the worker is done.
		if (worker != null && worker.isDone()) {
			// Detaching the listener before dropping the worker keeps later events from a finished
			// worker away from the window.
			worker.removePropertyChangeListener(progressUpdater);
			worker = null;
			cancel.setEnabled(false);
			source.setEnabled(true);
			browseForSource.setEnabled(true);
			sink.setEnabled(true);
			browseForSink.setEnabled(true);		
			// The checkboxes and Clone are not simply switched back on. The source check
			// recomputes them for the current paths.
			updateSource.caretUpdate(null);
		}
	}

	static void logException(Exception e) {
		try {
			// Opened with append false, so the file in the working directory keeps only the latest
			// exception. If it cannot be opened, the trace still goes to stderr below.
			PrintWriter writer = new PrintWriter(new FileOutputStream("MultiInstallTool.err", false));
			e.printStackTrace(writer);
			writer.close();
		}
		catch (FileNotFoundException fnfe) {}
		
		e.printStackTrace();
	
	}
	//batch mode callbacks
	private static ProgressCallback batchCallback = new ProgressCallback() {	
		public void reportException(Exception e) {
			logException(e);
			// Batch mode stops at the first reported exception with status 3, so the blocked get
			// in main never returns.
			System.exit(3);
		}		
		public void madeProgress(String description, int percent) {
			// With verbose, prints lines such as "42% :" followed by the description.
			if (MultiInstall.verbose)
				System.out.println(percent + "%"+ " :" + description);
		}		
		public void finished() {
		}
	};
	//GUI mode callbacks
	private ProgressCallback interactiveCallback = new ProgressCallback() {		
		public void madeProgress(String description, int percent) {
			progress.setString(description);
			progress.setValue(percent);
			// Forwards to the batch callback so that verbose mode also echoes progress to the
			// console.
			batchCallback.madeProgress(description, percent);
		}		
		public void finished() {
			// Reports completion at 100%; the controls come back once the worker is done.
			madeProgress("Done", 100);
		}
		public void reportException(Exception e) {
			// Shows the error, stops the worker and logs it. The controls come back through
			// progressUpdater once the cancelled worker reaches DONE.
			JOptionPane.showMessageDialog(window, e.toString());
			worker.cancel(true);
			logException(e);
			progress.setString("Cancelled");
		}
	};

}
