/*
 * Calls the library classes directly rather than through play. It covers IdeaCipher's key handling
 * and hex decryption, ByteUtil's little-endian reads, RenderContext's anchor packing, PixelImage
 * loading, copying, alpha and resizing against a 3x2 PNG, and Motion's easing, clamping, parallax
 * and shake. Each PixelImage test reloads the PNG and each Motion test builds a new view through
 * motionAt, so one test's changes do not reach another's objects. Every Motion position is read
 * relative to Camera.originX and Camera.originY.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The library classes the game itself never calls. */
public class LibraryTest {
    // 3x2 test image: red, opaque white, green / blue, brown, black
    static final String PNG = "/unnamed/LibraryTest.png";
    /**
     * BG is the canvas colour under every drawn image, so a pixel that reads back as BG was drawn
     * fully transparent.
     */
    static final int BG = 0x336699, RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, BROWN = 0x804020, BLACK = 0;
    /**
     * The PNG's six pixels in row order as drawn over BG; the opaque white one reads as BG because
     * load makes it transparent.
     */
    static final int[] LOADED = {RED, BG, GREEN, BLUE, BROWN, BLACK};

    @BeforeClass
    public static void launch() throws Exception {
        // Image.createImage and Graphics need the emulator running; Harness.start returns at once
        // if a screen already exists, so a second launch costs nothing.
        Harness.start();
    }

    // ---- IdeaCipher ----

    // The published IDEA vector: key 0001 0002 ... 0008, plain 0000 0001 0002 0003, cipher 11FBED2B01986DE5
    static final String VECTOR_KEY = "\0\1\0\2\0\3\0\4\0\5\0\6\0\7\0\10";
    static final String VECTOR_PLAIN = "\0\0\0\1\0\2\0\3";

    @Test
    public void decryptMatchesThePublishedVectorBlockByBlock() {
        IdeaCipher c = new IdeaCipher();
        c.setKey(VECTOR_KEY);
        // the last 6 characters of the text are dropped
        assertEquals(VECTOR_PLAIN.substring(0, 2), c.decrypt("11FBED2B01986DE5"));
        // The second block is in lower-case hex and must decrypt like the first. 32 hex digits
        // make 16 characters, and dropping 6 leaves the first block whole plus two characters of
        // the second.
        assertEquals(VECTOR_PLAIN + VECTOR_PLAIN.substring(0, 2), c.decrypt("11FBED2B01986DE511fbed2b01986de5"));
    }

    @Test
    public void keyIsPaddedWithZerosOrCutTo16Characters() {
        IdeaCipher c = new IdeaCipher();
        // A short key is padded with the digit '0', not with NUL, and setKey returns the bytes it
        // will use.
        assertArrayEquals("abc0000000000000".getBytes(), c.setKey("abc"));
        // Characters past the sixteenth are discarded.
        assertArrayEquals("0123456789abcdef".getBytes(), c.setKey("0123456789abcdefXYZ"));
        // Since the extra characters are cut off, this key equals the vector key and decryption is
        // unchanged.
        c.setKey(VECTOR_KEY + "XYZ");
        assertEquals(VECTOR_PLAIN.substring(0, 2), c.decrypt("11FBED2B01986DE5"));
    }

    @Test
    public void malformedHexDecryptsToEmptyText() {
        IdeaCipher c = new IdeaCipher();
        c.setKey(VECTOR_KEY);
        // One hex digit short of a whole block.
        assertEquals("odd length", "", c.decrypt("11FBED2B01986DE"));
        // Z is no hex digit; both kinds of bad input give an empty string rather than an
        // exception.
        assertEquals("not hex", "", c.decrypt("11FBED2B01986DZZ"));
    }

    // ---- ByteUtil ----

    @Test
    public void readIntIsLittleEndianFromTheOffset() {
        // The byte at the offset is the least significant.
        assertEquals(0x12345678, ByteUtil.readInt(new byte[]{0x78, 0x56, 0x34, 0x12}, 0, 4));
        // Only 2 bytes from offset 1 are read, so the 0x7F bytes on either side are ignored: 0x34
        // then 0x12 give 0x1234.
        assertEquals(0x1234, ByteUtil.readInt(new byte[]{0x7F, 0x34, 0x12, 0x7F}, 1, 2));
    }

    @Test
    public void onlyTheTopByteIsSigned() {
        // The last (top) byte is sign-extended, so two 0xFF bytes read as -1.
        assertEquals(-1, ByteUtil.readInt(new byte[]{(byte) 0xFF, (byte) 0xFF}, 0, 2));
        // A 0xFF below the top byte counts as unsigned: 0xFF then 0 gives 255.
        assertEquals(255, ByteUtil.readInt(new byte[]{(byte) 0xFF, 0}, 0, 2));
    }

    // ---- RenderContext.packRefPixel ----

    @Test
    public void anchorGivesTheReferencePointPackedXY() {
        // x is packed in the high 16 bits and y in the low 16, for a 10x20 image; the top-left
        // anchor is (0, 0).
        assertEquals(0, RenderContext.packRefPixel(Graphics.TOP | Graphics.LEFT, 0, 10, 20));
        // Centred anchors take half of each side: (5, 10).
        assertEquals(5 << 16 | 10, RenderContext.packRefPixel(Graphics.HCENTER | Graphics.VCENTER, 0, 10, 20));
        assertEquals(10 << 16 | 20, RenderContext.packRefPixel(Graphics.RIGHT | Graphics.BOTTOM, 0, 10, 20));
    }

    @Test
    public void quarterTurnsSwapWidthAndHeight() {
        int anchor = Graphics.RIGHT | Graphics.BOTTOM;
        // Transform 5 swaps width and height, so the bottom-right point becomes (20, 10).
        assertEquals("TRANS_ROT90", 20 << 16 | 10, RenderContext.packRefPixel(anchor, 5, 10, 20));
        // Transform 2 keeps the sides, so the point stays (10, 20).
        assertEquals("TRANS_MIRROR", 10 << 16 | 20, RenderContext.packRefPixel(anchor, 2, 10, 20));
    }

    @Test(expected = IllegalArgumentException.class)
    public void baselineAnchorIsRejected() {
        RenderContext.packRefPixel(Graphics.BASELINE | Graphics.LEFT, 0, 10, 20);
    }

    // ---- PixelImage ----

    /** What the image draws at (1, 1) over a BG canvas, as RGB. */
    static int[] drawn(PixelImage p) {
        // The canvas is one pixel wider on each side; the image is drawn at (1, 1) and exactly its
        // own width by height is read back.
        Image canvas = Image.createImage(p.width + 2, p.height + 2);
        Graphics g = canvas.getGraphics();
        g.setColor(BG);
        g.fillRect(0, 0, p.width + 2, p.height + 2);
        p.draw(g, 1, 1);
        int[] out = new int[p.width * p.height];
        canvas.getRGB(out, 0, p.width, 1, 1, p.width, p.height);
        for (int i = 0; i < out.length; i++) {
            // getRGB returns an alpha byte as well, which is masked off so results compare as
            // plain RGB.
            out[i] &= 0xFFFFFF;
        }
        return out;
    }

    /** src blended over BG with the given alpha, within rounding. */
    static void assertBlend(int src, int alpha, int actual) {
        for (int s = 0; s <= 16; s += 8) {
            // Expected value of the channel at shift s (0, 8, 16 for blue, green, red). For
            // example, RED's red channel at alpha 128 over BG's 0x33 gives (255*128 + 51*127) /
            // 255 = 153.
            int want = (((src >> s) & 255) * alpha + ((BG >> s) & 255) * (255 - alpha)) / 255;
            // A tolerance of 2 covers rounding in the blend.
            assertEquals(Integer.toHexString(actual), want, (actual >> s) & 255, 2);
        }
    }

    @Test
    public void loadMakesOpaqueWhiteTransparent() throws Exception {
        PixelImage p = PixelImage.load(PNG);
        assertEquals(3, p.width);
        assertEquals(2, p.height);
        assertArrayEquals(LOADED, drawn(p));
    }

    @Test
    public void copyHasItsOwnPixels() throws Exception {
        PixelImage p = PixelImage.load(PNG);
        // The copy must not share the original's pixels: fading the copy to 128 leaves the
        // original drawing at full strength.
        PixelImage c = p.copy();
        assertArrayEquals(LOADED, drawn(c));
        c.setAlpha(128);
        assertArrayEquals(LOADED, drawn(p));
        assertBlend(RED, 128, drawn(c)[0]);
    }

    @Test
    public void setAlphaClampsTo255AndSparesTransparentPixels() throws Exception {
        PixelImage p = PixelImage.load(PNG);
        p.setAlpha(128);
        int[] half = drawn(p);
        assertBlend(RED, 128, half[0]);
        // setAlpha leaves fully transparent pixels transparent instead of raising them to 128.
        assertEquals("white stays transparent", BG, half[1]);
        // 300 is clamped to 255, so the image draws as loaded again.
        p.setAlpha(300);
        assertArrayEquals(LOADED, drawn(p));
    }

    @Test
    public void adjustAlphaIsRelativeAndAlphaZeroDrawsNothing() throws Exception {
        PixelImage p = PixelImage.load(PNG);
        p.setAlpha(200);
        // 200 - 72 = 128, because adjustAlpha adds to the current level rather than setting it.
        p.adjustAlpha(-72);
        assertBlend(GREEN, 128, drawn(p)[2]);
        // Going below zero stops at alpha 0, which draws nothing.
        p.adjustAlpha(-500);
        assertArrayEquals(new int[]{BG, BG, BG, BG, BG, BG}, drawn(p));
    }

    @Test
    public void resizeTakesTheNearestPixels() throws Exception {
        PixelImage p = PixelImage.load(PNG);
        // Doubling each side turns each source pixel into a 2x2 block.
        p.resize(6, 4);
        assertEquals(6, p.width);
        assertEquals(4, p.height);
        int[] row0 = {RED, RED, BG, BG, GREEN, GREEN}, row1 = {BLUE, BLUE, BROWN, BROWN, BLACK, BLACK};
        int[] up = drawn(p);
        for (int i = 0; i < 24; i++) {
            assertEquals("pixel " + i, (i < 12 ? row0 : row1)[i % 6], up[i]);
        }
        PixelImage q = PixelImage.load(PNG);
        q.resize(2, 1);
        // BLUE and BLACK are the bottom row's first and last pixels, so shrinking 3 to 2 columns
        // and 2 to 1 row samples columns 0 and 2 of row 1.
        assertArrayEquals(new int[]{BLUE, BLACK}, drawn(q));
    }

    // ---- Motion ----

    /** A 240x320 view over a 1000x800 stage, its position snapped to the view's left/top edge (x, y). */
    static Motion motionAt(int x, int y) {
        // Targets are given as the view's centre, so x + 120 puts the left edge at x and y + 160
        // the top edge at y; the final true snaps there without easing.
        Motion m = new Motion(0, 0, 240, 320, 120, 160);
        m.setBounds(0, 0, 1000, 800);
        m.setTargetX(x + 120, 0, 0, true);
        m.setTargetY(y + 160, 0, 0, true);
        return m;
    }

    @Test
    public void stepAcceleratesToTheTargetAndIsDoneOnceBothAxesArrive() {
        Motion m = motionAt(0, 0);
        m.setTargetX(100 + 120, 5, 10, false);
        m.setTargetY(200 + 160, 5, 10, false);
        // The x steps are 15, 16, 17, 18 and 19, then a last step cut short at 100. The farther y
        // target keeps step() returning false through all ten.
        int[] xs = {15, 31, 48, 66, 85, 100, 100, 100, 100, 100};
        for (int i = 0; i < xs.length; i++) {
            assertFalse("y still moving at step " + i, m.step());
            assertEquals(xs[i], m.getX() - Camera.originX);
        }
        // The eleventh step brings y to 200, and with both axes arrived step() returns true.
        assertTrue(m.step());
        assertEquals(200, m.getY() - Camera.originY);
    }

    @Test
    public void zeroSpeedMovesFourPlusOneAndWorksLeftwards() {
        Motion m = motionAt(100, 0);
        // A centre at 120 puts the target edge at 0, to the left of the start at 100.
        m.setTargetX(120, 0, 0, false);
        m.step();
        // With speed and acceleration 0 the first step is 5 pixels and the second 6.
        assertEquals(95, m.getX() - Camera.originX);
        m.step();
        assertEquals(89, m.getX() - Camera.originX);
    }

    @Test
    public void positionsAndTargetsStayInsideTheBounds() {
        Motion m = motionAt(-50, 0);
        // A snapped position below the minimum bound is clamped to 0.
        assertEquals("snapped below the minimum", 0, m.getX() - Camera.originX);
        // Targets far outside the 1000x800 bounds are clamped, so the view still arrives, at the
        // edges.
        m.setTargetX(5000, 50, 0, false);
        m.setTargetY(-500, 50, 0, false);
        boolean done = false;
        for (int i = 0; i < 100 && !done; i++) {
            done = m.step();
        }
        assertTrue("arrives at the clamped targets", done);
        assertEquals("right edge: 1000 - 240", 760, m.getX() - Camera.originX);
        assertEquals(0, m.getY() - Camera.originY);
        m = motionAt(0, 5000);
        // After one step a start past the bottom sits at the bottom edge.
        m.step();
        assertEquals("bottom edge: 800 - 320", 480, m.getY() - Camera.originY);
    }

    @Test
    public void layersScrollAtTheirParallaxRates() {
        Motion m = motionAt(400, 200);
        // For x: layer 0 moves at a quarter of the view plus 60, layer 1 at half plus 40, layer 2
        // with the view, and layer 3 at double. For y the offsets are 15 on layer 0 and none
        // elsewhere.
        int[] xs = {400 / 4 + 60, 400 / 2 + 40, 400, 800}, ys = {200 / 4 + 15, 200 / 2, 200, 400};
        for (int layer = 0; layer < 4; layer++) {
            assertEquals("x, layer " + layer, xs[layer], m.getAnchoredX(layer) - Camera.originX);
            assertEquals("y, layer " + layer, ys[layer], m.getAnchoredY(layer) - Camera.originY);
        }
    }

    @Test
    public void shakeJittersAlongTheChosenDirectionThenSettles() {
        Motion m = motionAt(400, 200);
        // With direction 2, steps 1, 3, 5, 7 and 9 are displaced by (+2, -2), the even steps sit
        // at rest, and from step 10 on there is no offset.
        m.shake(9, 2);
        for (int i = 1; i <= 12; i++) {
            m.step();
            boolean out = i < 10 && i % 2 == 1;
            assertEquals("x, step " + i, out ? 402 : 400, m.getX() - Camera.originX);
            assertEquals("y, step " + i, out ? 198 : 200, m.getY() - Camera.originY);
        }
        // Direction 0 displaces y alone, by +2, on the first step.
        m.shake(9, 0);
        m.step();
        assertEquals(400, m.getX() - Camera.originX);
        assertEquals(202, m.getY() - Camera.originY);
    }
}
