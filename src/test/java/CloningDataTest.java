/*
 * Checks CloningData.instanceFor on a copy of the stub install. The exe must be found whatever the
 * case of its name, a missing music reference must give -1, and a missing tlk reference must fail.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CloningDataTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private File install;
	private Path exe;

	@Before
	public void setUp() throws Exception {
		install = StubInstall.copyInto(tmp.getRoot());
		exe = new File(install, "BGMain.exe").toPath();
	}

	@Test
	public void findsExeNamedInAnotherCase() throws Exception {
		Files.move(exe, exe.resolveSibling("bgmain.EXE"));
		CloningData game = CloningData.instanceFor(install);
		assertEquals("baldur.ini", game.iniName);
		// The expected offsets are searched in the renamed file itself, so they hold whatever the
		// stub contains.
		String text = Files.readString(exe.resolveSibling("bgmain.EXE"));
		assertEquals(text.indexOf("hd0:\\dialog.tlk"), game.maleTlkOffset);
		assertEquals(text.indexOf("hd0:\\dialogf.tlk"), game.femaleTlkOffset);
		assertEquals(text.indexOf("hd0:\\music"), game.musicOffset);
	}

	@Test
	public void musicOffsetIsMinusOneWithoutMusicReference() throws Exception {
		Files.writeString(exe, Files.readString(exe).replace("hd0:\\music", ""));
		assertEquals(-1, CloningData.instanceFor(install).musicOffset);
	}

	@Test(expected = Exception.class)
	public void refusesExeWithoutTlkReference() throws Exception {
		// Removing "hd0:\dialogf.tlk" leaves "hd0:\dialog.tlk" in place, since neither string
		// holds the other, so the failure comes from the female check alone.
		Files.writeString(exe, Files.readString(exe).replace("hd0:\\dialogf.tlk", ""));
		CloningData.instanceFor(install);
	}
}
