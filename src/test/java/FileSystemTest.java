/*
 * Tests FileSystem helpers on temporary files: a binary patch must refuse bytes it does not
 * expect, and listAllFiles must list every file below a folder.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSystemTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test(expected = FileSystem.PatchFailedException.class)
	public void binaryPatchRefusesUnexpectedBytes() throws Exception {
		File source = tmp.newFile("source");
		Files.writeString(source.toPath(), "abcdef");
		// At offset 2 the source holds "cd", not the expected "xy", so copy must throw
		// PatchFailedException.
		FileSystem.copy(source, new File(tmp.getRoot(), "sink"), new FileSystem.BinaryPatch() {
			public int[] getPatchableOffsets() { return new int[] { 2 }; }
			public byte[] getOldValueAt(int offset) { return "xy".getBytes(); }
			public byte[] getNewValueAt(int offset) { return "zz".getBytes(); }
		});
	}

	@Test
	public void listAllFilesListsFilesBelowFolder() throws Exception {
		File install = StubInstall.copyInto(tmp.getRoot());
		String[] files = FileSystem.listAllFiles(install);
		// Sorting fixes the order. Uppercase sorts first, so BGConfig.exe comes before BGMain.exe
		// and before the lowercase names. Each path starts with the listed folder's own name.
		Arrays.sort(files);
		assertEquals(12, files.length);
		assertEquals("install" + File.separator + "BGConfig.exe", files[0]);
		assertTrue(Arrays.asList(files).contains(
				"install" + File.separator + "data" + File.separator + "AREA000A.bif"));
	}
}
