/*
 * Checks createpng.create_sprite_images against pixels the test builds itself. palette writes a
 * 4-bit ARGB palette, pack run-length encodes an index grid behind a size header, and check
 * compares each frame's getRGB output with argb of the index that the test's Source puts at that
 * pixel. Both cases give distinct indices to the positions that matter, so a frame cut from the
 * wrong strip, cell or side fails on its first differing pixel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CreatePngTest {

    /** Above 127, so the count's low byte reads negative as a signed byte. */
    static final int ENTRIES = 200;

    /** ARGB 4444 palette: entry 0 clear, entry i alpha 15, red i & 15, green i >> 4, blue 15 - (i & 15). */
    static byte[] palette() {
        byte[] pal = new byte[2 + ENTRIES * 2];
        pal[1] = (byte) ENTRIES;
        // Entry 0 is skipped, and its two bytes stay zero: alpha 0, the clear colour.
        for (int i = 1; i < ENTRIES; i++) {
            pal[2 + i * 2] = (byte) (0xF0 | (i & 15));
            pal[3 + i * 2] = (byte) ((i >> 4) << 4 | (15 - (i & 15)));
        }
        return pal;
    }

    static int argb(int index) {
        // Each 4-bit channel lands in the high nibble of its 8-bit channel. Index 17 is red 1,
        // green 1, blue 14, which gives 0xF01010E0.
        return index == 0 ? 0 : 0xF0000000 | (index & 15) << 20 | (index >> 4) << 12 | (15 - (index & 15)) << 4;
    }

    /** Packs indices as decompress_data reads them: runs of 2 to 127, literals of 1 to 128. */
    static byte[] pack(int width, int height, byte[] px) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < px.length; ) {
            // n counts the pixels equal to px[i]; a run needs at least two.
            int n = 1;
            while (i + n < px.length && n < 127 && px[i + n] == px[i]) n++;
            if (n > 1) {
                out.write(n);
                out.write(px[i]);
            } else {
                while (i + n < px.length && n < 128 && (i + n + 1 == px.length || px[i + n] != px[i + n + 1])) n++;
                // n - 129 maps lengths 1 to 128 onto -128 to -1. write keeps the low byte, so a
                // literal's count byte has its top bit set and a run's never does.
                out.write(n - 129);
                out.write(px, i, n);
            }
            i += n;
        }
        int len = out.size();
        byte[] packed = new byte[8 + len];
        // The header is width and height as two bytes each, then the packed length as four, each
        // high byte first.
        packed[0] = (byte) (width >> 8);
        packed[1] = (byte) width;
        packed[2] = (byte) (height >> 8);
        packed[3] = (byte) height;
        packed[4] = (byte) (len >> 24);
        packed[5] = (byte) (len >> 16);
        packed[6] = (byte) (len >> 8);
        packed[7] = (byte) len;
        System.arraycopy(out.toByteArray(), 0, packed, 8, len);
        return packed;
    }

    interface Source {
        int index(int frame, int x, int y);
    }

    static void check(Image[] frames, int count, int width, int height, Source source) {
        assertEquals(count, frames.length);
        for (int f = 0; f < count; f++) {
            assertNotNull("frame " + f, frames[f]);
            assertEquals("frame " + f + " width", width, frames[f].getWidth());
            assertEquals("frame " + f + " height", height, frames[f].getHeight());
            int[] rgb = new int[width * height];
            frames[f].getRGB(rgb, 0, width, 0, 0, width, height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int expected = argb(source.index(f, x, y));
                    int got = rgb[y * width + x];
                    // Pixels that are clear on both sides are skipped, so the decoder may give
                    // clear pixels any colour bits.
                    if ((expected >>> 24) != 0 || (got >>> 24) != 0) {
                        assertEquals("frame " + f + " pixel " + x + "," + y, Integer.toHexString(expected), Integer.toHexString(got));
                    }
                }
            }
        }
    }

    @Test
    public void framesDecodeInBothLayouts() throws Exception {
        // The decoder makes lcdui Images, so the emulator runs first.
        Host.start();

        // two strips of 5 x 2 pixels, all indices different but the clear first column
        byte[] px = new byte[5 * 4];
        for (int i = 0; i < px.length; i++) px[i] = (byte) (i % 5 == 0 ? 0 : i);
        // A 5 x 4 grid is read as 5 x 2 frames. Frames 0 and 1 are rows 0-1 and 2-3, and frames 2
        // and 3 are the same strips mirrored, with x read as 4 - x.
        check(createpng.create_sprite_images(palette(), pack(5, 4, px), 5, 2), 4, 5, 2,
                (f, x, y) -> px[(y + f % 2 * 2) * 5 + (f < 2 ? x : 4 - x)]);

        // 828 wide: 18 cells of 92 x 2, nine a strip; frame k holds cells 6k to 6k + 5, frame k + 3 its mirror
        byte[] cells = new byte[828 * 4];
        for (int i = 0; i < cells.length; i++) {
            int x = i % 828, y = i / 828;
            // Values reach at most 1 + 9 + 8 + 18 + 1 = 37, inside the 200 entries. The +1 at
            // column 50 makes every cell lopsided, so a cell drawn mirrored does not match.
            cells[i] = (byte) (x % 92 < 5 ? 0 : 1 + y / 2 * 9 + x / 92 + y % 2 * 18 + (x % 92 == 50 ? 1 : 0));
        }
        check(createpng.create_sprite_images(palette(), pack(828, 4, cells), 92, 2), 6, 552, 2, (f, x, y) -> {
            // For frame 1 at x = 100, cell is 6 + 1 = 7: strip 0, source column 7 * 92 + 8 = 652.
            // Frame 1's cells 6 to 11 cross from the first strip into the second at cell 9.
            int xx = f < 3 ? x : 551 - x, cell = f % 3 * 6 + xx / 92;
            return cells[(y + cell / 9 * 2) * 828 + cell % 9 * 92 + xx % 92];
        });
    }
}
