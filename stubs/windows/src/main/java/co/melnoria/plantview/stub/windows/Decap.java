package co.melnoria.plantview.stub.windows;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for decap.exe, the ReCap command-line converter. A project .rcp is read as one scene id per
 * non-empty line. {@code --list <project .rcp>} prints the scene ids, one per line;
 * {@code --export <project .rcp> <scene id> <output .pvz>} writes a point grid .pvz (PvzGrid) for a listed scene.
 * Exit codes: 0 done, 2 wrong arguments, 3 unreadable project, 4 unknown scene.
 */
public final class Decap {

	private Decap() {}

	public static void main(String[] args) throws Exception {
		boolean list = args.length == 2 && "--list".equals(args[0]);
		boolean export = args.length == 4 && "--export".equals(args[0]);
		if (!list && !export) {
			System.err.println("usage: decap.exe --list <project.rcp> | --export <project.rcp> <sceneId> <output.pvz>");
			System.exit(2);
		}
		Path rcp = Paths.get(args[1]);
		if (!Files.isRegularFile(rcp)) {
			System.err.println("cannot read project " + rcp);
			System.exit(3);
		}
		List<String> scenes = Files.readAllLines(rcp, StandardCharsets.UTF_8).stream().map(String::trim)
				.filter(s -> !s.isEmpty()).collect(Collectors.toList());
		if (list) {
			scenes.forEach(System.out::println);
			return;
		}
		int index = scenes.indexOf(args[2]);
		if (index < 0) {
			System.err.println("no scene " + args[2] + " in " + rcp.getFileName());
			System.exit(4);
		}
		PvzGrid.write(Paths.get(args[3]), 5.0 + index,
				"{\"project\":" + PvzGrid.json(rcp.getFileName().toString()) + ",\"scene\":" + PvzGrid.json(args[2]) + "}");
		System.out.println("scene " + args[2] + " written to " + args[3]);
	}
}
