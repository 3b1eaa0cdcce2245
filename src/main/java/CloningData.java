import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**The data of the installed game: its exe, ini and own files, and where its exe holds the references a clone patches.*/
public final class CloningData {

	/**Files every supported game has; each clone gets its own.*/
	static String[] commonFiles = { "chitin.key", "dialog.tlk" };

	/**The supported games, one row each: exe, ini, the game's own files.*/
	private static final String[][] GAMES = {
		{ "BGMain.exe", "baldur.ini", "BGConfig.exe" },
		{ "Baldur.exe", "baldur.ini", "Config.exe" },
		{ "IDMain.exe", "icewind.ini", "Config.exe" },
	};

	String[] files;
	String exeName;
	String iniName;
	int maleTlkOffset;
	int femaleTlkOffset;
	/**-1 where the exe holds no music reference.*/
	int musicOffset;

	/**
	 * @param installFolder the folder of an installed game
	 * @throws Exception where the folder is missing, holds no supported exe, or the exe lacks a tlk reference
	 */
	static CloningData instanceFor(File installFolder) throws Exception {
		if (!installFolder.isDirectory())
			throw new FileNotFoundException(installFolder.getPath());
		for (String[] game : GAMES) {
			File[] exe = installFolder.listFiles(new CaseInsensitiveFileFilter(game[0]));
			if (exe.length == 0)
				continue;
			// ISO-8859-1 maps each byte to one char, so string indexes are byte offsets
			String bytes = new String(Files.readAllBytes(exe[0].toPath()), "ISO-8859-1");
			CloningData data = new CloningData();
			data.exeName = game[0];
			data.iniName = game[1];
			data.files = Arrays.copyOfRange(game, 2, game.length);
			data.maleTlkOffset = bytes.indexOf("hd0:\\dialog.tlk");
			data.femaleTlkOffset = bytes.indexOf("hd0:\\dialogf.tlk");
			data.musicOffset = bytes.indexOf("hd0:\\music");
			if (data.maleTlkOffset == -1 || data.femaleTlkOffset == -1)
				throw new IOException(exe[0].getName() + " holds no reference to dialog.tlk and dialogf.tlk");
			return data;
		}
		throw new FileNotFoundException("No supported game in " + installFolder.getPath());
	}
}
