/*
 * After the argument and signature checks pass, writes the grid with sphere radius five plus the
 * scan index, so scan 2 gives radius 7.
 */
package co.melnoria.plantview.stub.windows;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the outside E57 -> PVZ compressor: {@code <input .e57> <scan index> <output .pvz>}. Checks the
 * input's E57 signature and writes a point grid .pvz (PvzGrid) for the scan; it does not decode the E57 data.
 * Exit codes: 0 done, 2 wrong arguments, 3 unreadable or non-E57 input.
 */
public final class E57PvzCompressor {

	private E57PvzCompressor() {}

	public static void main(String[] args) throws Exception {
		int scan;
		try {
			scan = args.length == 3 ? Integer.parseInt(args[1]) : -1;
		} catch (NumberFormatException x) {
			scan = -1;
		}
		if (scan < 0) {
			System.err.println("usage: e57pvz-compressor <input.e57> <scanIndex> <output.pvz>");
			System.exit(2);
		}
		Path e57 = Paths.get(args[0]);
		byte[] signature = new byte[8];
		int n = 0;
		if (Files.isRegularFile(e57)) {
			try (InputStream in = Files.newInputStream(e57)) {
				n = in.readNBytes(signature, 0, 8);
			}
		}
		if (n < 8 || !"ASTM-E57".equals(new String(signature, StandardCharsets.US_ASCII))) {
			System.err.println("not an E57 file: " + e57);
			System.exit(3);
		}
		PvzGrid.write(Paths.get(args[2]), 5.0 + scan,
				"{\"source\":" + PvzGrid.json(e57.getFileName().toString()) + ",\"scan\":" + scan + "}");
		System.out.println("scan " + scan + " of " + e57.getFileName() + " written to " + args[2]);
	}
}
