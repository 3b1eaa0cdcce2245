import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;

/**
 * Does operations on files and directories. Copying, linking, etc.
 */
public class FileSystem {
	
	/**<code>Patch</code>es describe way to alter files, and they are applied while copying.*/
	public static interface Patch {}
	/**A <code>BinaryPatch</code> applies replacements on binary files while copying. It can insert, delete and change bytes.*/
	public static interface BinaryPatch extends Patch {
		/**Return all offsets of all bytes which may be/must be patched while copying.*/
		public int[] getPatchableOffsets();
		/**Assure that the code at the given offset is valid, returns an Array of bytes which describes the valid value.*/
		public byte[] getOldValueAt(int offset);
		/**Return replacement value by the old value at the given offset.*/ 
		public byte[] getNewValueAt(int offset);
	}
	/**A <code>TextPatch</code> applies String replacements on text files during copying.*/
	public static interface TextPatch extends Patch  {
		public Map<String, String> getReplacements();
	}
	/**A patch which doesn't change anything on copying.*/
	static public final Patch COPY_VERBATIM = new Patch(){};
	
	private static final int BUFFSIZE = 30*1024*1024;
	
	/**Copy file by source to sink, path to sink might be created. Apply given patch on copying.
	 * 
	 * @param source path to file or directory which should be copied
	 * @param sink path to target (or its parent directory) where one or more files are to be copied to
	 * @param patch changes which should be applied to files while copying
	 * @throws IOException
	 * @throws FileNotFoundException
	 * @throws PatchFailedException
	 */
	public static void copy(File source, File sink, Patch patch) throws IOException, FileNotFoundException, PatchFailedException {
		// get a valid sink
		if(sink.isDirectory()) {
			File target = new File(sink, source.getName());
			// a directory that the sink already holds is copied into, not nested in
			if(!source.isDirectory() || !target.isDirectory()) {
				copy(source, target, patch);
				return;
			}
			sink = target;
		}
		
		// copy files in directory
		if(source.isDirectory()) {
			if(sink.exists() && !sink.isDirectory())
				throw new IOException();
			sink.mkdirs();
			for(File sub : source.listFiles())
				copy(sub, sink, patch);
			return;
		}
		
		// if this is a file and target directory does not exist, it will be created.
		if(!sink.exists() && sink.getParentFile() != null)
			sink.getParentFile().mkdirs();
		// a link at the sink is replaced, not written through to the file it points at
		if(Files.isSymbolicLink(sink.toPath()))
			sink.delete();
		
		// search for suitable patch method
		if(patch instanceof BinaryPatch) {
			copy_binary(source, sink, (BinaryPatch) patch);
		} else if (patch instanceof TextPatch) {
			copy_textually(source, sink, (TextPatch) patch);
		} else {
			copy_binary(source, sink, new BinaryPatch(){
				public int[] getPatchableOffsets() { return new int[0]; }
				public byte[] getOldValueAt(int offset) { return new byte[0]; }
				public byte[] getNewValueAt(int offset) { return new byte[0]; }
			});
		}
	}

	private static void copy_binary(File source, File sink, BinaryPatch patch) throws IOException, FileNotFoundException, PatchFailedException {
		InputStream is = new FileInputStream(source);
		OutputStream os = new FileOutputStream(sink);
		try {
			// transform the patchables[] to a sorted array of offsets, with the end included
			int[] offsets, patchables = patch.getPatchableOffsets();
			offsets = new int[patchables.length+1];
			for(int i = 0; i < patchables.length; ++i)
				offsets[i] = patchables[i];
			offsets[patchables.length] = (int) source.length();
			int last = 0;
			Arrays.sort(offsets);
		
			for(int offset : offsets) {
				// copy from last to off
				for(int size; (size = offset-last) > 0; last += size) {
					if(size > BUFFSIZE)
						size = BUFFSIZE;
					byte[] transfer = new byte[size];
					is.read(transfer);
					os.write(transfer);
				}
				if(offset == (int) source.length())
					break;
			
				// patch value at offset
				byte[] expected = patch.getOldValueAt(offset);
				byte[] replacement = patch.getNewValueAt(offset);
				byte[] got = new byte[expected.length];
				is.read(got);
				if(!Arrays.equals(got, expected) && !Arrays.equals(got, replacement))
					throw new PatchFailedException(source.getName(), expected, got);
				os.write(replacement);
				last += got.length;
			}
		} finally {
			is.close();
			os.close();
		}
	}
	
	private static void copy_textually(File source, File sink, TextPatch patch) throws IOException, FileNotFoundException {
		BufferedReader in = new BufferedReader(new FileReader(source));
		BufferedWriter out = new BufferedWriter(new FileWriter(sink));
		try {
			Map<String, String> replacements = patch.getReplacements();
			String line;
			while ((line = in.readLine()) != null) {
				for(String word : replacements.keySet())
					line = line.replace(word, replacements.get(word));
				out.write(line);
				out.newLine();
			}
		} finally {
			in.close();
			out.close();
		}
	}
	
	static private boolean checkedLinkingBefore = false;
	static private boolean canLink;
	/**@return true if we have a known linker which works on the given operating system*/
	static public boolean canLink() {
		if(!checkedLinkingBefore) {
			checkedLinkingBefore = true;
			
			try {
				Runtime.getRuntime().exec(new String[]{"ln"});
				canLink = true;
			} catch (Exception e) {
				canLink = false;
			}
		}
		return canLink;
	}
	
	static public String[] listAllFiles(File directory) {
		LinkedList<String> files = new LinkedList<String>();
		for(File dir: directory.listFiles())
			if(dir.isDirectory()) {
				for(String path : listAllFiles(dir))
					files.add(directory.getName() + File.separator + path);
			} else {
				files.add(directory.getName() + File.separator + dir.getName());
			}
		return files.toArray(new String[0]);
	}
	
	/**
	 * Link all files and directories - recursively - of 'source' into 'target' recursively. 
	 * @param source
	 * @param target
	 */
	static public void link(File source, File target) throws IOException {
		link(source, target, true);
	}
	
	/**
	 * Link 'source' into 'target'; directories are recursed only if 'recursive' is set. 
	 * @param source
	 * @param target
	 * @param recursive
	 */
	static public void link(File source, File target, boolean recursive) throws IOException {
		if(source.isDirectory() && recursive) {
			target.mkdir();
			
			for(File child : source.listFiles())
				link(child, new File(target, child.getName()), true);
		} else {
			// waits, so that files copied over the links later are not written through them
			try {
				Runtime.getRuntime().exec(new String[] { "ln", "-s", source.getAbsolutePath(), target.getPath() }).waitFor();
			} catch (InterruptedException e) {
				// cancelled: the remaining links are made without waiting, and nothing is copied over them
				Thread.currentThread().interrupt();
			}
		}
	}
	
	static public final class PatchFailedException extends Exception {
		
		public final String expectedValue, gotValue, filename;
		
		public PatchFailedException(String filename, byte[] expected, byte[] got) {
			this.filename = filename;
			expectedValue = new String(expected);
			gotValue = new String(got);
		}
		
		@Override
		public String toString() {
			return "PatchFailedException in "+filename+" expected "+expectedValue+" got "+gotValue;
		}
		
	}
}
