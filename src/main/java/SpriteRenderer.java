import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite of the level data: its image id, its place on the screen and whether it is shown.
 */
public class SpriteRenderer {

    /**
     * Screen position of the level data's 160 x 160 field: {x, y}. GameCanvas.prepareLayout
     * centres the field.
     */
    public static int[] spriteOffsets = new int[2];

    /**
     * imageId is passed to GameCanvas.getImage; x and y are screen coordinates with spriteOffsets
     * already added.
     */
    public int imageId;
    public int x;
    public int y;
    public boolean visible = false;

    public SpriteRenderer(int imageId)
    {
        this.imageId = imageId;
    }

    // places the sprite at field coordinates (x, y), shifted by the offsets
    public static final void placeSprite(SpriteRenderer sprite, int x, int y, int[] offsets)
    {
        // The offsets are added once here, so the hit test in GameLogic subtracts them again.
        sprite.x = offsets[0] + x;
        sprite.y = offsets[1] + y;
    }

    public static final void showSprite(SpriteRenderer sprite)
    {
        sprite.visible = true;
    }

    // hides the sprite and lets its image go; getImage loads it again on the next draw
    public static final void freeSprite(SpriteRenderer sprite)
    {
        sprite.visible = false;
        GameCanvas.freeImage(sprite.imageId, 0);
    }

    public final Image getImage()
    {
        return GameCanvas.getImage(imageId, 0);
    }

    public final void draw(Graphics graphics)
    {
        if(visible) {
            // getImage runs on every draw, which brings the image back after freeSprite.
            graphics.drawImage(getImage(), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
