import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;

/**Copies of stubs/install for the tests to work on.*/
final class StubInstall {

	/**Copies stubs/install into dir, its ini's HD0: set to the copy's path, and returns the copy.*/
	static File copyInto(File dir) throws Exception {
		FileSystem.copy(new File(System.getProperty("basedir"), "stubs/install"), dir, FileSystem.COPY_VERBATIM);
		File install = new File(dir, "install");
		Path ini = new File(install, "baldur.ini").toPath();
		String path = Matcher.quoteReplacement(install.getCanonicalPath());
		Files.writeString(ini, Files.readString(ini).replaceAll("HD0:=.*", "HD0:=" + path));
		return install;
	}
}
