/*
 * Checks Main.replaceChunk on a built PNG whose palette chunk holds 3 bytes, since the length's
 * low byte sits just before the type. The new bytes must land right after the type and be followed
 * by their CRC-32, and no other byte may change. The image must then decode in the new colour.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ReplaceChunkTest {

	@Test
	public void aNewPaletteIsWrittenInPlaceWithItsCrc() throws Exception {
		byte[] png = Files.readAllBytes(Paths.get("target/classes/title_Eng.png"));
		byte[] before = png.clone();
		int at = new String(png, "ISO-8859-1").indexOf("PLTE");
		assertEquals(3, png[at - 1]);
		Main.replaceChunk("PLTE", png, new byte[] { 0x12, 0x34, 0x56 });
		assertArrayEquals(new byte[] { 0x12, 0x34, 0x56 }, java.util.Arrays.copyOfRange(png, at + 4, at + 7));
		CRC32 crc = new CRC32();
		// The PNG CRC covers the 4 type bytes and the data, 4 + 3 = 7 bytes, and not the length.
		crc.update(png, at, 7);
		assertEquals((int) crc.getValue(), java.nio.ByteBuffer.wrap(png, at + 7, 4).getInt());
		for (int i = 0; i < png.length; i++)
			if (i < at + 4 || i >= at + 11)
				assertEquals(before[i], png[i]);
		assertEquals(0x123456, ImageIO.read(new ByteArrayInputStream(png)).getRGB(5, 5) & 0xffffff);
	}
}
