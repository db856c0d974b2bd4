/*
 * Reads and writes the server's nickname list file. writeDefaultIfMissing creates the file with a
 * comment header and the default names, and load reads it back. A missing file yields
 * DEFAULT_NAMES, while a non-regular file, a read error or a runtime failure is logged and yields
 * an empty list. parse skips blank and # lines, normalizes each remaining line and keeps at most
 * MAX_NAMES distinct readings.
 */
package com.zentaza.mod.server.data;

import com.zentaza.mod.common.data.Nickname;
import com.zentaza.mod.common.util.BoundedFileReader;
import com.zentaza.mod.platform.ZentaZaInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class NicknamePool {
	public static final String FILE_NAME = "zentaza-nicknames.txt";
	public static final int MAX_NAMES = 1024;
	static final int MAX_FILE_BYTES = 64 * 1024;
	public static final List<String> DEFAULT_NAMES = List.of(
			"Alex", "Ash", "Avery", "Bailey", "Blake", "Bobbie", "Brook", "Cameron", "Carmen", "Casey",
			"Charlie", "Corey", "Dakota", "Dana", "Devon", "Drew", "Eden", "Elliot", "Ellis", "Emerson",
			"Emery", "Finley", "Frankie", "Gale", "Glenn", "Harper", "Hayden", "Hollis", "Indigo", "Jade",
			"Jamie", "Jesse", "Jody", "Jordan", "Jules", "Kai", "Kelly", "Kendall", "Kim", "Kit",
			"Lane", "Lee", "Lennon", "Lou", "Lynn", "Marley", "Max", "Mel", "Micah", "Morgan",
			"Nico", "Noel", "Oakley", "Pat", "Paris", "Parker", "Peyton", "Phoenix", "Quinn", "Rae",
			"Ray", "Reese", "Remy", "Riley", "River", "Robin", "Rory", "Rowan", "Sage", "Sam",
			"Sasha", "Shay", "Sidney", "Skyler", "Spencer", "Stevie", "Sunny", "Tatum", "Taylor", "Terry",
			"Toby", "Tony", "Tracy", "Val", "Wren", "Wynn", "Yael", "Zion");
	private static final String HEADER = """
			# Names that /zentaza nickname random hands out, one per line.
			# Each player gets a different one that reads like nobody else's name or nickname.
			# Letters, digits, spaces and _ - . ' , only, at most 32 characters.
			# Lines starting with # are ignored. Changes apply the next time the command runs.
			""";

	private NicknamePool() {
	}

	public static void writeDefaultIfMissing(Path file) {
		// A symbolic link at the path counts as present, so nothing is ever written through a
		// link.
		if (Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		try {
			Files.createDirectories(file.getParent());
			Files.writeString(
					file,
					HEADER + String.join("\n", DEFAULT_NAMES) + "\n",
					StandardCharsets.UTF_8);
		} catch (IOException e) {
			ZentaZaInfo.LOGGER.warn("Unable to write the default nickname list {}", file, e);
		}
	}

	public static List<String> load(Path file) {
		if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
			return DEFAULT_NAMES;
		}
		try {
			if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
				throw new IOException("not a regular file");
			}
			// The read is bounded to MAX_FILE_BYTES, which is 64 * 1024 = 65536 bytes.
			return parse(BoundedFileReader.readUtf8(file, MAX_FILE_BYTES));
		} catch (IOException | RuntimeException e) {
			ZentaZaInfo.LOGGER.error("Could not read the nickname list {}", file, e);
			return List.of();
		}
	}

	static List<String> parse(String text) {
		// Names that share a reading are kept once; the first one wins.
		List<String> names = new ArrayList<>();
		Set<String> readings = new HashSet<>();
		for (String line : text.split("\\R")) {
			// The limit is checked before each line, so once 1024 names are kept, the remaining
			// lines are not examined.
			if (names.size() >= MAX_NAMES) {
				break;
			}
			// Indented comment lines such as "  # note" are skipped too, because the # check runs
			// on the stripped line.
			if (line.isBlank() || line.strip().startsWith("#")) {
				continue;
			}
			String name = Nickname.normalize(line);
			// A line whose normalized form is null or empty is dropped. readings.add returns false
			// for a reading already seen, which is what drops the later duplicate.
			if (name != null && !name.isEmpty() && readings.add(Nickname.reading(name))) {
				names.add(name);
			}
		}
		// The returned list is unmodifiable.
		return List.copyOf(names);
	}
}
