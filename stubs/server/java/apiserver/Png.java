package apiserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Part of the API server replacement (see ApiServer): encodes the placeholder images it serves
 * in place of product art, flags and photos, as RGBA PNGs: solid, or for overlays a frame.
 */
final class Png {

	private Png() {
	}

	/**
	 * A PNG whose colour follows from the name, so the same name always looks the same. Overlays
	 * (names ending in _overlay.png) lie over the photo as a frame would: a border in their colour
	 * around a transparent centre. Other images are solid.
	 */
	static byte[] forName(String name, int width, int height) {
		int h = name.hashCode();
		int border = name.endsWith("_overlay.png") ? Math.min(width, height) / 10 : Math.max(width, height);
		return frame(width, height, border, 64 + (h & 0x7f), 64 + ((h >> 7) & 0x7f), 64 + ((h >> 14) & 0x7f));
	}

	/** An RGBA PNG: opaque within border pixels of each edge, transparent inside. */
	static byte[] frame(int width, int height, int border, int r, int g, int b) {
		try {
			// Each scanline is the filter byte 0 followed by the RGBA quadruples.
			byte[] full = new byte[1 + width * 4];
			byte[] sides = new byte[1 + width * 4];
			byte[] pixel = { (byte) r, (byte) g, (byte) b, (byte) 255 };
			for (int x = 0; x < width; x++) {
				System.arraycopy(pixel, 0, full, 1 + x * 4, 4);
				if (x < border || x >= width - border) {
					System.arraycopy(pixel, 0, sides, 1 + x * 4, 4);
				}
			}
			ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
			for (int y = 0; y < height; y++) {
				deflater.write(y < border || y >= height - border ? full : sides);
			}
			deflater.close();

			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream ihdr = new DataOutputStream(header);
			ihdr.writeInt(width);
			ihdr.writeInt(height);
			ihdr.writeByte(8); // bit depth
			ihdr.writeByte(6); // colour type RGBA
			ihdr.writeByte(0); // compression
			ihdr.writeByte(0); // filter
			ihdr.writeByte(0); // no interlace

			ByteArrayOutputStream png = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(png);
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			chunk(out, "IHDR", header.toByteArray());
			chunk(out, "IDAT", pixels.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(typeBytes);
		crc.update(data);
		out.writeInt(data.length);
		out.write(typeBytes);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
