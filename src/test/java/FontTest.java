/*
 * Draws text with GameCore.fontSprite on white images and reads pixels back. It checks line
 * wrapping, the measured width, and that characters outside the charset are skipped.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FontTest extends RunTest
{
	static final int BLACK = 0xFF000000, WHITE = 0xFFFFFFFF;

	/** Draws text on a white 60x20 image through GameCore's text helper. */
	static Image draw(String text, int x, int y, int anchor)
	{
		Image img = Host.white(60, 20);
		GameCore.drawString(img.getGraphics(), text, x, y, anchor);
		return img;
	}

	@Test
	public void wrappedTextIsDrawnLineByLine()
	{
		String text = GameCore.fontSprite.wrapString("GAME OVER", 40);
		// A width of 40 breaks the text after the space, which stays at the end of the first line.
		assertEquals("GAME \nOVER", text);
		Image img = draw(text, 1, 2, Graphics.TOP | Graphics.LEFT);
		// glyphs are 5x7 boxes, a space 4 wide, lines 7 high and 1 apart
		assertEquals(BLACK, Host.px(img, 1, 2));
		// Four glyphs starting at x 1 end at x 20, and seven rows starting at y 2 end at y 8. The
		// second line starts at y 2 + 7 + 1 = 10.
		assertEquals(BLACK, Host.px(img, 20, 8));
		assertEquals(WHITE, Host.px(img, 21, 2));
		assertEquals(WHITE, Host.px(img, 1, 9));
		assertEquals(BLACK, Host.px(img, 1, 10));
		assertEquals(BLACK, Host.px(img, 20, 16));
		assertEquals(WHITE, Host.px(img, 21, 10));
		assertEquals(WHITE, Host.px(img, 1, 17));
	}

	@Test
	public void widthIsTheSumOfTheGlyphWidths()
	{
		GameCore.fontSprite.measureText("SCORE 12", null);
		// SCORE and 12 are seven glyphs of 5 plus one space of 4, which makes 39.
		assertEquals(7 * 5 + 4, Sprite.textWidth);
		Image img = draw("AB", 30, 0, Graphics.TOP | Graphics.HCENTER);
		// AB is 10 wide, so HCENTER at x 30 spans x 25 to 34.
		assertEquals(WHITE, Host.px(img, 24, 0));
		assertEquals(BLACK, Host.px(img, 25, 0));
		assertEquals(BLACK, Host.px(img, 34, 6));
		assertEquals(WHITE, Host.px(img, 35, 0));
	}

	@Test
	public void characterMissingFromTheCharsetIsSkipped()
	{
		GameCore.fontSprite.measureText("A#B", null);
		// The '#' adds no width, so A and B make 10 and B ends at x 9.
		assertEquals(10, Sprite.textWidth);
		Image img = draw("A#B", 0, 0, Graphics.TOP | Graphics.LEFT);
		assertEquals(BLACK, Host.px(img, 9, 0));
		assertEquals(WHITE, Host.px(img, 10, 0));
	}
}
