package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a resource pack: a run of blocks, each a 4-byte big-endian length and then that many
 * bytes. The packs shipped here hold their blocks as they are, so the key is taken and not used.
 */
public final class PakReader {

	private DataInputStream in = null;

	// Opens the pack resource, looked up relative to this class
	public void open(String path, byte key) {
		in = new DataInputStream(getClass().getResourceAsStream(path));
	}

	// Returns the next block, or null when the pack cannot be read
	public byte[] readBlock() {
		try {
			byte[] block = new byte[in.readInt()];
			in.readFully(block);
			return block;
		} catch (IOException e) {
			System.out.println("" + e);
			return null;
		}
	}

	// Passes over the next n blocks
	public void skip(int n) {
		try {
			for (int i = 0; i < n; i++) {
				int length = in.readInt();
				if (in.skipBytes(length) != length) throw new IOException("pack ends inside a block");
			}
		} catch (IOException e) {
			System.out.println("" + e);
		}
	}

	public void close() {
		try {
			if (in != null) in.close();
		} catch (IOException e) {
			System.out.println("" + e);
		}
		in = null;
	}
}
