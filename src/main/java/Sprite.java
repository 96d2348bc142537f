/*
 * Draws one frame of a sprite sheet by clipping. The constructor derives the frame size from the
 * image size, frame count, rows and mode. draw intersects the frame's rectangle with the screen's
 * clip bounds, sets that as the Graphics clip, then draws the whole sheet shifted so the chosen
 * frame falls inside it. drawAt narrows the screen clip for one draw and restores the previous
 * values afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    public Image image;
    public int frameWidth, frameHeight, frames, rows, mode;
    // The resource index the sprite is cached under, and its shared sheet file (-1: its own file).
    public int index;
    public int sheet;
    private int offsetX;
    private int offsetY;

    private GameScreen screen;

    public Sprite(GameScreen screen, int width, int height, int frames, int rows, int mode,
            int spareMem, Image image, int offsetX, int offsetY, boolean mask,
            int index, int sheet, boolean noMask) {

        this.screen = screen;
        this.index = index;
        this.sheet = sheet;

        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.frames = frames;
        this.rows = rows;
        this.mode = mode;

        // Frames are laid out horizontally and rows vertically. Example: a 96x64 image with
        // frames 3, rows 2 and mode 1 gives 32x16 frames.
        frameWidth = width / this.frames;
        frameHeight = height;
        this.image = image;
        frameHeight /= rows;

        // Modes 1 and 2 halve the height again and mode 3 quarters it; any other mode keeps height
        // / rows.
        if (this.mode == 1 || this.mode == 2) {
            frameHeight >>= 1;
        } else if (this.mode == 3) {
            frameHeight >>= 2;
        }
    }

    public final void draw(int x, int y, int col, int row) {
        GameScreen gs = this.screen;
        Graphics g = gs.g;
        int x1 = x;
        int y1 = y;
        int x2 = x + frameWidth;
        int y2 = y + frameHeight;

        // Clamps the frame rectangle to the screen's clip edges before it becomes the Graphics
        // clip.
        if (gs.clipX > x1) {
            x1 = gs.clipX;
        }

        if (gs.clipY > y1) {
            y1 = gs.clipY;
        }

        if (gs.clipRight < x2) {
            x2 = gs.clipRight;
        }

        if (gs.clipBottom < y2) {
            y2 = gs.clipBottom;
        }

        g.setClip(x1, y1, x2 - x1, y2 - y1);

        if (mode == 2) {
            // Mode 2 keeps only bit 1 of the row, so rows 2 and 3 draw row 1 and rows 0 and 1 draw
            // row 0.
            row = (row & 2) != 0 ? 1 : 0;
        }

        // Example: col 2 with 32-pixel frames and zero offsets draws the sheet at x - 64, so its
        // third frame sits at x.
        g.drawImage(image, x - col * frameWidth - offsetX, y - row * frameHeight - offsetY, 0);
    }

    public final void drawAt(int x, int y, int frame, int sideFlag, int clipX, int clipY, int clipW, int clipH) {

        int _clipX = screen.clipX;
        int _clipY = screen.clipY;
        int _clipW = screen.clipWidth;
        int _clipH = screen.clipHeight;
        screen.setClipRect(x + clipX, y + clipY, clipW, clipH);

        draw(x, y, frame, sideFlag);

        screen.setClipRect(_clipX, _clipY, _clipW, _clipH);
    }
}
