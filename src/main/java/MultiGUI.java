/*
 * Builds the tool's window and hands each input widget to the MultiInstall model, which reads the
 * fields, checkboxes and progress bar through its own fields. Buttons take their actions, and the
 * text fields their caret listeners, from the model. Rows for source, sink, option checkboxes and
 * buttons are stacked above a progress bar. The finished frame is stored in model.window and is
 * neither packed nor shown in this constructor.
 */
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

/**Wraps the GUI elements*/
public class MultiGUI {
	public MultiGUI(final MultiInstall model){
		JPanel sourcePane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		sourcePane.add(new JLabel("Source:"));
		JTextField sourceField = new JTextField(50);
		// The model's fields are assigned during construction, so anything reading them before
		// this constructor has run finds no widget.
		model.source = sourceField;
		// A caret listener fires on every caret move, including each typed character, so the
		// source path is updated as it is edited.
		sourceField.addCaretListener(model.updateSource);
		sourcePane.add(sourceField);
		JButton source = new JButton(model.browseForSource);
		source.setText("Browse");
		sourcePane.add(source);
		
		JPanel sinkPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		sinkPane.add(new JLabel("Sink:"));
		JTextField sinkField = new JTextField(50);
		sinkField.addCaretListener(model.updateSink);
		model.sink = sinkField;
		sinkPane.add(sinkField);
		JButton sink = new JButton(model.browseForSink);
		sink.setText("Browse");
		sinkPane.add(sink);
		
		// Two rows with columns computed as needed: the five boxes fill three columns, with three
		// in the first row and two in the second.
		JPanel checksPane = new JPanel(new GridLayout(2,0));
		JCheckBox musicCheck = new JCheckBox("Music");
		checksPane.add(musicCheck);
		model.music = musicCheck;
		JCheckBox dataCheck = new JCheckBox("Data");
		checksPane.add(dataCheck);
		model.data = dataCheck;
		JCheckBox portraitsCheck = new JCheckBox("Portraits");
		checksPane.add(portraitsCheck);
		model.portraits = portraitsCheck;
		JCheckBox charactersCheck = new JCheckBox("Characters");
		checksPane.add(charactersCheck);
		model.characters = charactersCheck;
		JCheckBox saveCheck = new JCheckBox("Save");
		checksPane.add(saveCheck);
		model.save = saveCheck;
		
		JPanel buttonsPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton cancelButton = new JButton(model.cancel);
		cancelButton.setText("Cancel");
		buttonsPane.add(cancelButton);
		JButton clone = new JButton(model.doClone);
		clone.setText("Clone");
		buttonsPane.add(clone);
		
		JProgressBar statusBar = new JProgressBar();
		statusBar.setStringPainted(true);
		model.progress = statusBar;
		
		JPanel mainPane = new JPanel(new GridLayout(4,1));
		mainPane.add(sourcePane);
		mainPane.add(sinkPane);
		mainPane.add(checksPane);
		mainPane.add(buttonsPane);
		
		JFrame mainFrame = new JFrame("Multi-Install Tool");
		mainFrame.setLayout(new BorderLayout());
		// Closing disposes only this frame rather than exiting the JVM.
		mainFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		mainFrame.add(mainPane, BorderLayout.CENTER);
		mainFrame.add(statusBar, BorderLayout.PAGE_END);
		model.window = mainFrame;
	}
}
