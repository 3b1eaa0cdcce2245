/*
 * Runs MultiInstall's command line in a child JVM against a fresh copy of the stub install, then
 * checks the exit status, the merged output and the files left in the sink. run builds the command
 * and captures everything the child prints into a file. runBatch adds the batch source and sink
 * options and a PATH on which no program can be found; linksInstallWhereLnIsFound uses a system
 * PATH instead. Each test gets its own temporary folder, which is also the child's working
 * directory.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**The command line, run in a child JVM as users start it.*/
public class BatchTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File install, sink;
	private String output;

	@Before
	public void setUp() throws Exception {
		install = StubInstall.copyInto(tmp.getRoot());
		sink = new File(tmp.getRoot(), "sink");
	}

	/**Runs MultiInstall with the given PATH in the temporary folder and returns its exit status.*/
	private int run(String path, String... args) throws Exception {
		// The child starts with the test JVM's own java executable and class path, so it sees the
		// same compiled classes.
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "MultiInstall"));
		command.addAll(Arrays.asList(args));
		File log = new File(tmp.getRoot(), "output");
		ProcessBuilder builder = new ProcessBuilder(command).directory(tmp.getRoot())
				.redirectErrorStream(true).redirectOutput(log);
		builder.environment().put("PATH", path);
		int status = builder.start().waitFor();
		output = Files.readString(log.toPath());
		return status;
	}

	private int runBatch(String... options) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList(
				"--batch", "--source", install.getPath(), "--sink", sink.getPath()));
		args.addAll(Arrays.asList(options));
		// The PATH names a folder that is never created, so the child finds no program on it.
		return run(new File(tmp.getRoot(), "no-linker").getPath(), args.toArray(new String[0]));
	}

	private static String read(File dir, String name) throws Exception {
		return Files.readString(new File(dir, name).toPath());
	}

	@Test
	public void copiesDataAndRewritesIniPath() throws Exception {
		assertEquals(0, runBatch("--copy-data", "-v"));
		for (String name : new String[] { "data/AREA000A.bif", "movies/INTRO.MVE", "music/Theme.acm", "dialogf.tlk", "chitin.key" })
			assertEquals(name, read(install, name), read(sink, name));
		// The copied ini must point HD0: at the sink's canonical path, which must end the line.
		assertTrue(read(sink, "baldur.ini").contains("HD0:=" + sink.getCanonicalPath() + "\n"));
		assertArrayEquals(Files.readAllBytes(new File(install, "BGMain.exe").toPath()),
				Files.readAllBytes(new File(sink, "BGMain.exe").toPath()));
		assertTrue(output, output.contains("0% :Preparing sink location\n"));
		// (?s) lets .* span lines, so this finds, anywhere in the output, a line holding a
		// percentage followed by ":Copying data".
		assertTrue(output, output.matches("(?s).*\n\\d+% :Copying data\n.*"));
	}

	@Test
	public void writesPlaceholdersAndPatchesExeWithoutData() throws Exception {
		// Without --copy-data the data files become placeholder text and no movies folder is made.
		// The chosen folders are copied as they are, and the ini is left untouched.
		assertEquals(0, runBatch("--copy-music", "--copy-save", "--copy-portraits", "--copy-characters"));
		assertTrue(read(sink, "data/AREA000A.bif").startsWith("TO WHOM IT MAY CONCERN"));
		assertFalse(new File(sink, "movies").exists());
		for (String name : new String[] { "music/Theme.acm", "save/000000-Quick-Save.txt", "portraits/Player1.bmp", "characters/Player1.chr" })
			assertEquals(name, read(install, name), read(sink, name));
		assertEquals(read(install, "baldur.ini"), read(sink, "baldur.ini"));

		CloningData game = CloningData.instanceFor(install);
		String exe = read(sink, "BGMain.exe");
		assertEquals(new File(install, "BGMain.exe").length(), exe.length());
		// Each reference loses its "hd0:\" prefix and is padded with NULs to its old length.
		// "hd0:\dialog.tlk" is 15 chars, so it becomes "dialog.tlk" plus five NULs; likewise 16
		// chars for dialogf.tlk and 10 for music.
		assertEquals("dialog.tlk\0\0\0\0\0", exe.substring(game.maleTlkOffset, game.maleTlkOffset + 15));
		assertEquals("dialogf.tlk\0\0\0\0\0", exe.substring(game.femaleTlkOffset, game.femaleTlkOffset + 16));
		assertEquals("music\0\0\0\0\0", exe.substring(game.musicOffset, game.musicOffset + 10));

		// The placeholders must still be written when the folder is named Data; a fresh sink keeps
		// the first clone's files out of the check.
		assertTrue(new File(install, "data").renameTo(new File(install, "Data")));
		sink = new File(tmp.getRoot(), "sink2");
		assertEquals(0, runBatch());
		assertTrue(read(sink, "data/AREA000A.bif").startsWith("TO WHOM IT MAY CONCERN"));
	}

	@Test
	public void refusesBadInput() throws Exception {
		// The test expects status 2 for an unknown option, 1 for a folder with no supported game,
		// and 3 for an install missing chitin.key. In that last case the stack trace goes to
		// MultiInstallTool.err in the working directory.
		assertEquals(2, runBatch("--copy-everything"));
		assertTrue(output, output.contains("see the readme"));

		install = tmp.newFolder("empty");
		assertEquals(1, runBatch());

		// Returns to the stub copy made in setUp.
		install = new File(tmp.getRoot(), "install");
		assertTrue(new File(install, "chitin.key").delete());
		assertEquals(3, runBatch());
		assertTrue(read(tmp.getRoot(), "MultiInstallTool.err").contains("FileNotFoundException: chitin.key"));
	}

	@Test
	public void linksInstallWhereLnIsFound() throws Exception {
		// The relative source and sink resolve against the child's working directory, which is the
		// temporary folder.
		assertEquals(0, run("/usr/bin:/bin", "--batch", "--source", "install", "--sink", "sink"));
		File link = new File(sink, "data/AREA000A.bif");
		assertTrue(Files.isSymbolicLink(link.toPath()));
		// The link must resolve to the install's own file, while the exe, being patched, must be a
		// real file.
		assertEquals(new File(install, "data/AREA000A.bif").toPath().toRealPath(), link.toPath().toRealPath());
		assertTrue(Files.isRegularFile(new File(sink, "BGMain.exe").toPath(), LinkOption.NOFOLLOW_LINKS));
		// Linking must leave the install's files as the stub had them.
		assertEquals(read(new File(System.getProperty("basedir"), "stubs/install"), "chitin.key"), read(install, "chitin.key"));
	}
}
