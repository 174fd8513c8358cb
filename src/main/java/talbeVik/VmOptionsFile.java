package talbeVik;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*******************************************************************************
* VmOptionsFile : the VM options file next to the program (one option a line,
* read at start with "java @talbevik.vmoptions -jar ..."). Options are keyed by
* their prefix, such as "-Xmx" for "-Xmx8G"; other lines are kept as they are.
*******************************************************************************/
class VmOptionsFile {

	static File file = defaultFile();

	private Map<String, String> options;

	Map<String, String> load() {
		options = new LinkedHashMap<String, String>();
		try {
			if (file.exists()) {
				for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
					int split = line.startsWith("-Xm") || line.startsWith("-Xss") ? 4 : line.indexOf('=') + 1;
					if (split <= 0) split = line.length();
					options.put(line.substring(0, split), line.substring(split));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return options;
	}

	void save(Map<String, String> map) {
		List<String> lines = new ArrayList<String>();
		for (Map.Entry<String, String> option : map.entrySet()) {
			lines.add(option.getKey() + option.getValue());
		}
		try {
			Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	void release() {
		options = null;
	}

	private static File defaultFile() {
		try {
			File code = new File(TalbeVik.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return new File(code.isDirectory() ? code : code.getParentFile(), "talbevik.vmoptions");
		} catch (Exception e) {
			return new File("talbevik.vmoptions");
		}
	}
}
