/*
 * Builds an image pack in memory in the layout CNG_25D reads, then checks its size records, its
 * region tests and rebuilding an image. The pack holds a count byte, a 12-byte record per image
 * (width, height, data offset, data length, draw offset, IHDR CRC), the shared palette, padding,
 * and then each image's IDAT chunk. chunk() frames each PNG piece with its length and CRC as PNG
 * lays them out.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.junit.BeforeClass;
import org.junit.Test;

public class CNG25DTest extends GameHarness
{
	private static CNG_25D pack;

	/**
	 * A PNG chunk is a big-endian length, a 4-byte type, the data and a CRC-32 over type and data,
	 * so the CRC skips the 4 length bytes and covers 4 + data.length bytes.
	 */
	private static byte[] chunk(String type, byte[] data) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		d.writeBytes(type);
		d.write(data);
		CRC32 crc = new CRC32();
		crc.update(out.toByteArray(), 4, 4 + data.length);
		d.writeInt((int) crc.getValue());
		return out.toByteArray();
	}

	/**
	 * A pack of two one-colour images: 20x10 drawn at (-5, 3) and 200x30 at (0, 0), with their data
	 * past the first 32 KB, as in a large pack.
	 */
	@BeforeClass
	public static void build() throws Exception
	{
		// Starts the emulator first, so the image code runs with a display available.
		startGame();
		int[][] images = { { 20, 10, -5, 3 }, { 200, 30, 0, 0 } };
		byte[] plte = chunk("PLTE", new byte[] { (byte) 255, 0, 0 });
		byte[][] idat = new byte[2][];
		for (int i = 0; i < 2; i++) {
			// Each row is one filter byte plus one palette-index byte per pixel, all zero, so
			// every pixel takes palette entry 0; for 20x10 that is 21 * 10 = 210 bytes.
			byte[] raw = new byte[(images[i][0] + 1) * images[i][1]];
			Deflater z = new Deflater();
			z.setInput(raw);
			z.finish();
			// The compressed all-zero rows are far below 4096 bytes, so one deflate call returns
			// them whole.
			byte[] buf = new byte[4096];
			int n = z.deflate(buf);
			idat[i] = chunk("IDAT", java.util.Arrays.copyOf(buf, n));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeByte(2);
		// With the 15-byte PLTE chunk the first data offset is 1 + 24 + 2 + 15 + 32768 = 32810,
		// above 0x7FFF, so the 16-bit offset must be read unsigned.
		byte[] padding = new byte[0x8000];
		int offset = 1 + 24 + 2 + plte.length + padding.length;
		for (int i = 0; i < 2; i++) {
			// Width and height take one byte each, so 200 only comes back right if the pack reads
			// it unsigned.
			d.writeByte(images[i][0]);
			d.writeByte(images[i][1]);
			d.writeShort(offset);
			d.writeShort(idat[i].length);
			d.writeByte(images[i][2]);
			d.writeByte(images[i][3]);
			// Only the IHDR's last four bytes, its CRC, go into the record; width and height fit
			// the low data bytes because both are under 256.
			byte[] ihdr = chunk("IHDR", new byte[] { 0, 0, 0, (byte) images[i][0], 0, 0, 0, (byte) images[i][1], 8, 3, 0, 0, 0 });
			d.write(ihdr, ihdr.length - 4, 4);
			offset += idat[i].length;
		}
		d.writeShort(plte.length);
		d.write(plte);
		d.write(padding);
		d.write(idat[0]);
		d.write(idat[1]);
		pack = new CNG_25D(0, new ByteArrayInputStream(out.toByteArray()), 176, 220);
	}

	@Test
	public void sizesComeFromTheRecords() throws Exception
	{
		assertEquals(2, pack.getPngCount());
		assertEquals(20, pack.getWidth(0));
		assertEquals(10, pack.getHeight(0));
		assertEquals("read unsigned", 200, pack.getWidth(1));
	}

	@Test
	public void partInRegionAtItsEdges() throws Exception
	{
		// Image 0 at (10,10) covers x 5..24 and y 13..22.
		assertTrue("touching the right edge", pack.partInRegion(0, 10, 10, 0, 0, 5, 13));
		// The region ends at x 4, one short of the image's left edge 5.
		assertFalse("past the right edge", pack.partInRegion(0, 10, 10, 0, 0, 4, 50));
		assertFalse("ends where the region starts", pack.partInRegion(0, 10, 10, 25, 0, 50, 50));
		// The region starts on the image's last pixel (24, 22), which still counts as overlap.
		assertTrue(pack.partInRegion(0, 10, 10, 24, 22, 50, 50));
		// Id 2 is past the two images, and the call returns false rather than failing.
		assertFalse("an id past the count", pack.partInRegion(2, 10, 10, 0, 0, 176, 220));
	}

	@Test
	public void allInRegionAtItsEdges() throws Exception
	{
		assertTrue(pack.allInRegion(0, 10, 10, 4, 12, 25, 23));
		assertTrue("starting on the region's edge", pack.allInRegion(0, 10, 10, 5, 13, 25, 23));
		// Here the region's far edges are exclusive: a bottom of 22 fails although the image's
		// last row is 22, while a start of (5, 13) on its first pixel passes.
		assertFalse("one past the bottom", pack.allInRegion(0, 10, 10, 4, 12, 25, 22));
	}

	@Test
	public void rebuiltImageHasTheRecordSize() throws Exception
	{
		javax.microedition.lcdui.Image image = pack.createPNG(1);
		assertEquals(200, image.getWidth());
		assertEquals(30, image.getHeight());
		// After addImage(0) the record still gives width 20.
		pack.addImage(0);
		assertEquals(20, pack.getWidth(0));
	}
}
