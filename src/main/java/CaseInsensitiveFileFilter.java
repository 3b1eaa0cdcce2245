import java.io.File;
import java.io.FileFilter;

/**Accepts the files whose name equals the given one, ignoring case.*/
public final class CaseInsensitiveFileFilter implements FileFilter {

	private final String name;

	public CaseInsensitiveFileFilter(String name) {
		this.name = name;
	}

	public boolean accept(File file) {
		return file.getName().equalsIgnoreCase(name);
	}
}
