/*
 * Copies a game install from a source directory to a sink directory on a SwingWorker background
 * thread, reporting progress, completion and errors through the MultiInstall callback. doClone
 * builds the list of names to copy from CloningData, the option flags and what exists in source,
 * and may write placeholder files for data entries. Where ln is available, the tree is mirrored as
 * symbolic links and only top-level files are copied. Otherwise, directories are copied too, and
 * the exe and ini are patched during the copy with FileSystem.copy.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.jdesktop.swingworker.SwingWorker;

/**bg stuff for the actual cloning*/
public final class CloneWorker extends SwingWorker<Object, Object> {
	
	private CloningData data;
	private File source, sink;
	/**
	 * Option flags from the caller; copyMusic is the only one doClone changes, and it is forced
	 * true when data is copied.
	 */
	private boolean copyMusic, copyData, copyCharacters, copyPortraits, copySave;
	private MultiInstall.ProgressCallback callback;

	/**
	 * @param source the source directory of the install
	 * @param sink the destination directory of the clone
	 * @param game the data of the installed game
	 */
	public CloneWorker(File source, File sink, CloningData game,
			boolean copyMusic, boolean copyData, boolean copyCharacters, boolean copyPortraits, boolean copySave,
			MultiInstall.ProgressCallback callback
	){
		this.data = game;
		this.source = source; this.sink = sink;
		this.copyMusic = copyMusic;
		this.copyData = copyData;
		this.copyCharacters = copyCharacters;
		this.copyPortraits = copyPortraits;
		this.copySave = copySave;
		this.callback = callback;
	}
	
	private void doClone() throws Exception {
		callback.madeProgress("Preparing sink location", 0);
		sink.mkdirs();

		// The whole source tree is first mirrored as symbolic links; the files copied later
		// replace their links, because FileSystem.copy deletes a link at the target before
		// writing.
		if(FileSystem.canLink()) FileSystem.link(source, sink);
		
		List<Object> toCopy = new LinkedList<Object>();
		List<String> nonsenseFiles = new LinkedList<String>();
		Map<File, FileSystem.Patch> patches = new HashMap<File, FileSystem.Patch>();
			
		// Entries are used only through toString(), as names looked up in source.
		toCopy.addAll(Arrays.asList(data.files));
		toCopy.addAll(Arrays.asList(CloningData.commonFiles));
		toCopy.add(data.exeName);
		if(data.iniName != null) toCopy.add(data.iniName);
		if(fileexists("dialogf.tlk")) toCopy.add("dialogf.tlk");
		if(copySave && fileexists("save")) toCopy.add("save");
		
		if(!FileSystem.canLink()) {
			if(copyPortraits && fileexists("portraits"))
				toCopy.add("portraits");

			if(copyCharacters && fileexists("characters"))
				toCopy.add("characters");

			if(copyData && fileexists("data")) {
				toCopy.add("data");
				if(fileexists("movies"))
					toCopy.add("movies");
				// Copying data also pulls in music, even when the Music box was unchecked.
				this.copyMusic = true;
			} else if(fileexists("data"))
				for(String s : source.listFiles(new CaseInsensitiveFileFilter("data"))[0].list())
					nonsenseFiles.add("data"+File.separator+s);

			if(copyMusic && fileexists("music")) toCopy.add("music");

			// copy_binary reads the bytes at each returned offset and accepts either getOldValueAt
			// or getNewValueAt, so an exe that is already patched copies again without a
			// PatchFailedException.
			patches.put(source.listFiles(new CaseInsensitiveFileFilter(data.exeName))[0], new FileSystem.BinaryPatch(){
				public int[] getPatchableOffsets() {
					if(copyData) return new int[0];

					List<Integer> offsets = new ArrayList<Integer>(3);
					offsets.add(data.maleTlkOffset);
					offsets.add(data.femaleTlkOffset);
					if(copyMusic)
						offsets.add(data.musicOffset);
					int[] offsetArray = new int[offsets.size()];
					for(int i = 0; i < offsetArray.length; ++i)
						offsetArray[i] = offsets.get(i);
					return offsetArray;
				}

				// Each old and new value has the same byte length, so the exe keeps its size: the
				// male path is 15 bytes, which is 10 characters plus five NULs.
				public byte[] getOldValueAt(int offset) {
					try {
						if(offset == data.maleTlkOffset)
							return "hd0:\\dialog.tlk".getBytes("US-ASCII");
						if(offset == data.femaleTlkOffset)
							return "hd0:\\dialogf.tlk".getBytes("US-ASCII");
						if(offset == data.musicOffset)
							return "hd0:\\music".getBytes("US-ASCII");
						return null;
					} catch (UnsupportedEncodingException e) {
						return null;
					}
				}
				public byte[] getNewValueAt(int offset) {
					try {
						if(offset == data.maleTlkOffset)
							return "dialog.tlk\0\0\0\0\0".getBytes("US-ASCII");
						if(offset == data.femaleTlkOffset)
							return "dialogf.tlk\0\0\0\0\0".getBytes("US-ASCII");
						if(offset == data.musicOffset)
							return "music\0\0\0\0\0".getBytes("US-ASCII");
						return null;
					} catch (UnsupportedEncodingException e) {
						return null;
					}
				}
			});
			
			// When data is copied, the source's canonical path is replaced by the sink's on every
			// line; otherwise the map is empty and the file is copied line by line unchanged.
			if(data.iniName != null) patches.put(source.listFiles(new CaseInsensitiveFileFilter(data.iniName))[0], new FileSystem.TextPatch(){
				public Map<String, String> getReplacements() {
					Map<String, String> replacements = new HashMap<String, String>();
					try {
						if(copyData)
							replacements.put(source.getCanonicalPath(), sink.getCanonicalPath());
					} catch (IOException e) {
					}
					return replacements;
				}
			});
		} else {
			// In link mode, directories stay as the links made above and only plain files are
			// copied.
			for(ListIterator<Object> li = toCopy.listIterator(); li.hasNext(); ) {
				String s = li.next().toString();
				if(new File(source, s).isDirectory())
					li.remove();
			}
		}

		// With 8 copies and 2 placeholders, totalSteps is 10; copy i=3 reports 30, placeholder i=1
		// reports 100*(1+8)/10 = 90.
		final int totalSteps = toCopy.size() + nonsenseFiles.size();

		for(int i = 0; i < toCopy.size(); ++i) {
			if(this.isCancelled()) return;

			callback.madeProgress("Copying "+toCopy.get(i), i*100/totalSteps);
			
			File f = null;
			try {
				// A name with no match in source becomes a FileNotFoundException, which
				// doInBackground passes to reportException.
				f = source.listFiles(new CaseInsensitiveFileFilter(toCopy.get(i).toString()))[0];
			} catch(ArrayIndexOutOfBoundsException ex) {
				throw new FileNotFoundException(toCopy.get(i).toString());
			}
			FileSystem.Patch patch = FileSystem.COPY_VERBATIM;
			// The key lookup works because File equality compares paths, and the same filter on
			// the same source yields the same path as when the patch was registered.
			if(patches.containsKey(f)) patch = patches.get(f);
			FileSystem.copy(f, sink, patch);
		}
		
		for(int i = 0; i < nonsenseFiles.size(); ++i) {
			if(this.isCancelled()) return;
			
			callback.madeProgress("Writing nonsense instead of copying "+nonsenseFiles.get(i), 100*(i+toCopy.size())/totalSteps);
			
			File f = new File(sink, nonsenseFiles.get(i));
			f.getParentFile().mkdirs();
			BufferedWriter bw = new BufferedWriter(new FileWriter(f));
			try {
				String[] lines = { "TO WHOM IT MAY CONCERN", "Hello.", "Regards,", "The MultiInstall Tool" };
				for(String line: lines) {
					bw.write(line);
					bw.newLine();
				}
				bw.flush();
			} finally {
				bw.close();
			}
		}
	}

	/* (non-Javadoc)
	 * @see org.jdesktop.swingworker.SwingWorker#doInBackground()
	 */
	@Override
	public Object doInBackground() throws Exception {
		try {
			// A cancelled clone returns early from doClone, so finished() is still called.
			doClone();
			callback.finished();
		} catch(Exception e) {
			callback.reportException(e);
		}
		return null;
	}
	
	private boolean fileexists(String path) {
		// True when at least one entry directly inside source matches the name through
		// CaseInsensitiveFileFilter.
		return source.listFiles(new CaseInsensitiveFileFilter(path)).length > 0;
	}
}
