/*
 * Base canvas for a game: it repaints on its own thread at a fixed rate and gives subclasses
 * resource, text, music, input, save-record and tile-map services. In each frame, run requests a
 * repaint. paint then publishes the key and action gathered since the last frame, clears the
 * soft-key labels, calls the drawOverlay hook, rebuilds the soft-key commands if the labels
 * changed, and snapshots the held keys. Sprites, strings, MIDI tracks and maps are all read from
 * one packed table in /resource.bin, found through little-endian 16-bit offsets. Sprites are
 * cached in a fixed array, and shared sheet images are reference-counted. Music passes through a
 * three-slot queue that updateMusicQueue drains one track at a time, and save data goes through a
 * byte buffer that must be created or loaded first.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable for the frame loop and CommandListener so that soft-key commands turn into
 * actions; subclasses draw through drawOverlay.
 */
public abstract class GameScreen extends GameCanvas implements Runnable, CommandListener {

	/**
	 * Resource index of the first of MUSIC_COUNT consecutive MIDI entries, so the public music
	 * calls take indexes 88 to 92 and subtract this value to get a player slot.
	 */
	final static int RES_MUSIC = 88;
	final static int MUSIC_COUNT = 5;
	/**
	 * Flag bit that marks a page-relative index: loadTileData and loadTile replace it with the
	 * page base, so with page 200 index 0x1005 becomes 205.
	 */
	final static int RES_STRING = 0x1000;

	/**
	 * Values placed in newAction and exposed as lastAction on the next frame; 10 and 11 come only
	 * from the soft-key commands.
	 */
	final static int ACTION_UP = 1;
	final static int ACTION_DOWN = 2;
	final static int ACTION_LEFT = 3;
	final static int ACTION_RIGHT = 4;
	final static int ACTION_FIRE = 5;
	final static int ACTION_GAME_A = 6;
	final static int ACTION_GAME_B = 7;
	final static int ACTION_GAME_C = 8;
	final static int ACTION_GAME_D = 9;
	final static int ACTION_LEFT_SK = 10;
	final static int ACTION_RIGHT_SK = 11;

	/**
	 * Bits that are OR-ed into keys while a key is held and cleared on release; subclasses read
	 * them through sampleKeys.
	 */
	final static int BIT_UP = 0x01;
	final static int BIT_DOWN = 0x02;
	final static int BIT_LEFT = 0x04;
	final static int BIT_RIGHT = 0x08;
	final static int BIT_FIRE = 0x10;
	final static int BIT_NUM1 = 0x20;
	final static int BIT_NUM7 = 0x40;
	final static int BIT_NUM0 = 0x80;
	final static int BIT_NUM9 = 0x100;

	/**
	 * Volatile so that run sees the null written by stopThread; the loop continues only while the
	 * running thread is the one stored here.
	 */
	private volatile Thread gameThread = null;
	protected CMIDlet midlet;
	public int width, height;
	/**
	 * Clip rectangle kept in step by setClipRect; clipRight and clipBottom are x plus width and y
	 * plus height, and the centring helpers use them.
	 */
	public int clipX, clipY, clipRight, clipBottom, clipWidth, clipHeight;
	/**
	 * Graphics of the frame being painted. It is set at the start of paint and nulled at the end,
	 * so the drawing helpers work only inside a paint call.
	 */
	public Graphics g;
	/**
	 * Counts completed paint calls.
	 */
	public int frameCount;

	//Res
	private byte[] res;
	/**
	 * Shared sheet images by sheet number; imageSets holds how many cached sprites currently use
	 * each sheet.
	 */
	private Image[] images;
	private int[] imageSets;
	/**
	 * Sprite cache indexed by resolved resource index, with 63 slots for indexes 0 to 62.
	 */
	private Sprite[] sprites;
	private int page; //Base index for resources with the RES_STRING bit set
	/**
	 * Flag byte of the entry last read by loadTileData; loadString tests bits 4 and 8 of it right
	 * after its own load.
	 */
	private int resFlags;

	//Font
	private Font[] fonts;
	/**
	 * Colour for each font slot, passed to setColor by drawChars.
	 */
	private int[] fontColors;

	public boolean active;

	//Media
	public boolean sounds;
	private Player[] players;
	/**
	 * Player slot of the current track; -1 means none.
	 */
	private int musicPlayer;
	/**
	 * Set while updateMusicQueue hands a track to playTrack, and cleared at the end of playTrack.
	 */
	boolean starting = false;
	/**
	 * Pending player slots with the front at index 0 and -1 in free places; musicQueueLen counts
	 * the filled ones.
	 */
	int[] musicQueue = new int[3];
	int musicQueueLen = 0;

	//Input
	private int frameTimer, newKey, newAction, keys, nextKeys;
	/**
	 * Limits sampleKeys to one snapshot per frame; captureKeys clears it at the start of paint.
	 */
	private boolean keysReady;
	/**
	 * Key bits that sampleKeys returns: the held state at the previous snapshot, plus bits that
	 * were pressed and released in between.
	 */
	private int oldKeys;
	/**
	 * True after a key release or a reset, false after a press.
	 */
	public boolean released;
	public int lastKey, lastAction;
	public int initialHeight;
	/**
	 * Labels requested during the current frame; softLeft2 and softRight2 hold the labels last
	 * turned into commands.
	 */
	private String softLeft, softRight;
	private Command cmdLeft, cmdRight;
	private String softLeft2, softRight2;
	/**
	 * Save buffer; recordlen is both the read/write cursor and the length that gets saved.
	 */
	private byte[] recordbuf;
	private int recordlen;
	/**
	 * Holds the entry last read by loadBlock.
	 */
	private byte[] tileData;
	public int mapCols, mapRows, tileWidth, tileHeight, mapWidth, mapHeight;
	/**
	 * Values that getMapCell returns above the map and outside it.
	 */
	public byte defTile, maxTile;
	public Sprite tiles;
	/**
	 * Map cells in row-major order, mapCols per row.
	 */
	private byte[] map;

	/**
	 * Order matters here: the resource table must be loaded before initPlayers reads MIDI entries
	 * from it, and the font arrays must exist before loadFont fills slots. frameTimer starts at
	 * -1, so paint does not count it down. The clip starts as the full screen.
	 */
	public GameScreen(CMIDlet midlet) {
		super(false);

		this.midlet = midlet;
		width = getWidth();
		height = getHeight();
		frameTimer = -1;
		clipRight = width;
		clipBottom = height;
		clipWidth = width;
		clipHeight = height;
		initResources();
		initFonts();
		loadFont(-1);
		loadFont(-2);
		initInput();
		initPlayers();
		resetKeyState();
	}

	/**
	 * Replacing gameThread makes any earlier loop exit at its next check, because that loop
	 * compares itself with the new thread.
	 */
	public final synchronized void startThread() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * The loop ends after its current frame. A thread waiting in run is not notified, so it leaves
	 * after at most the rest of its wait.
	 */
	public final synchronized void stopThread() {
		gameThread = null;
	}

	/**
	 * Aims for one frame per 92 ms by measuring the time spent repainting and waiting out the
	 * remainder; for example, a 30 ms frame waits 62 ms. A frame of 92 ms or more only yields.
	 */
	public final void run() {
		try {
			Thread thread = Thread.currentThread();
			while (thread == gameThread) {
				long tick = System.currentTimeMillis();

				repaint(0, 0, width, height);
				// serviceRepaints blocks until paint has finished, so the measured time includes
				// drawing.
				serviceRepaints();

				// tick is reused to hold the elapsed time of this frame.
				if ((tick = (System.currentTimeMillis() - tick)) < 92)
					synchronized (this) {
						// wait releases the monitor, so startThread and stopThread, which
						// synchronize on this object, can run during the pause.
						wait(92 - tick);
					}
				else
					Thread.yield();
			}
		} catch (InterruptedException ie) {
		}
	}

	/**
	 * Fixed per-frame order. captureKeys publishes the input collected before this frame. The
	 * labels are cleared, so drawOverlay must call setMenuLabels every frame to keep the soft
	 * keys. refreshCommands compares the new labels with those shown, and endFrame snapshots the
	 * keys.
	 */
	public final void paint(Graphics g) {
		this.g = g;
		this.g.setClip(clipX, clipY, clipWidth, clipHeight);
		captureKeys();
		clearMenuLabels();
		drawOverlay();
		refreshCommands();
		endFrame();
		frameCount++;

		// Nulled so that drawing helpers cannot use the Graphics outside paint.
		this.g = null;

		if (frameTimer > 0) {
			frameTimer--;
		}
	}

	private final InputStream getRes(String file) {
		return getClass().getResourceAsStream(file);
	}

	/**
	 * Stores the rectangle with its derived right and bottom edges and applies it at once; it
	 * needs g, so it works only during paint.
	 */
	public final void setClipRect(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;
		clipRight = clipX + clipWidth;
		clipBottom = clipY + clipHeight;
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Reapplies the stored clip to g; the text and shape helpers call it first so they draw inside
	 * the stored rectangle.
	 */
	public final void applyClip() {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Called once per paint, after the input rotation and before the command refresh.
	 */
	protected void drawOverlay() {
		//Drawing hook per frame for subclasses
	}

	public void hideNotify() {
	}

	public void showNotify() {
	}

	/**
	 * Gets the size by skipping as far as possible on one stream, then reopens the file and reads
	 * exactly that many bytes. The read loops because a single read may return fewer bytes.
	 * Returns null when an IOException occurs.
	 */
	private final byte[] loadRes(String file) {
		byte[] res = null;

		try {
			InputStream is;
			int size = (int) (is = getRes(file)).skip(0x7fffffff);
			is.close();
			is = getRes(file);
			res = new byte[size];
			for (int i = 0; i < size; i += is.read(res, i, size - i));
			is.close();
		} catch (IOException e) {
		}

		return res;
	}

	//Tries to load an image
	private final Image loadImg(String file, boolean alpha) {
		Image res = null;
		try {
			res = Image.createImage(file);
		} catch (IOException e) {
		}

		return res;
	}

	/**
	 * Reads one unsigned byte from the resource table.
	 */
	private final int readByte(int index) {
		return res[index] & 0xFF;
	}

	/**
	 * Little-endian unsigned 16-bit read; the bytes 0x34, 0x12 give 0x1234.
	 */
	private final int readShort(int index) {
		return (res[index] & 0xFF) | (res[index + 1] & 0xFF) << 8;
	}

	/**
	 * The table begins with 16-bit offsets, entry i at byte 2*i. Eight sheet slots and 63 sprite
	 * slots are allocated.
	 */
	private final void initResources() {
		res = loadRes("/resource.bin");
		images = new Image[8];
		imageSets = new int[images.length];
		sprites = new Sprite[63];
	}

	public final void setPageBase(int pageBase) {
		page = pageBase;
	}

	public final int getPageBase() {
		return page;
	}

	/**
	 * An entry runs from its own offset to the next entry's offset. Its first byte is the flag
	 * byte and the rest is data; for example, offsets 100 and 110 give the flag at 100 and 9 data
	 * bytes, 101 to 109. The flag byte stays in resFlags for the caller.
	 */
	public final byte[] loadTileData(int index) {
		if ((index & RES_STRING) != 0)
			index += page - RES_STRING;

		int ptr = readShort(index * 2);
		int end = readShort((index + 1) * 2);

		//Bit 1: the data lies in its own file, bit 2: no data
		resFlags = readByte(ptr++);
		int len = end - ptr;
		byte[] datas = null;

		// Entries with bit 2 set return null.
		if ((resFlags & 2) != 0) {
		} else {
			boolean direct = (resFlags & 1) == 0;
			if (direct) {
				datas = new byte[len];
				for (int i = 0; i < len; i++) {
					datas[i] = res[ptr + i];
				}
			} else {
				// The file name is made of the index's four octal digits, so index 83, octal 0123,
				// reads /r0123.bin.
				datas = loadRes("/r" + (index >> 9 & 7) + ("" + (index >> 6 & 7) + (index >> 3 & 7) + (index & 7)) + ".bin");
			}
		}

		return datas;
	}

	/**
	 * Indexes of 0x2000 and up select one part of a multi-part entry: part = (index >> 13) - 1,
	 * and the low 13 bits name the entry, so 0x4005 means part 1 of entry 5. Such an entry starts
	 * with 16-bit offsets, and part p spans from offset p to offset p+1. The kept low bits still
	 * include RES_STRING, so page-relative entries keep working.
	 */
	public final String loadString(int index) {
		String str = null;
		int part = -1;

		if (index >= 0x2000) {
			part = (index >> 13) - 1;
			index = index & 0x1FFF;
		}

		byte[] datas = loadTileData(index);

		if (datas == null) {
			str = null;
		} else {
			if (part >= 0) {
				int ptr = datas[part * 2] & 0xFF | (datas[part * 2 + 1] & 0xFF) << 8;
				int len = datas[part * 2 + 2] & 0xFF | (datas[part * 2 + 3] & 0xFF) << 8;

				byte[] datas2 = new byte[len - ptr];
				for (int i = ptr; i < len; i++) {
					datas2[i - ptr] = datas[i];
				}

				datas = datas2;
			}

			// Returns null when flag bit 4 or bit 8 is set; otherwise the bytes are decoded with
			// the platform's default charset.
			str = (resFlags & 4) != 0 || (resFlags & 8) != 0 ? null : new String(datas);
			if (str != null) str = str.replace('\u0092', '\'');
		}

		return str;
	}

	//Loads a sprite and keeps it in "sprites". If the entry is only an alias of another
	//sprite, that one is loaded and returned
	public final Sprite loadTile(int spriteIndex) {
		if ((spriteIndex & RES_STRING) != 0)
			spriteIndex += page - RES_STRING;

		// A cached sprite is returned directly, so decoding happens once per index until
		// unloadTile clears the slot.
		if (sprites[spriteIndex] == null) {
			int ptr = readShort(spriteIndex * 2);
			int sheet = 0;
			// Descriptor byte: bit 7 marks an alias; bit 0 clear sets nomask; bit 1 clear sets
			// mask; bits 2 and 3 give mode; bits 4 and 5 give h2; bit 6 marks a shared sheet.
			// Non-aliases continue with a frame count and a row count.
			int db = readByte(ptr++);
			if ((db >> 7) != 0) {
				//Alias, 0xFFFF means no sprite
				int copy = readShort(ptr);
				// The alias result is not stored under this index, so each call resolves it again,
				// while the target is cached under its own index. The target gets page relocation
				// only if it carries the RES_STRING bit.
				return (copy == 0xFFFF) ? null : loadTile(copy);
			} else {
				Image img = null;
				int frames = readByte(ptr++);
				int rows = readByte(ptr++);
				boolean nomask = (db & 1) == 0;
				boolean mask = (db >> 1 & 1) == 0;
				int mode = db >> 2 & 0x3;
				int h2 = db >> 4 & 0x3;
				boolean shared = (db >> 6 & 1) != 0;
				if (!shared) {
					//Its own image file r*.png
					img = loadImg("/r" + (spriteIndex >> 9 & 7) + ("" + (spriteIndex >> 6 & 7) + (spriteIndex >> 3 & 7) + (spriteIndex & 7)) + ".png", mask);
					sprites[spriteIndex] = new Sprite(this, img.getWidth(), img.getHeight(), frames, rows, mode, h2, img, 0, 0, mask, spriteIndex, -1, nomask);
				} else {
					//A part of a shared image file c*.png
					sheet = readByte(ptr++);
					int ofLeft = readShort(ptr);
					ptr += 2;
					int ofTop = readShort(ptr);
					ptr += 2;
					int ofWidth = readShort(ptr);
					ptr += 2;
					int ofHeight = readShort(ptr);
					img = images[sheet];
					if (img == null) {
						// A sheet already held is reused; otherwise it is loaded from /c plus the
						// sheet's four octal digits, and images has room for sheets 0 to 7.
						img = loadImg("/c" + (sheet >> 9 & 7) + ("" + (sheet >> 6 & 7) + (sheet >> 3 & 7) + (sheet & 7)) + ".png", mask);
					}
					sprites[spriteIndex] = new Sprite(this, ofWidth, ofHeight, frames, rows, mode, h2, img, ofLeft, ofTop, mask, spriteIndex, sheet, nomask);

					//Shared images are kept by a reference count
					if (sprites[spriteIndex].sheet != -1) {
						images[sheet] = img;
						imageSets[sheet]++;
					}
				}
			}
		}

		return sprites[spriteIndex];
	}

	/**
	 * Clears the cache slot and drops one reference to the sprite's sheet, releasing the sheet
	 * image when the count reaches zero. Always returns null so a caller can clear its own field
	 * in the same statement, as unloadMap does.
	 */
	public final Sprite unloadTile(int tile) {
		if (sprites[tile] != null) {
			int sheet = sprites[tile].sheet;
			if (sheet != -1 && --imageSets[sheet] == 0) {
				images[sheet] = null;
			}
			sprites[tile] = null;
		}
		return null;
	}

	/**
	 * The sprite's index is its cache index.
	 */
	public final Sprite releaseTile(Sprite sprite) {
		if (sprite != null) {
			unloadTile(sprite.index);
		}
		return null;
	}

	//Unloads all loaded tiles
	public final void unloadAllTiles() {
		// Unloads every sprite slot and then clears every sheet slot.
		for (int i = 0; i < sprites.length; i++) unloadTile(i);
		for (int i = 0; i < images.length; i++) images[i] = null;
	}

	/**
	 * Two slots, for font IDs -1 and -2.
	 */
	public final void initFonts() {
		fonts = new Font[2];
		fontColors = new int[fonts.length];
	}

	/**
	 * -1 uses slot 0 and -2 uses slot 1. Non-negative IDs load nothing. The fontColors slot
	 * receives a colour, which drawChars passes to setColor.
	 */
	public final void loadFont(int fontID) {
		//Negative numbers stand for a system font
		if (fontID < 0) {
			if (fonts[-fontID - 1] == null) {
				// Fills the slot from the shared menu font and font colour, after setFontStyle has
				// been called with this ID.
				WormsFortsCanvas.setFontStyle(fontID);
				fonts[-fontID - 1] = WormsFortsCanvas.menuFont;
				fontColors[-fontID - 1] = WormsFortsCanvas.fontColor;
			}
		}
	}

	//Returns the width in pixels of the given text drawn in the given font
	public final int measureText(int font, String text) {
		// Returns 0 for non-negative IDs because loadFont loads only negative ones; the same holds
		// for fontHeight.
		return (font < 0) ? fonts[-font - 1].stringWidth(text) : 0;
	}

	public final int fontHeight(int font) {
		return (font < 0) ? fonts[-font - 1].getHeight() : 0;
	}

	public final void drawText(String str, int x, int y, int anchor, int font) {
		drawChars(str.toCharArray(), x, y, anchor, font);
	}

	/**
	 * Draws str centred on x with its top at y in firstColor, over secondColor one pixel down and
	 * right, or all round it when outline is set.
	 */
	public final void drawString(String str, int x, int y, int font, int firstColor, int secondColor, boolean outline) {
		if (font < 0) {
			applyClip();
			g.setFont(fonts[-font - 1]);
			g.setColor(secondColor);
			g.drawString(str, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
			if (outline) {
				g.drawString(str, x - 1, y - 1, Graphics.TOP | Graphics.HCENTER);
				g.drawString(str, x + 1, y - 1, Graphics.TOP | Graphics.HCENTER);
				g.drawString(str, x - 1, y + 1, Graphics.TOP | Graphics.HCENTER);
			}
			g.setColor(firstColor);
			g.drawString(str, x, y, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Splits s at newlines, sizes a box to the widest line, and draws a filled, bordered box that
	 * ends 2 px below bottomY, then draws each line centred in it. With blockLeft the box's text
	 * edge is kept at x 21 or more.
	 */
	public final void drawBubble(String s, int centerX, int bottomY, int font, int back, int border, boolean blockLeft) {
		int width = 0;
		int baseHeight = fontHeight(font);

		int lineCount = 0;
		for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '\n') {
			lineCount++;
		}
		lineCount++;

		StringBuffer[] lines = new StringBuffer[lineCount];
		int line = 0;

		lines[0] = new StringBuffer("");

		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != '\n') {
				lines[line].append(s.charAt(i));
			} else {
				line++;
				if (line < lines.length) lines[line] = new StringBuffer("");
				else break;
			}
		}
		int longestLine = 0;
		for (int i = 0; i < lines.length; i++) {
			// With >= the last of equally wide lines wins; only its width is used.
			if (measureText(font, lines[i].toString()) >= measureText(font, lines[longestLine].toString())) longestLine = i;
		}
		width = measureText(font, lines[longestLine].toString());

		int left = centerX - (width >> 1);
		int leftTable = 21;
		if (left < leftTable && blockLeft) left = leftTable;
		int top = bottomY - baseHeight * lines.length;

		//Background
		applyClip();
		g.setColor(back);
		// The top is moved 3 px below top-2 and the height shortened by 3, so the box spans from
		// top+1 to bottomY+2.
		g.fillRect(left - 2, top - 2 + 3, width + 4, baseHeight * lines.length + 4 - 3);
		//Border
		g.setColor(border);
		g.drawRect(left - 2, top - 2 + 3, width + 4, baseHeight * lines.length + 4 - 3);
		//Text
		int newY = bottomY - ((baseHeight * lines.length) >> 1);
		for (int i = 0; i < lines.length; i++) {
			drawAlignedText(lines[i].toString(), font, false, left + (width >> 1) - (measureText(font, lines[i].toString()) >> 1) + 1, false, newY + ((baseHeight << 8) * ((i << 8) - (lines.length << 8 >> 1)) >> 16) + 2);
		}
	}

	/**
	 * Draws in the slot's stored colour; non-negative font IDs draw nothing.
	 */
	public final void drawChars(char[] chars, int x, int y, int anchor, int font) {
		if (font < 0) {
			applyClip();
			g.setColor(fontColors[-font - 1]);
			g.setFont(fonts[-font - 1]);
			g.drawChars(chars, 0, chars.length, x, y, anchor);
		}
	}

	/**
	 * Creates one MIDI player per music entry, 88 to 92; realizing and starting happen later in
	 * playTrack. A creation error is caught and leaves that slot null.
	 */
	private final void initPlayers() {
		sounds = true;
		players = new Player[MUSIC_COUNT];
		for (int i = 0; i < MUSIC_COUNT; i++) {
			byte[]
					datas = loadTileData(RES_MUSIC + i);
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(datas);
				players[i] = Manager.createPlayer(bais, "audio/midi");
				if (i < musicQueue.length) musicQueue[i] = -1;
				bais.close();
			} catch (MediaException me) {
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Takes a resource index, so 90 checks slot 2; true only while that player is in the STARTED
	 * state.
	 */
	public final boolean isPlayerReady(int player) {
		if (sounds) {
			player -= RES_MUSIC;
			return (players != null && player >= 0 && player < MUSIC_COUNT && players[player] != null && players[player].getState() == Player.STARTED);
		} else {
			return false;
		}
	}

	public final void stopAllMusic() {
		// Passes resource indexes because stopTrack subtracts RES_MUSIC itself.
		for (int i = 0; i < players.length; i++) {
			stopTrack(i + RES_MUSIC);
		}
	}

	/**
	 * Empties the queue and forgets the current track before stopping every player.
	 */
	public final void resetMusic() {
		musicQueueLen = 0;
		musicPlayer = -1;
		for (int i = 0; i < musicQueue.length; i++) musicQueue[i] = -1;
		stopAllMusic();
	}

	/**
	 * Appends a slot at the back unless the queue is full, the index is out of range, or the slot
	 * is already waiting; queueing 89 twice leaves one entry for slot 1.
	 */
	private void enqueueTrack(int musicNr) {
		if (sounds) {
			musicNr -= RES_MUSIC;
			if (musicQueueLen < musicQueue.length && musicNr >= 0 && musicNr < MUSIC_COUNT) {
				for (int i = 0; i < musicQueue.length; i++) {
					if (musicQueue[i] == musicNr) return;
				}

				musicQueue[musicQueueLen] = musicNr;
				musicQueueLen++;
			}
		}
	}

	/**
	 * Meant to be called repeatedly. It starts the front track only when nothing is playing, then
	 * shifts the rest forward. With queue [2, 4] and no track playing, it starts slot 2 and leaves
	 * [4]; slot 4 waits until slot 2's player leaves STARTED.
	 */
	public final void updateMusicQueue() {
		if (sounds) {
			if (players != null) {
				//Once the current music is no longer STARTED, it counts as finished
				if (musicPlayer >= 0 && musicPlayer < players.length) {
					if (players[musicPlayer] != null) {
						if (players[musicPlayer].getState() != Player.STARTED) musicPlayer = -1;
					}
				}

				// A track starts when one is queued and either no player is current, or no start
				// is pending and the current player is null or not STARTED.
				boolean starte = musicQueueLen > 0 && (musicPlayer == -1 || !starting && (players[musicPlayer] == null || players[musicPlayer].getState() != Player.STARTED));
				if (starte && musicQueue[0] != -1) {
					starting = true;
					playTrack(musicQueue[0]);
					for (int i = 1; i < musicQueue.length; i++) musicQueue[i - 1] = musicQueue[i];
					musicQueue[musicQueue.length - 1] = -1;
					musicQueueLen--;
				}
			}
		}
	}

	/**
	 * Does nothing when the slot is already current, or when the current player is still STARTED,
	 * so a running track is not cut off here. Otherwise it stops and deallocates every other
	 * player past UNREALIZED, realizes and prefetches the new one, and starts it once it is
	 * PREFETCHED.
	 */
	private void playTrack(int musicNr) {
		if (musicNr == musicPlayer) return;

		try {
			if (musicPlayer >= 0 && musicPlayer < players.length) {
				if (players[musicPlayer].getState() == Player.STARTED) {
					return;
				}
			}
		} catch (Exception e) {
		}

		try {
			//Stops and frees all other players
			for (int i = 0; i < players.length; i++) {
				if (i != musicNr && players[i] != null && players[i].getState() != Player.UNREALIZED) {
					players[i].stop();
					players[i].deallocate();
				}
			}

			if (musicNr != musicPlayer) {
				players[musicNr].realize();
				players[musicNr].prefetch();
			}

			if (players[musicNr].getState() == Player.PREFETCHED) {
				players[musicNr].start();
			}

		} catch (Exception e) {
		}
		// These fields are set even when a step above threw, since those exceptions are caught;
		// the early returns leave starting unchanged.
		musicPlayer = musicNr;
		starting = false;
	}

	//Adds the music to the queue; an error switches the music off
	public final void queueTrackGuarded(int player) {
		if (sounds) {
			try {
				if (players != null) {
					if (player >= RES_MUSIC && player < RES_MUSIC + MUSIC_COUNT) enqueueTrack(player);
				}
			} catch (Exception e) {
				sounds = false;
			}
		}
	}

	/**
	 * Stops and deallocates the player; musicPlayer is left as is, and updateMusicQueue drops it
	 * on its next call because the state is no longer STARTED.
	 */
	public final void stopTrack(int player) {
		if (sounds) {
			player -= RES_MUSIC;
			if (player >= 0 && player < MUSIC_COUNT && players[player] != null) {
				try {
					players[player].stop();
					players[player].deallocate();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Publishes the key and action gathered since the last frame as lastKey and lastAction, clears
	 * them for new events, and allows one new snapshot this frame.
	 */
	private final void captureKeys() {
		lastKey = newKey;
		newKey = 0;
		lastAction = newAction;
		newAction = 0;

		keysReady = false;
	}

	private final void endFrame() {
		sampleKeys();
	}

	/**
	 * Used only by the soft-key commands; keyPressed writes newAction directly, so a key press
	 * replaces an earlier soft-key action from the same frame.
	 */
	private final void setPendingAction(int action) {
		//Only the first action per frame is kept.
		if (newAction == 0) newAction = action;
	}

	/**
	 * Number keys map straight to their bits. Other keys go through getGameAction, so a joystick
	 * reaches the same bits. Game A to D give an action but no held bit.
	 */
	protected final void keyPressed(int keyCode) {
		boolean mapped = true;
		released = false;
		this.newKey = keyCode;
		switch (keyCode) {
			case KEY_NUM2:
				keys |= BIT_UP;
				newAction = ACTION_UP;
				break;
			case KEY_NUM6:
				keys |= BIT_RIGHT;
				newAction = ACTION_RIGHT;
				break;
			case KEY_NUM8:
				keys |= BIT_DOWN;
				newAction = ACTION_DOWN;
				break;
			case KEY_NUM4:
				keys |= BIT_LEFT;
				newAction = ACTION_LEFT;
				break;
			case KEY_NUM5:
				keys |= BIT_FIRE;
				newAction = ACTION_FIRE;
				break;
			case KEY_NUM1:
				keys |= BIT_NUM1;
				break;
			case KEY_NUM3:
				keys |= BIT_NUM0;
				break;
			case KEY_NUM7:
				keys |= BIT_NUM7;
				break;
			case KEY_NUM9:
				keys |= BIT_NUM9;
				break;
			case KEY_NUM0:
				keys |= BIT_NUM0;
				break;

			default:
				mapped = false;
		}

		if (!mapped) {
			int gameAction = getGameAction(keyCode);

			switch (gameAction) {
				case UP:
					newAction = ACTION_UP;
					keys |= BIT_UP;
					break;
				case RIGHT:
					newAction = ACTION_RIGHT;
					keys |= BIT_RIGHT;
					break;
				case DOWN:
					newAction = ACTION_DOWN;
					keys |= BIT_DOWN;
					break;
				case LEFT:
					newAction = ACTION_LEFT;
					keys |= BIT_LEFT;
					break;
				case FIRE:
					newAction = ACTION_FIRE;
					keys |= BIT_FIRE;
					break;
				case GAME_A:
					newAction = ACTION_GAME_A;
					break;
				case GAME_B:
					newAction = ACTION_GAME_B;
					break;
				case GAME_C:
					newAction = ACTION_GAME_C;
					break;
				case GAME_D:
					newAction = ACTION_GAME_D;
					break;

				default:
			}
		}
		// nextKeys gets the new bits at once, so a tap between two frames is still reported:
		// pressing and releasing 5 leaves keys at 0 but nextKeys at 0x10, and the next frame's
		// snapshot returns 0x10 once.
		nextKeys |= keys;
	}

	/**
	 * Clears only the held bits; nextKeys and newAction are left alone, so a short press is still
	 * reported.
	 */
	protected final void keyReleased(int keyCode) {
		boolean mapped = true;
		released = true;

		switch (keyCode) {
			case KEY_NUM2:
				keys &= ~BIT_UP;
				break;
			case KEY_NUM6:
				keys &= ~BIT_RIGHT;
				break;
			case KEY_NUM8:
				keys &= ~BIT_DOWN;
				break;
			case KEY_NUM4:
				keys &= ~BIT_LEFT;
				break;
			case KEY_NUM5:
				keys &= ~BIT_FIRE;
				break;
			case KEY_NUM1:
				keys &= ~BIT_NUM1;
				break;
			case KEY_NUM3:
				keys &= ~BIT_NUM0;
				break;
			case KEY_NUM7:
				keys &= ~BIT_NUM7;
				break;
			case KEY_NUM9:
				keys &= ~BIT_NUM9;
				break;
			case KEY_NUM0:
				keys &= ~BIT_NUM0;
				break;

			default:
				mapped = false;
		}

		if (!mapped) {
			switch (getGameAction(keyCode)) {
				case UP:
					keys &= ~BIT_UP;
					break;
				case RIGHT:
					keys &= ~BIT_RIGHT;
					break;
				case DOWN:
					keys &= ~BIT_DOWN;
					break;
				case LEFT:
					keys &= ~BIT_LEFT;
					break;
				case FIRE:
					keys &= ~BIT_FIRE;
					break;
				default:
			}
		}

	}

	protected final void pointerReleased(int x, int y) {
	}

	/**
	 * Clears the held, pending and sampled key state, and marks released as if no key were down.
	 */
	public final void resetKeyState() {
		lastKey = keys = oldKeys = nextKeys = newKey = 0;
		keysReady = false;
		released = true;
	}

	/**
	 * The first call after captureKeys moves nextKeys into oldKeys and reseeds nextKeys from the
	 * keys held now; later calls in the same frame return the same value.
	 */
	public final int sampleKeys() {
		if (!keysReady) {
			oldKeys = nextKeys;
			nextKeys = keys;
			keysReady = true;
		}

		return oldKeys;
	}

	/**
	 * Turns the left and right soft-key commands into ACTION_LEFT_SK and ACTION_RIGHT_SK for the
	 * next frame.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == cmdLeft) {
			setPendingAction(ACTION_LEFT_SK);
		} else if (command == cmdRight) {
			setPendingAction(ACTION_RIGHT_SK);
		}
	}

	private final void initInput() {
		captureHeight();
		setCommandListener(this);
	}

	private final void captureHeight() {
		initialHeight = height;
	}

	public final void setMenuLabels(String s1, String s2, boolean hackFixes, int currChar, boolean avoidOutBounds) {
		this.softLeft = s1;
		this.softRight = s2;
	}

	private final void clearMenuLabels() {
		softLeft = softRight = null;
	}

	/**
	 * Rebuilds the commands only when a label differs from the one last shown, comparing
	 * references first and then using equals, so equal strings cause no churn. A null label
	 * removes its command. The left label becomes a SCREEN command and the right label a BACK
	 * command.
	 */
	private final void refreshCommands() {
		if ((softLeft2 != softLeft && (softLeft2 == null || softLeft == null || !softLeft2.equals(softLeft))) || (softRight2 != softRight && (softRight2 == null || softRight == null || !softRight2.equals(softRight)))) {
			if (cmdLeft != null) {
				removeCommand(cmdLeft);
				cmdLeft = null;
			}
			if (cmdRight != null) {
				removeCommand(cmdRight);
				cmdRight = null;
			}
			if (softLeft != null) {
				cmdLeft = new Command(softLeft, Command.SCREEN, 1);
				addCommand(cmdLeft);
			}
			if (softRight != null) {
				cmdRight = new Command(softRight, Command.BACK, 1);
				addCommand(cmdRight);
			}
			softLeft2 = softLeft;
			softRight2 = softRight;
		}
	}

	/**
	 * Needs a buffer from newRecordBuffer, which holds 128 bytes.
	 */
	public final void writeByte(int i) {
		recordbuf[recordlen++] = (byte) i;
	}

	public final void writeBoolean(boolean b) {
		writeByte(b ? 1 : 0);
	}

	/**
	 * Returns the byte unsigned, so a stored -1 reads as 255.
	 */
	public final int readRecordByte() {
		int value;
		return (value = recordbuf[recordlen++]) >= 0 ? value : (value + 256);
	}

	/**
	 * Only the value 1 reads as true.
	 */
	public final boolean readRecordBoolean() {
		return readRecordByte() == 1;
	}

	/**
	 * Returns the id of the first record the enumeration yields, or -1 on a RecordStoreException,
	 * which includes an empty store.
	 */
	private final int firstRecordId(RecordStore rs) {
		RecordEnumeration re = null;
		try {
			re = rs.enumerateRecords(null, null, false);
			int id = re.nextRecordId();
			re.destroy();
			return id;
		} catch (RecordStoreException r) {
			re.destroy();
			return -1;
		}
	}

	/**
	 * Opens without creating, so a missing store returns false; a store with no records also
	 * fails, through getRecord(-1). On success the first record becomes recordbuf with the cursor
	 * at 0, ready for readRecordByte.
	 */
	public final boolean loadRecordStore(String RMSName) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(RMSName, false);
			recordbuf = rs.getRecord(firstRecordId(rs));
			rs.closeRecordStore();
			recordlen = 0;
		} catch (RecordStoreException r) {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (RecordStoreException e) {
			}
			return false;
		}
		return true;
	}

	public final void clearRecordBuffer() {
		recordbuf = null;
		recordlen = 0;
	}

	public final void newRecordBuffer() {
		recordbuf = new byte[0x80];
		recordlen = 0;
	}

	/**
	 * Saves the first recordlen bytes of recordbuf, creating the store if needed: it adds the
	 * record to an empty store or overwrites the first one. The buffer is dropped afterwards
	 * whether or not saving worked, so newRecordBuffer must come before the next write.
	 */
	public final void saveRecordStore(String RMSName) {
		try {
			RecordStore rs = RecordStore.openRecordStore(RMSName, true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(recordbuf, 0, recordlen);
			} else {
				rs.setRecord(firstRecordId(rs), recordbuf, 0, recordlen);
			}
			rs.closeRecordStore();
		} catch (RecordStoreException r) {
		}
		recordbuf = null;
		recordlen = 0;
	}

	/**
	 * With centring on, a position of 0 centres within the clip and any other value is taken as
	 * the centre point. With clip x 0 to 240 and text 60 wide, posX 0 gives 90 and posX 100 gives
	 * 70.
	 */
	public final void drawAlignedText(String str, int font, boolean horzCenter, int posX, boolean vertCenter, int posY) {
		int textWidth, textHeight;

		if (horzCenter) {
			textWidth = measureText(font, str);

			if (posX == 0) {
				posX = clipX + ((clipRight - clipX) - textWidth) / 2;
			} else {
				posX -= textWidth / 2;
			}
		}

		if (vertCenter) {
			textHeight = fontHeight(font);

			if (posY == 0) {
				posY = clipY + ((clipBottom - clipY) - textHeight) / 2;
			} else {
				posY -= textHeight / 2;
			}
		}

		drawChars(str.toCharArray(), posX, posY, Graphics.TOP | Graphics.LEFT, font);
	}

	/**
	 * Same centring rule as drawAlignedText, using the sprite's frame size.
	 */
	public final void drawAlignedTile(Sprite tile, int aniFrame, int frame, boolean horzCenter, int posX, boolean vertCenter, int posY) {
		if (horzCenter) {
			if (posX == 0) {
				posX = clipX + ((clipRight - clipX) - tile.frameWidth) / 2;
			} else {
				posX -= tile.frameWidth / 2;
			}
		}

		if (vertCenter) {
			if (posY == 0) {
				posY = clipY + ((clipBottom - clipY) - tile.frameHeight) / 2;
			} else {
				posY -= tile.frameHeight / 2;
			}
		}

		tile.draw(posX, posY, aniFrame, frame);
	}

	//Split at \n. Replaces each % with the next argument
	public final String[] formatText(StringBuffer sb, String[] args) {
		int arg = 0;
		int out = 0;
		int newlines = 0;

		for (int i = 0; i < sb.length(); i++) {
			if (sb.charAt(i) == '\n') {
				newlines++;
			}
		}

		String[] str = new String[newlines + 1];

		StringBuffer nsb = new StringBuffer();

		for (int i = 0; i < sb.length(); i++) {
			if (args != null && sb.charAt(i) == '%') {
				if (arg >= args.length) continue;
				nsb.append(args[arg++]);
			} else {
				if (sb.charAt(i) == '\n') {
					str[out++] = nsb.toString();
					nsb = new StringBuffer();
				} else {
					nsb.append(sb.charAt(i));
				}
			}
		}
		str[out] = nsb.toString();

		return str;
	}

	//Split at \n. Formats a resource into an array of strings
	public final String[] formatResource(int res, String[] values) {
		byte[] datas = loadString(res).getBytes();
		int rows = 0;

		for (int i = 0; i < datas.length; i++) {
			if (datas[i] == '\n') rows++;
		}
		rows++;
		String[] result = new String[rows];

		StringBuffer sb = new StringBuffer();

		int row = 0, value = 0;
		for (int i = 0; i < datas.length + 1; i++) {
			int chr;
			if ((chr = (i < datas.length) ? datas[i] : '\n') < 0) chr += 256;

			if (chr >= 0x20 && chr <= 256) {
				if (chr == '%') {
					sb.append(values[value++]);
				} else {
					sb.append((char) chr);
				}
			}

			if (chr == '\n') {
				result[row] = new String(sb);
				sb.setLength(0);
				row++;
			}
		}

		return result;
	}

	public final void loadBlock(int tile) {
		tileData = loadTileData(tile);
	}

	/**
	 * The tile sheet is a vertical strip of 16 px frames, so the image is shifted up by frame*16
	 * under a clip one frame in size; afterwards the clip is the full screen.
	 */
	public final void drawTileAt(int x, int y, int frame) {
		applyClip();
		setClipRect(x, y, tiles.frameWidth, tiles.frameHeight);
		g.drawImage(tiles.image, x, y - (frame << 4), 0);
		setClipRect(0, 0, width, height);
	}

	/**
	 * Reads outside the map do not fail. A valid column above the map gives defTile, and a column
	 * outside or a row at or below mapRows gives maxTile. With 10 columns, (3,-1) gives defTile,
	 * while (-1,0) and (3,mapRows) give maxTile.
	 */
	public final byte getMapCell(int x, int y) {
		return (x >= 0 && x < mapCols && y < mapRows) ? y < 0 ? defTile : map[y * mapCols + x] : maxTile;
	}

	/**
	 * Coordinates must lie inside the map.
	 */
	public final void setMapCell(int x, int y, byte tile) {
		map[y * mapCols + x] = tile;
	}

	/**
	 * Scans upward in column 0 for the lowest row whose first cell is not already tile, then fills
	 * that whole row. With five rows where rows 3 and 4 start with tile, row 2 is filled; nothing
	 * changes if column 0 is tile all the way up.
	 */
	public final void fillLastRow(byte tile) {
		int firstRow = -1;

		for (int y = mapRows - 1; y >= 0; y--) {
			if (getMapCell(0, y) != tile) {
				firstRow = y;
				break;
			}
		}

		if (firstRow >= 0) {
			for (int x = 0; x < mapCols; x++) {
				setMapCell(x, firstRow, tile);
			}
		}
	}

	/**
	 * data[1] and data[2] give the map size in 16 px units. With 20 and 15 and 16 px tiles, that
	 * is 320 by 240 px, 20 columns and 15 rows, and 300 cells copied from byte 0x2C on. loadBlock
	 * reads the same entry into tileData.
	 */
	public final byte[] loadMap(int sprite, int tile) {
		int heightFrames, widthFrames;
		byte[] data = null;

		tiles = loadTile(tile);

		loadBlock(sprite);
		data = loadTileData(sprite);

		mapWidth = widthFrames = data[1] << 4;
		mapHeight = heightFrames = data[2] << 4;
		tileWidth = tiles.frameWidth;
		tileHeight = tiles.frameHeight;
		mapCols = widthFrames / tileWidth;
		mapRows = heightFrames / tileHeight;
		map = new byte[data[1] * data[2]];
		for (int i = 0; i < map.length; i++) map[i] = data[i + 0x2C];

		return data;
	}

	/**
	 * tiles becomes null through unloadTile's return value.
	 */
	public final void unloadMap() {
		tiles = unloadTile(tiles.index);
		map = null;
	}

	/**
	 * Turns the visible pixel range into a column and row range and clamps it to the map. With
	 * offsetX 40, width 176 and 16 px tiles, that gives columns 2 to 13.
	 */
	public final void drawMapLayer(int offsetX, int offsetY, byte lastCell) {
		int minimalX = offsetX, minimalY = offsetY;
		int maximalX = offsetX + width - 1, maximalY = offsetY + height - 1;
		int minimalCol, maximalCol, minimalRow, maximalRow;

		// For negative offsets the shift rounds down while division rounds toward zero, and both
		// results are clamped to 0 below.
		if (tileWidth == 16) {
			minimalCol = (minimalX) >> 4;
			maximalCol = (maximalX) >> 4;
		} else {
			minimalCol = minimalX / (tileWidth);
			maximalCol = maximalX / (tileWidth);
		}

		if (tileHeight == 16) {
			minimalRow = (minimalY) >> 4;
			maximalRow = (maximalY) >> 4;
		} else {
			minimalRow = minimalY / (tileHeight);
			maximalRow = maximalY / (tileHeight);
		}

		minimalCol = minimalCol < 0 ? 0 : minimalCol;
		minimalRow = minimalRow < 0 ? 0 : minimalRow;
		maximalCol = maximalCol >= mapCols ? mapCols - 1 : maximalCol;
		maximalRow = maximalRow >= mapRows ? mapRows - 1 : maximalRow;

		int startY = minimalRow * (tileHeight) - offsetY;

		if (tiles.frames == 1) {
			int drawY = startY;
			// Saved because setClipRect overwrites the stored clip; it is restored after the loop.
			int oldClipX = clipX, oldClipY = clipY, oldClipWidth = clipWidth, oldClipHeight = clipHeight;
			Image spriteImage = tiles.image;

			//The clip is set to the tile height per row, so that only the matching frame shows
			setClipRect(0, 0, width, drawY + (tileHeight));
			for (int y = minimalRow; y <= maximalRow; y++) {
				int index = y * mapCols + minimalCol;
				int drawX = minimalCol * (tileWidth) - offsetX;

				for (int x = minimalCol; x <= maximalCol; x++) {
					byte cell = map[index];
					if (cell >= 0 && cell <= lastCell) {
						// The sheet is a vertical strip of 16 px frames, drawn shifted up by
						// cell*16 under a one-row clip. Cells below 0 or above lastCell are
						// skipped.
						g.drawImage(spriteImage, drawX, drawY - (cell << 4), 0);
					}

					drawX += tileWidth;
					index++;
				}

				// The next row gets a full tile-high clip while it fits above the screen bottom;
				// otherwise the clip stops at the bottom, so drawY 200 on a 208 px screen gets 8
				// px.
				if ((drawY += tileHeight) + (tileHeight) < height)
					setClipRect(0, drawY, width, tileHeight);
				else
					setClipRect(0, drawY, width, height - drawY);

			}
			setClipRect(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
		} else {
			int drawY = startY;
			int rowBits = 0;
			int rowMask = 0;
			// A cell splits into sheet column cell >> rowBits and row cell & rowMask. With 4
			// rows, cell 13 gives column 3, row 1. Other row counts give column = cell and
			// row 0.
			if (tiles.rows == 2) {
				rowBits = 1;
				rowMask = 1;
			} else if (tiles.rows == 4) {
				rowBits = 2;
				rowMask = 3;
			} else if (tiles.rows == 8) {
				rowBits = 3;
				rowMask = 7;
			}

			// This path sets no clip of its own.
			for (int y = minimalRow; y <= maximalRow; y++) {
				int index = y * mapCols + minimalCol;
				int drawX = minimalCol * (tileWidth) - offsetX;

				for (int x = minimalCol; x <= maximalCol; x++) {
					int cell = map[index];
					tiles.draw(drawX, drawY, cell >> rowBits, cell & rowMask);
					drawX += tileWidth;
					index++;
				}
				drawY += tileHeight;
			}
		}
	}

}
