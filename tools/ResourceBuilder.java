/*
 * Builds the resource bundle in memory and then writes it out. main fills one array of 93 records
 * in the order the index constants set: sprite headers (each real sprite also writes a flat-colour
 * PNG), five string banks parsed and checked by readStrings, level maps from readLevels, and one
 * minimal MIDI file copied into every music slot. It then writes a table of little-endian 16-bit
 * offsets, followed by the records. Every slot must be filled before the offsets are summed, and a
 * bundle over 64 KiB is refused before any file is written.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes src/main/resources from tools/strings.txt and tools/levels.txt: resource.bin (the format
 * GameScreen reads, see ../shared/PROJECT.md), the blank placeholder images /r####.png, one flat
 * colour each, and /urlImage.png. Run from the project root: java tools/ResourceBuilder.java
 */
public class ResourceBuilder {
  /**
   * Record ranges: 0..62 sprites, 63..67 the five banks, 68..87 the twenty maps (four worlds of
   * five levels), 88..92 music, 93 records in all.
   */
  static final int SPRITES = 63, BANKS = 63, MAPS = 68, MUSIC = 88, RECORDS = 93;
  /**
   * Each bank holds PARTS texts, and its offset table has PARTS + 1 entries so that the last one
   * marks the end of the last text.
   */
  static final int PARTS = 118;

  // Sprite records: index, image width, height, frames, rows, colour. The rest are empty aliases.
  static final int[][] SPRITE_TABLE = {
    {0, 120, 40, 1, 1, 0xE0C040},   // header, third intro picture
    {1, 128, 96, 1, 1, 0x40A040},   // second intro picture
    {2, 128, 96, 1, 1, 0xC0C0C0},   // first intro picture
    {3, 16, 8, 2, 1, 0xFFFFFF},     // the two menu arrows
    {4, 16, 176, 1, 11, 0x8B5A2B},  // the map strip, cells 0..10
    {5, 72, 32, 6, 2, 0xFFB0C0},    // walker standing or walking
    {6, 72, 32, 6, 2, 0xFF8090},    // walker flying or falling
    {24, 32, 16, 1, 1, 0x606060},   // the base of unit types 4..8
    {25, 24, 24, 1, 1, 0x303060}, {26, 24, 24, 1, 1, 0x303060}, {27, 24, 24, 1, 1, 0x303060},
    {28, 24, 24, 1, 1, 0x303060}, {29, 24, 24, 1, 1, 0x404080}, {30, 24, 24, 1, 1, 0x303060},
    {31, 24, 24, 1, 1, 0x303060}, {32, 24, 24, 1, 1, 0x303060}, {33, 24, 24, 1, 1, 0x303060},
    {34, 16, 3, 1, 1, 0xFFFF00},    // picker cursor
    {35, 6, 6, 1, 1, 0xFF0000},     // picker: locked cell
    {36, 256, 16, 16, 1, 0xD0D0D0}, // weapon icons
    {37, 80, 16, 5, 1, 0x909090},   // building icons of the four worlds
    {38, 80, 16, 5, 1, 0xA07050},
    {39, 80, 16, 5, 1, 0x6080A0},
    {40, 80, 16, 5, 1, 0x705070},
    {41, 4, 4, 1, 1, 0x000000},     // shot
    {42, 40, 4, 1, 1, 0xFF0000},    // power bar
    {57, 80, 16, 5, 1, 0xE0E0E0}    // icons of unit types 4..8
  };
  // Buildings 8 + variant * 4 + type: width and height by type, colour by variant.
  static final int[][] BUILDING_SIZES = {{32, 24}, {32, 32}, {48, 24}, {32, 32}};
  /**
   * Building records 8..23 lie between sprite table entries 6 and 24, so the two never collide.
   */
  static final int[] BUILDING_COLOURS = {0x909090, 0xA07050, 0x6080A0, 0x705070};
  // Lines of help part 98 by page, so that its icons meet the names (WormsFortsCanvas).
  static final int[] HELP_LINES = {27, 31, 27, 29, 25};

  public static void main(String[] args) throws IOException {
    File out = new File("src/main/resources");
    out.mkdirs();
    // A slot left null would fail at records[i].length below; readLevels checks the map slots for
    // this.
    byte[][] records = new byte[RECORDS][];
    for (int i = 0; i < SPRITES; i++) {
      // Default for every sprite slot not written later: first byte 0x80, where sprite() writes 0,
      // and 0xFF in the frame and row bytes.
      records[i] = new byte[] {(byte) 0x80, (byte) 0xFF, (byte) 0xFF};
    }
    // Table entries replace the defaults; slots left at the default get no image.
    for (int[] s : SPRITE_TABLE) {
      records[s[0]] = sprite(out, s[0], s[1], s[2], s[3], s[4], s[5]);
    }
    for (int v = 0; v < 4; v++) {
      for (int t = 0; t < 4; t++) {
        // For example, v = 2 and t = 1 give record 17, a 32x32 image in 0x6080A0.
        records[8 + v * 4 + t] = sprite(out, 8 + v * 4 + t, BUILDING_SIZES[t][0], BUILDING_SIZES[t][1], 1, 1, BUILDING_COLOURS[v]);
      }
    }
    String[][] banks = readStrings(new File("tools/strings.txt"));
    for (int p = 0; p < 5; p++) {
      records[BANKS + p] = bank(banks[p]);
    }
    readLevels(new File("tools/levels.txt"), records);
    // A minimal Standard MIDI File: a header of length 6, format 0, one track, 96 ticks per
    // quarter note, and a 4-byte track holding only the end-of-track event at delta 0.
    byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                   'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
    for (int i = MUSIC; i < RECORDS; i++) {
      records[i] = data(midi);
    }
    ByteArrayOutputStream bin = new ByteArrayOutputStream();
    // The first record starts after the 94-entry table, at byte 188; the extra final entry marks
    // the end of the data.
    int offset = (RECORDS + 1) * 2;
    for (int i = 0; i <= RECORDS; i++) {
      // write keeps only the low 8 bits, so offsets above 0xFFFF would wrap; the size check below
      // throws before anything reaches disk.
      bin.write(offset & 0xFF);
      bin.write(offset >> 8);
      offset += i < RECORDS ? records[i].length : 0;
    }
    for (byte[] r : records) {
      bin.write(r);
    }
    if (bin.size() > 0xFFFF) {
      throw new IllegalStateException("resource.bin is over 64 KiB");
    }
    Files.write(new File(out, "resource.bin").toPath(), bin.toByteArray());
    image(new File(out, "urlImage.png"), 120, 20, 0xFFFFFF);
    System.out.println("resource.bin: " + bin.size() + " bytes");
  }

  static byte[] sprite(File out, int index, int w, int h, int frames, int rows, int colour) throws IOException {
    // OR with 0x1000 gives a five-digit octal string, and dropping its leading 1 leaves four
    // padded digits: index 24 gives 10030, so the file is r0030.png.
    image(new File(out, "r" + Integer.toOctalString(0x1000 | index).substring(1) + ".png"), w, h, colour);
    return new byte[] {0, (byte) frames, (byte) rows};
  }

  /**
   * Every pixel is set to the one colour, and an existing file is overwritten.
   */
  static void image(File f, int w, int h, int colour) throws IOException {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        img.setRGB(x, y, colour);
      }
    }
    ImageIO.write(img, "png", f);
  }

  /**
   * Returns a copy with one zero byte in front; bank and readLevels wrap their payloads the same
   * way.
   */
  static byte[] data(byte[] d) {
    byte[] r = new byte[d.length + 1];
    System.arraycopy(d, 0, r, 1, d.length);
    return r;
  }

  /** A string bank: 16-bit offsets of parts 0..PARTS, then the texts in ISO-8859-1. */
  static byte[] bank(String[] parts) throws IOException {
    ByteArrayOutputStream texts = new ByteArrayOutputStream();
    ByteArrayOutputStream table = new ByteArrayOutputStream();
    // Offsets count from the start of the table, not from the zero byte that data adds. With base
    // 238, a first part "Hi" gives entries 238 and 240.
    int base = (PARTS + 1) * 2;
    for (int k = 0; k <= PARTS; k++) {
      int at = base + texts.size();
      table.write(at & 0xFF);
      table.write(at >> 8);
      // A missing part gets the same offset as the next one, so its text is empty.
      if (k < PARTS && parts[k] != null) {
        texts.write(parts[k].getBytes(StandardCharsets.ISO_8859_1));
      }
    }
    table.write(texts.toByteArray());
    return data(table.toByteArray());
  }

  /** "[page N]" opens a language; "K text" sets part K, with \n for a new line. */
  static String[][] readStrings(File f) throws IOException {
    String[][] banks = new String[5][PARTS];
    // A numbered line before any header, or a page outside 0..4, fails with an index error.
    int page = -1;
    for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
      if (line.startsWith("[page ")) {
        page = Integer.parseInt(line.substring(6, line.indexOf(']')));
      } else if (!line.isEmpty() && Character.isDigit(line.charAt(0))) {
        int sp = line.indexOf(' ');
        // With no space the part is empty. A literal backslash-n becomes a newline, and a part
        // number of 118 or more fails.
        banks[page][Integer.parseInt(sp < 0 ? line : line.substring(0, sp))] = sp < 0 ? "" : line.substring(sp + 1).replace("\\n", "\n");
      }
    }
    for (int p = 0; p < 5; p++) {
      // Limit -1 keeps trailing empty strings, so a trailing newline counts as a line. Parts 98,
      // 105, 109 and 50..58 must exist on every page, or these calls fail on null.
      check(p, banks[p][98].split("\n", -1).length == HELP_LINES[p], "part 98 has " + banks[p][98].split("\n", -1).length + " lines");
      check(p, banks[p][105].split("\n", -1).length == 4, "part 105 needs 4 lines");
      check(p, banks[p][109].split("\n", -1).length == 2, "part 109 needs 2 lines");
      for (int k = 0; k < PARTS; k++) {
        // A % is allowed only in parts 16, 66, 79, 97 and 103.
        check(p, banks[p][k] == null || !banks[p][k].contains("%") || k == 16 || k == 66 || k == 79 || k == 97 || k == 103, "part " + k + " has a %");
        check(p, k < 50 || k > 58 || !banks[p][k].contains("\n"), "heading " + k + " must be one line");
      }
      // Pages 3 and 4 check part 79 one line further: page 3 needs at least four lines, with no %
      // in the third.
      int shown = p >= 3 ? 3 : 2;
      check(p, banks[p][79].split("\n", -1).length > shown && !banks[p][79].split("\n", -1)[shown - 1].contains("%"), "part 79");
    }
    return banks;
  }

  static void check(int page, boolean ok, String what) {
    if (!ok) {
      throw new IllegalStateException("page " + page + ": " + what);
    }
  }

  /**
   * One line a level: world, level, the counts of build values 0..9, turns between rises of the
   * water, the CPU's aim spread, then the ground height of each column (a digit, cells above the
   * bottom row; the bottom row is the solid tile).
   */
  static void readLevels(File f, byte[][] records) throws IOException {
    for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      // Fields after the sixth are ignored; fewer than six fail at w[5].
      String[] w = line.trim().split("\\s+");
      int world = Integer.parseInt(w[0]);
      int level = Integer.parseInt(w[1]);
      String[] counts = w[2].split(",");
      String profile = w[5];
      int cols = profile.length();
      int rows = 16;
      // The header is 44 bytes, of which only bytes 1..14 are set. The ground follows as 16 rows
      // of cols cells, row by row.
      byte[] d = new byte[0x2C + cols * rows];
      d[1] = (byte) cols;
      d[2] = (byte) rows;
      for (int v = 0; v < 10; v++) {
        d[3 + v] = (byte) Integer.parseInt(counts[v]);
      }
      d[13] = (byte) Integer.parseInt(w[3]);
      d[14] = (byte) Integer.parseInt(w[4]);
      for (int r = 0; r < rows; r++) {
        for (int c = 0; c < cols; c++) {
          int height = profile.charAt(c) - '0';
          // Height 3 makes rows 0..11 empty (-1), rows 12..14 ground (0) and row 15 the tile (1);
          // any height of 15 or more fills the whole column.
          d[0x2C + r * cols + c] = (byte) (r == rows - 1 ? 1 : r >= rows - 1 - height ? 0 : -1);
        }
      }
      // A repeated world and level pair overwrites the earlier line.
      records[MAPS + world * 5 + level] = data(d);
    }
    // All twenty map slots must be filled before main sums the offsets.
    for (int i = MAPS; i < MUSIC; i++) {
      if (records[i] == null) {
        throw new IllegalStateException("level record " + i + " is missing");
      }
    }
  }
}
