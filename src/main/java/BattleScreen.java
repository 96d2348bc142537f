/*
 * Runs one turn-based battle between two sides, and run() is called once a frame. Each call runs
 * physics() for both sides, then acts on the state char. On the left side's turn it passes keys to
 * playerTurn, and on the right side's turn cpuTurn takes a step every 8 frames. Both go BUILD,
 * PLACE (player only), MOVE, WEAPON, AIM, then fire(). flight() moves the shot until burst() or a
 * lost shot calls endTurn. SETTLE then waits until no walker moves, and startTurn hands play to
 * the other side. The map cells of the game screen are changed by walls, bursts and water, and
 * every ground, placement and hit check reads them back. finish() sets OVER, and run() returns the
 * result 30 frames later.
 */
import javax.microedition.lcdui.Graphics;

// The battle of two forts: the player's side on the left, the CPU's side on the right. In its turn
// a side builds one unit with the build picker, then fires one shot from a walker that stands on
// one of its buildings; the water rises at the level's rhythm.
public final class BattleScreen {
  // What run() does now. LOADING ('\0') lasts until the first frame.
  public static final char LOADING = '\0';
  /**
   * PLACE comes only after BUILD has picked a value. SETTLE waits for walkers to come to rest
   * before startTurn. PAUSED keeps the earlier state in resumeState.
   */
  public static final char BUILD = 'b';
  public static final char PLACE = 'p';
  public static final char MOVE = 'm';
  public static final char WEAPON = 'w';
  public static final char AIM = 'a';
  public static final char FLIGHT = 'f';
  public static final char SETTLE = 's';
  public static final char PAUSED = 'z';
  public static final char OVER = 'o';

  // Map cells. Sky is not drawn; cells 0..WALL are drawn from the map strip, the water by run().
  public static final byte SKY = -1;
  /**
   * GROUND and WALL are the only cells a burst removes (isWall), and the only cells a wall build
   * or a walker lands on.
   */
  public static final byte GROUND = 0;
  // Laid by build value 9, whose picker icon is this frame of the map strip.
  public static final byte WALL = 10;
  // Ends horizontal movement and kills a walker stuck in it; no burst cuts it.
  public final byte solidTile = 1;
  // The rising water: it destroys the units it reaches (Unit.checkFlooded).
  public final byte waterTile = 11;

  /**
   * A side's units live in these fixed slots, so a side holds at most 8 units. Walls go into the
   * map instead and need no slot.
   */
  public static final int UNIT_SLOTS = 8;
  /**
   * cpuAim picks among WALKERS + UNIT_SLOTS = 10 possible targets.
   */
  public static final int WALKERS = 2;
  // Level header bytes (after loadMap's width and height): counts of build values 0..9, the
  // turns between two rises of the water (0: it never rises), the CPU's aim spread in pixels.
  public static final int HEADER_COUNTS = 3;
  /**
   * The ten counts take bytes 3..12, which puts the water rhythm at byte 13. turn counts the turns
   * of both sides, so a rhythm of 4 raises the water on turns 4, 8, 12 and so on.
   */
  public static final int HEADER_WATER = 13;
  public static final int HEADER_SPREAD = 14;

  // The building style of the world, 0..3.
  public static int variant;
  // [variant][type 0..3][left, right]: the walkable top of a building is its width less these.
  public static int[][][] xOffsets = {
    {{4, 4}, {4, 4}, {6, 6}, {4, 4}},
    {{3, 3}, {5, 5}, {8, 8}, {5, 5}},
    {{5, 5}, {4, 4}, {6, 6}, {6, 6}},
    {{2, 2}, {6, 6}, {10, 10}, {4, 4}}
  };
  // [variant][type 0..3]: how far below a building's posY its walkable top lies.
  public static int[][] yOffsets = {
    {2, 2, 4, 2},
    {3, 4, 2, 3},
    {2, 3, 3, 4},
    {4, 2, 2, 3}
  };
  // A side whose type-8 unit has stood for this many of its turns wins.
  public static char ruleValue = 5;

  // One row a weapon, by the picker's icon index (WormsFortsCanvas.mapMenuIndex): burst radius
  // in pixels, damage, gravity and speed at full power (8.8 per frame). Help page 25 names them.
  private static final int[][] WEAPONS = {
    {10, 15, 64, 3072},   // stone
    {6, 20, 32, 3584},    // arrow: flat
    {10, 25, 32, 3584},   // fire arrow: flat
    {14, 30, 64, 3328},   // cannonball
    {18, 35, 96, 3584},   // mortar: drops fast
    {16, 35, 0, 2560},    // rocket: straight
    {16, 25, 64, 3072},   // big stone
    {20, 45, 0, 2560},    // missile: straight
    {24, 40, 80, 3584},   // bomb
    {20, 35, 64, 3072},   // boulder
    {22, 30, 64, 3328},   // fire pot
    {8, 50, 0, 3072},     // bolt: straight
    {16, 30, 64, 3328},   // grenade
    {20, 25, 48, 3328},   // burning oil
    {26, 45, 96, 3840},   // heavy shell: drops fast
    {32, 60, 80, 3840}    // great bomb
  };
  // sin of 0, 3, .. 90 degrees in 8.8.
  private static final int[] SIN = {
    0, 13, 27, 40, 53, 66, 79, 92, 104, 116, 128, 139, 150, 161, 171, 181,
    190, 199, 207, 215, 222, 228, 234, 239, 243, 247, 250, 252, 254, 256, 256
  };

  /**
   * The constructor assigns this to a GameScreen variable, and all map, tile, sound and drawing
   * calls go through it.
   */
  public WormsFortsCanvas gameScreen;
  /**
   * Holds one of the char constants above; run(), playerTurn, cpuTurn and drawOverlay all switch
   * on it.
   */
  public char state;
  // Frames 1..4 are the picker icons of build values 5..8 and frame type - 4 marks a unit.
  public Sprite symbols;
  /**
   * Passed as the font to every drawBubble and fontHeight call; this class never changes it.
   */
  public int labelFont = -1;
  /**
   * Indexed by build value 0..9, or by the type of a unit already standing there, to name the spot
   * in the PLACE bubble.
   */
  public int[] cellTextIds;
  public int[] altCellTextIds;
  // Free slots have type < 0. leftTurn: the left side acts now; the flags: that side has built
  // its first type-4 unit.
  public Unit[] leftUnits, rightUnits;
  public boolean leftTurn, leftBuiltHeadquarters, rightBuiltHeadquarters;
  // 0: standing or walking, 1: flying or falling.
  public Sprite[] sprites = new Sprite[2];
  /**
   * Output of traceSegment, in 8.8 pixels; flight() copies it into the shot's position.
   */
  public int targetX, targetY;
  /**
   * stopped is set only by finish, and emitEvent and checkEnd test it so the result is decided
   * once. hitFlag is cleared by startTurn and, when set, makes burst() show text 117.
   */
  public boolean stopped, hitFlag;

  /**
   * Indexed [side][i], where side 0 is the left side and side 1 the right.
   */
  Walker[][] walkers = new Walker[2][WALKERS];
  // The walker of each side that acts; startTurn moves on to the next, the first at first.
  int[] current = {WALKERS - 1, WALKERS - 1};
  /**
   * One picker per side. Its counts come from the level header, and place() spends them.
   */
  SelectionGrid[] buildGrids = new SelectionGrid[2];
  /**
   * Shots are added by place() for each building and taken away by removeDead when a building
   * falls.
   */
  SelectionGrid[] weaponGrids = new SelectionGrid[2];
  private Sprite[] buildings = new Sprite[4];
  private Sprite baseSprite, shotSprite, powerSprite;
  /**
   * The raw bytes from loadMap; the constructor, startTurn and cpuAim read the header at the fixed
   * HEADER_ indexes.
   */
  private byte[] level;
  private char resumeState;
  /**
   * camX/camY is the top-left of the view in map pixels. frames counts frames within the current
   * state. value is the chosen build or weapon value. result is 12 or 13 once finish has run.
   */
  int camX, camY, frames, turn, value, placeCol, angle, power, result;
  /**
   * The number of that side's consecutive turns that began with a type-8 unit standing; it drops
   * to 0 on any turn without one.
   */
  int[] monumentTurns = new int[2];
  /**
   * focus is the walker the camera follows. firer is passed to Walker.takeHit for the walkers a
   * burst reaches.
   */
  private Walker focus, firer;
  /**
   * Position, velocity and per-frame gravity of the shot in flight, all in 8.8 fixed point.
   */
  private int shotX, shotY, shotVX, shotVY, shotGravity;
  /**
   * The burst circle, in plain pixels, is drawn for burstFrames more frames.
   */
  private int burstX, burstY, burstRadius, burstFrames;
  /**
   * message is a text id shown for messageFrames frames; -1 hides it.
   */
  private int message, messageFrames;

  /**
   * mode 0 is a campaign level, 1 a round of a match: both play the same battle. playerTurn: the
   * player's side, on the left, moves first.
   */
  public BattleScreen(char mode, char world, WormsFortsCanvas screen, int level, boolean playerTurn) {
    GameScreen gs = screen;
    gameScreen = screen;
    variant = world;
    // Each world has its own block of maps: world 1, level 2 loads map 68 + 5 + 2 = 75.
    this.level = gs.loadMap(68 + world * 5 + level, 4);
    gs.defTile = SKY;
    gs.maxTile = solidTile;
    symbols = gs.loadTile(57);
    sprites[0] = gs.loadTile(5);
    sprites[1] = gs.loadTile(6);
    for (int t = 0; t < buildings.length; t++) {
      // Each variant owns four consecutive building tiles; variant 2 uses tiles 16..19 for types
      // 0..3.
      buildings[t] = gs.loadTile(8 + variant * 4 + t);
    }
    baseSprite = gs.loadTile(24);
    shotSprite = gs.loadTile(41);
    powerSprite = gs.loadTile(42);

    cellTextIds = new int[] {text(50), text(51), text(52), text(53), text(54), text(57), text(55),
                             text(56), text(58), text(116)};
    altCellTextIds = new int[] {text(46), text(33), text(42), text(34), text(37), text(43), text(38),
                                text(35), text(39), text(36), text(40), text(48), text(41), text(45),
                                text(47), text(49)};

    // Every slot gets an empty Unit, so the loops can read .type without null checks.
    leftUnits = new Unit[UNIT_SLOTS];
    rightUnits = new Unit[UNIT_SLOTS];
    for (int i = 0; i < UNIT_SLOTS; i++) {
      leftUnits[i] = new Unit();
      rightUnits[i] = new Unit();
    }

    for (int s = 0; s < 2; s++) {
      for (int i = 0; i < WALKERS; i++) {
        // Left walkers start in columns 1 and 2, right ones in mapCols-2 and mapCols-3; with 20
        // columns that is 18 and 17.
        int col = s == 0 ? 1 + i : gs.mapCols - 2 - i;
        // x is the centre of the column. y puts the sprite's centre half a frame above the top of
        // the surface row, so the feet touch the ground.
        walkers[s][i] = new Walker(col * gs.tileWidth + (gs.tileWidth >> 1),
                                   surfaceRow(col) * gs.tileHeight - (sprites[0].frameHeight >> 1),
                                   sprites[0], s == 1, this);
      }
      buildGrids[s] = new SelectionGrid(this, false);
      for (int v = 0; v < 10; v++) {
        // Build value v gets its count from level byte 3 + v.
        buildGrids[s].adjustCellCount(v, this.level[HEADER_COUNTS + v]);
      }
      weaponGrids[s] = new SelectionGrid(this, true);
    }
    leftTurn = playerTurn;
    // LOADING makes the first run() call startTurn(leftTurn), which also moves turn from 0 to 1.
    state = LOADING;
  }

  private static int text(int part) {
    // Packs part + 1 above bit 13, with the low bits fixed. Each part gives a distinct id, and (id
    // >> 13) - 1 gives the part back.
    return ((part + 1) << 13) | 0x103F;
  }

  private Unit[] units(int side) {
    return side == 0 ? leftUnits : rightUnits;
  }

  private int side() {
    return leftTurn ? 0 : 1;
  }

  // What a walker lands on.
  public final boolean isWall(byte tile) {
    // These two tiles are what a burst clears and what a wall build stands on.
    return tile == GROUND || tile == WALL;
  }

  // What stops a walker.
  public final boolean isBlocked(byte tile) {
    // Adds the solid tile, which nothing removes, to the cells a trace or walker cannot enter.
    return isWall(tile) || tile == solidTile;
  }

  // Non-zero when the feet, halfHeight below (x, y), touch ground.
  public final int groundHit(int x, int y, int halfHeight) {
    GameScreen gs = gameScreen;
    return isBlocked(gs.getMapCell(x / gs.tileWidth, (y + halfHeight) / gs.tileHeight)) ? 1 : 0;
  }

  /**
   * Walks the segment (8.8) a pixel at a time and leaves the first point in ground, outside the
   * start cell (cellX, cellY in pixels), in targetX / targetY; without one, the end point.
   * Returns whether ground was met.
   */
  public final boolean traceSegment(int x1, int y1, int x2, int y2, int cellX, int cellY) {
    GameScreen gs = gameScreen;
    int dx = x2 - x1;
    int dy = y2 - y1;
    // One step per whole pixel of the longer axis, plus one. A move of 5 px across and 2 px down
    // (1280, 512 in 8.8) takes 6 steps.
    int steps = (Math.max(Math.abs(dx), Math.abs(dy)) >> 8) + 1;
    for (int i = 1; i <= steps; i++) {
      int x = x1 + dx * i / steps;
      int y = y1 + dy * i / steps;
      // Negative pixels map to -1 rather than truncating to 0, so a point just left of or above
      // the map is not taken for column or row 0.
      int col = (x >> 8) < 0 ? -1 : (x >> 8) / gs.tileWidth;
      int row = (y >> 8) < 0 ? -1 : (y >> 8) / gs.tileHeight;
      // The start cell is compared in pixels (col * tileWidth). A trace that begins inside a
      // blocked cell therefore leaves it rather than stopping at once.
      if ((col * gs.tileWidth != cellX || row * gs.tileHeight != cellY) && isBlocked(gs.getMapCell(col, row))) {
        targetX = x;
        targetY = y;
        return true;
      }
    }
    targetX = x2;
    targetY = y2;
    return false;
  }

  // A walker died: 1 it left the level or stuck in solid ground, 18 it fell off the map in flight.
  public final void emitEvent(char event) {
    // The event value is not read; a death plays sound 92 and may end the battle, but only until
    // the battle has stopped.
    if (!stopped) {
      effect(92);
      checkEnd();
    }
  }

  // Keeps the camera on the walker that moves.
  public final void refreshView() {
    if (focus != null) {
      centre(focus.x, focus.y);
    }
  }

  private void centre(int x, int y) {
    // Puts (x, y) in the middle of the screen, then keeps the view inside the map.
    camX = x - (gameScreen.width >> 1);
    camY = y - (gameScreen.height >> 1);
    clampView();
  }

  private void clampView() {
    GameScreen gs = gameScreen;
    // min comes before max, so on a map narrower or shorter than the screen the view stays at 0.
    camX = Math.max(0, Math.min(camX, gs.mapWidth - gs.width));
    camY = Math.max(0, Math.min(camY, gs.mapHeight - gs.height));
  }

  private void effect(int track) {
    if (gameScreen.sfxEnabled) {
      gameScreen.queueTrackGuarded(track);
    }
  }

  // The first row from the top that holds ground or wall; mapRows where there is none.
  private int surfaceRow(int col) {
    GameScreen gs = gameScreen;
    for (int row = 0; row < gs.mapRows; row++) {
      if (isBlocked(gs.getMapCell(col, row))) {
        return row;
      }
    }
    return gs.mapRows;
  }

  // Columns that build value v covers.
  private int span(int v) {
    GameScreen gs = gameScreen;
    // Units cover their sprite width rounded up to whole columns: a 40 px frame on 16 px tiles
    // gives (40 + 15) / 16 = 3. A wall always covers 1.
    return v == 9 ? 1 : (unitSprite(v).frameWidth + gs.tileWidth - 1) / gs.tileWidth;
  }

  private Sprite unitSprite(int type) {
    // Types 4..8 share baseSprite; symbols frame type - 4 tells them apart.
    return type <= 3 ? buildings[type] : baseSprite;
  }

  private int freeSlot(int side) {
    Unit[] units = units(side);
    for (int i = 0; i < units.length; i++) {
      if (units[i].type < 0) {
        return i;
      }
    }
    return -1;
  }

  private boolean hasType(int side, int type) {
    Unit[] units = units(side);
    for (int i = 0; i < units.length; i++) {
      if (units[i].type == type) {
        return true;
      }
    }
    return false;
  }

  private boolean builtHeadquarters(int side) {
    return side == 0 ? leftBuiltHeadquarters : rightBuiltHeadquarters;
  }

  /**
   * Where a unit of span columns may go: the side's first unit anywhere on its own half, every
   * later one within range of one of the side's units.
   */
  public final boolean inRange(int side, int col, int span) {
    GameScreen gs = gameScreen;
    if (!builtHeadquarters(side)) {
      // Before a side's first type-4 unit, it may build anywhere within its own half. With 20
      // columns, the left side may use columns 0..9 (col + span <= 10) and the right side 10..19.
      return side == 0 ? col >= 0 && col + span <= gs.mapCols / 2 : col >= gs.mapCols / 2 && col + span <= gs.mapCols;
    }
    Unit[] units = units(side);
    for (int i = 0; i < units.length; i++) {
      // After that, a build needs any live unit of the side to accept the spot through
      // Unit.isInRange.
      if (units[i].type >= 0 && units[i].isInRange(col, gs.tileWidth, span)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The row whose top a unit of build value v, left edge at column col, stands on: the highest
   * ground under it. -1 where it is refused: out of range, on top of another unit, without a free
   * slot, and for value 9 in a walker's cell, where the wall would trap the walker.
   */
  private int spot(int side, int v, int col) {
    GameScreen gs = gameScreen;
    int span = span(v);
    int top = gs.mapRows;
    for (int c = col; c < col + span; c++) {
      // top is the smallest surface row under all the covered columns, so the unit stands on the
      // highest ground and overhangs lower ground.
      top = Math.min(top, surfaceRow(c));
    }
    int x = col * gs.tileWidth;
    int w = v == 9 ? gs.tileWidth : unitSprite(v).frameWidth;
    int h = v == 9 ? gs.tileHeight : unitSprite(v).frameHeight;
    int y = top * gs.tileHeight - h;
    // y < 0 means the unit would stick out above the map. Walls go into the map, so they skip the
    // free-slot test.
    if (!inRange(side, col, span) || y < 0 || (v != 9 && freeSlot(side) < 0)) {
      return -1;
    }
    for (int s = 0; s < 2; s++) {
      for (int i = 0; i < UNIT_SLOTS; i++) {
        // A spot that overlaps any unit of either side is refused.
        if (units(s)[i].collidesWith(x, x + w, true, false, y, y + h)) {
          return -1;
        }
      }
      for (int i = 0; i < WALKERS && v == 9; i++) {
        Walker walker = walkers[s][i];
        // A wall fills cell (col, top - 1), so a live walker in that cell blocks it.
        if (walker.health > 0 && walker.x / gs.tileWidth == col && walker.y / gs.tileHeight == top - 1) {
          return -1;
        }
      }
    }
    return top;
  }

  /**
   * Builds value v of the side's picker with its left edge at column col: a unit standing on the
   * highest ground under it, or for value 9 a wall block on the ground, where spot() allows it.
   */
  public final boolean place(int side, int v, int col) {
    GameScreen gs = gameScreen;
    int top = spot(side, v, col);
    if (top < 0) {
      return false;
    }
    if (v == 9) {
      // The wall goes in the sky cell right above the highest ground, which raises that column by
      // one row.
      gs.setMapCell(col, top - 1, WALL);
    } else {
      Sprite sprite = unitSprite(v);
      int x = col * gs.tileWidth;
      // posY puts the bottom of the sprite on the top of row top.
      units(side)[freeSlot(side)].spawn(x, top * gs.tileHeight - sprite.frameHeight, sprite, v);
      if (v <= 3) {
        // The reverse of disableCellGroup: a building gives its weapons 2 shots each.
        for (char k = 0; k < 24; k++) {
          if (groupOf(k) == v) {
            weaponGrids[side].adjustCellCount(k, 2);
          }
        }
        // A building put up under the side's walkers lifts them onto it.
        for (int i = 0; i < WALKERS; i++) {
          Walker walker = walkers[side][i];
          // Only walkers that are alive and not moving, whose x lies within the new building's
          // width, are moved onto it.
          if (walker.health > 0 && !walker.active && walker.x >= x && walker.x <= x + sprite.frameWidth) {
            walker.respawn();
          }
        }
      } else if (v == 4) {
        // From now on inRange asks for nearness to an existing unit instead of the side's half.
        if (side == 0) {
          leftBuiltHeadquarters = true;
        } else {
          rightBuiltHeadquarters = true;
        }
      }
    }
    // Limited counts are spent one a build; an unlimited one is never spent.
    if (buildGrids[side].hasAvailableValue((char) v)) {
      buildGrids[side].decrementCellCount(v);
    }
    return true;
  }

  // The weapon group (building type) of a weapon value, as SelectionGrid.enableCellGroup groups them.
  private static int groupOf(int v) {
    // Values 6, 10..14, 17 and 19 belong to no group (-1); cpuTurn never picks them.
    switch (v) {
      case 0: case 3: case 7: case 15:
        return 0;
      case 4: case 22: case 9: case 16: case 20:
        return 1;
      case 1: case 2: case 21:
        return 2;
      case 5: case 8: case 18: case 23:
        return 3;
      default:
        return -1;
    }
  }

  public final void suspend() {
    // LOADING is excluded because no state exists yet to return to. The PAUSED test keeps a second
    // call from overwriting resumeState with PAUSED.
    if (state != PAUSED && state != LOADING) {
      resumeState = state;
      state = PAUSED;
    }
  }

  public final void close() {
    // Stops track 89, the one run() keeps queued during play.
    gameScreen.stopTrack(89);
    gameScreen.unloadMap();
    gameScreen.unloadAllTiles();
  }

  private void startTurn(boolean left) {
    GameScreen gs = gameScreen;
    leftTurn = left;
    hitFlag = false;
    int s = side();
    Unit[] units = units(s);
    // turn counts the turns of both sides together, which is what the water rhythm divides.
    turn++;
    int rhythm = level[HEADER_WATER];
    // With rhythm 3 the water rises at the start of turns 3, 6, 9 and so on. After every unit has
    // checked for flooding, removeDead clears the destroyed ones.
    if (rhythm > 0 && turn % rhythm == 0) {
      gs.fillLastRow(waterTile);
      for (int k = 0; k < 2; k++) {
        for (int i = 0; i < UNIT_SLOTS; i++) {
          units(k)[i].checkFlooded(this);
        }
      }
      removeDead();
    }
    // Type 6 heals the side's walkers and type 7 repairs its buildings by 10 a turn.
    boolean monument = false;
    for (int i = 0; i < UNIT_SLOTS; i++) {
      if (units[i].type == 6) {
        for (int j = 0; j < WALKERS; j++) {
          if (walkers[s][j].health > 0) {
            walkers[s][j].health = Math.min(100, walkers[s][j].health + 10);
          }
        }
      } else if (units[i].type == 7) {
        for (int j = 0; j < UNIT_SLOTS; j++) {
          if (units[j].type >= 0 && units[j].type <= 3) {
            units[j].health = Math.min(units[j].maxHealth, units[j].health + 10);
          }
        }
      } else if (units[i].type == 8) {
        monument = true;
      }
    }
    // A side needs ruleValue consecutive turns with a type-8 unit. Losing it even once starts the
    // count from 0.
    monumentTurns[s] = monument ? monumentTurns[s] + 1 : 0;
    // Walkers killed by a shot come back on a building while the side has a type-5 unit.
    if (hasType(s, 5)) {
      for (int j = 0; j < WALKERS; j++) {
        Walker w = walkers[s][j];
        // The loop stops as soon as health is above 0, so the walker tries each building in slot
        // order until a respawn leaves it grounded. respawn reads the units of the side leftTurn
        // names, which was set at the top.
        for (int i = 0; i < UNIT_SLOTS && w.health <= 0 && w.hitByShot; i++) {
          if (units[i].type >= 0 && units[i].type <= 3) {
            w.x = units[i].posX + 1;
            w.respawn();
            if (w.grounded) {
              w.health = 100;
              w.hitByShot = false;
            }
          }
        }
      }
    }
    // The checks for an end come before any action, so a side beaten by the water never gets its
    // turn.
    checkEnd();
    if (stopped) {
      return;
    }
    if (monumentTurns[s] >= ruleValue) {
      // Side 0 is the player, so its monument win gives 13 and the CPU's gives 12.
      finish(s == 0 ? 13 : 12);
      return;
    }
    // j runs up to WALKERS, so the same walker acts again only when it is the side's only live
    // one. From current 1 with both alive, the next is (1 + 1) % 2 = 0.
    for (int j = 1; j <= WALKERS; j++) {
      if (walkers[s][(current[s] + j) % WALKERS].health > 0) {
        current[s] = (current[s] + j) % WALKERS;
        break;
      }
    }
    focus = walkers[s][current[s]];
    refreshView();
    message = text(59 + s);
    messageFrames = 12;
    frames = 0;
    buildGrids[s].enableCellGroup(0);
    state = BUILD;
    // Same test as the BUILD key in playerTurn: a selectable value, plus a free slot unless it is
    // a wall. With nothing buildable, the turn starts in MOVE.
    boolean any = false;
    for (char v = 0; v < 10; v++) {
      any |= buildGrids[s].canSelect(v, false) && (v == 9 || freeSlot(s) >= 0);
    }
    if (!any) {
      state = MOVE;
    }
  }

  private void removeDead() {
    for (int s = 0; s < 2; s++) {
      Unit[] units = units(s);
      for (int i = 0; i < UNIT_SLOTS; i++) {
        // A fallen building also takes away its weapon group, undoing the shots place() gave. The
        // fresh Unit marks the slot as free.
        if (units[i].type >= 0 && units[i].health <= 0) {
          if (units[i].type <= 3) {
            weaponGrids[s].disableCellGroup(units[i].type);
          }
          units[i] = new Unit();
        }
      }
    }
  }

  // A side is beaten when none of its walkers lives and none can come back onto a building.
  private boolean beaten(int s) {
    // Coming back needs a type-5 unit and at least one building of type 0..3. With both walkers
    // dead, one of them hitByShot, and a type 5 and a type 2 standing, the side is not beaten.
    boolean comeback = hasType(s, 5) && (hasType(s, 0) || hasType(s, 1) || hasType(s, 2) || hasType(s, 3));
    for (int i = 0; i < WALKERS; i++) {
      if (walkers[s][i].health > 0 || (comeback && walkers[s][i].hitByShot)) {
        return false;
      }
    }
    return true;
  }

  private void checkEnd() {
    if (!stopped) {
      // The left side is checked first, so when both sides are beaten at once the result is 12, a
      // CPU win.
      if (beaten(0)) {
        finish(12);
      } else if (beaten(1)) {
        finish(13);
      }
    }
  }

  private void finish(int r) {
    stopped = true;
    result = r;
    state = OVER;
    frames = 0;
  }

  private void fall(Walker w) {
    // Sprite type 1 is the flying or falling frame set, as the sprites field describes.
    w.grounded = false;
    w.active = true;
    w.setSpriteType(1);
  }

  // Flying walkers move under gravity; resting ones fall once what held them is gone.
  private void physics() {
    // leftTurn is changed for each side inside the loop and restored at the end, because
    // snapToGround and respawn read it.
    boolean acting = leftTurn;
    for (int s = 0; s < 2; s++) {
      // Walker.snapToGround and respawn look at the units of the side that leftTurn names.
      leftTurn = s == 0;
      for (int i = 0; i < WALKERS; i++) {
        Walker w = walkers[s][i];
        int half = w.sprite.frameHeight >> 1;
        if (w.health <= 0) {
          continue;
        }
        if (w.active) {
          int oldX = w.xFixed;
          int oldY = w.yFixed;
          // The camera follows the walker moved last, so with two in flight the right side's
          // walker wins.
          focus = w;
          w.update(w.velX, w.velY);
          if (w.active) {
            // An update that leaves the fixed position unchanged means the walker hit something;
            // its horizontal speed is dropped so it falls straight.
            if (w.xFixed == oldX && w.yFixed == oldY) {
              // Stuck against a wall: it drops straight down.
              w.velX = 0;
              w.facingLeft = !w.facingLeft;
            }
            // Gravity adds 256 (one pixel per frame) each frame, capped at Walker.GRAVITY. Landing
            // is only looked for while descending.
            w.velY = Math.min(w.velY + 256, Walker.GRAVITY);
            if (w.velY > 0) {
              w.snapToGround();
            }
          }
        } else if (w.grounded) {
          boolean held = false;
          for (int k = 0; k < 2; k++) {
            for (int j = 0; j < UNIT_SLOTS; j++) {
              // A walker resting on a building stays only while some unit of either side reports a
              // tower under its feet, half a frame below its centre. When the building is
              // destroyed, it falls.
              held |= units(k)[j].pickTowerAt(w.x, w.y + half) != null;
            }
          }
          if (!held) {
            fall(w);
          }
        } else if (groundHit(w.x, w.y, half) == 0) {
          fall(w);
        } else {
          w.move(false);
        }
      }
    }
    leftTurn = acting;
  }

  private boolean anyActive() {
    for (int s = 0; s < 2; s++) {
      for (int i = 0; i < WALKERS; i++) {
        if (walkers[s][i].health > 0 && walkers[s][i].active) {
          return true;
        }
      }
    }
    return false;
  }

  private void endTurn() {
    // frames restarts so that SETTLE counts its 6-frame minimum and 100-frame limit from here.
    state = SETTLE;
    frames = 0;
  }

  private void aimDirection(int[] v, int angle, int speed, boolean left) {
    // The angle is in degrees, stepped by 3 to match the table, and cos comes from SIN[30 - a]. At
    // 45 and speed 3072, a = 15 and SIN[15] = 181, so vx = 181 * 3072 >> 8 = 2172, about 8.5 px a
    // frame. vy is -2172, which points up.
    int a = Math.abs(angle) / 3;
    v[0] = (SIN[30 - a] * speed >> 8) * (left ? -1 : 1);
    // Negative angles aim downward, giving a positive vy. facingLeft flips only the horizontal
    // part.
    v[1] = -(SIN[a] * speed >> 8) * (angle < 0 ? -1 : 1);
  }

  private void fire() {
    Walker w = walkers[side()][current[side()]];
    int[] wpn = WEAPONS[gameScreen.mapMenuIndex(value)];
    int[] v = new int[2];
    // Power scales the weapon's full speed: power 128 of 256 gives a stone 3072 * 128 >> 8 = 1536.
    aimDirection(v, angle, wpn[3] * power >> 8, w.facingLeft);
    firer = w;
    shotX = w.xFixed;
    // The shot starts half a sprite height above the walker's centre, in 8.8.
    shotY = w.yFixed - ((w.sprite.frameHeight >> 1) << 8);
    shotVX = v[0];
    shotVY = v[1];
    shotGravity = wpn[2];
    weaponGrids[side()].decrementCellCount(value);
    effect(90);
    state = FLIGHT;
    frames = 0;
  }

  private void flight() {
    GameScreen gs = gameScreen;
    int nx = shotX + shotVX;
    int ny = shotY + shotVY;
    // The current cell in pixels, with -tileWidth or -tileHeight off the map. This matches
    // traceSegment's -1 columns, so the starting cell is skipped even above or left of the map.
    int cellX = (shotX >> 8) < 0 ? -gs.tileWidth : (shotX >> 8) / gs.tileWidth * gs.tileWidth;
    int cellY = (shotY >> 8) < 0 ? -gs.tileHeight : (shotY >> 8) / gs.tileHeight * gs.tileHeight;
    boolean hit = traceSegment(shotX, shotY, nx, ny, cellX, cellY);
    shotX = targetX;
    shotY = targetY;
    // Gravity is added after the move, the same order cpuAim uses in its simulation.
    shotVY += shotGravity;
    int px = shotX >> 8;
    int py = shotY >> 8;
    // Units and walkers are tested only at the end point of the step and only when the trace met
    // no ground. Units count within a 1-pixel box around the shot.
    for (int s = 0; s < 2 && !hit; s++) {
      for (int i = 0; i < UNIT_SLOTS; i++) {
        hit |= units(s)[i].collidesWith(px - 1, px + 1, true, true, py - 1, py + 1);
      }
      for (int i = 0; i < WALKERS; i++) {
        Walker w = walkers[s][i];
        // A shot leaves the walkers around its firer before it can hit one.
        hit |= w.health > 0 && frames > 3
            && Math.abs(px - w.x) <= (w.sprite.frameWidth >> 1) && Math.abs(py - w.y) <= (w.sprite.frameHeight >> 1);
      }
    }
    centre(px, py);
    frames++;
    if (hit) {
      burst(shotX, shotY);
    } else if (px < 0 || px >= gs.mapWidth || py >= gs.mapHeight || frames > 300) {
      // Off the map, or flying on above it, the shot is lost.
      endTurn();
    }
  }

  /**
   * A burst at (x, y) in 8.8 blows the ground within the weapon's radius away (never the solid
   * tile or the water), damages every unit and walker in it and clears away what it destroyed.
   */
  private void burst(int x, int y) {
    GameScreen gs = gameScreen;
    int[] wpn = WEAPONS[gameScreen.mapMenuIndex(value)];
    int radius = wpn[0];
    int cx = x >> 8;
    int cy = y >> 8;
    // Goes through the cells of the square around the burst. The bounds test below drops cells off
    // the map.
    for (int row = (cy - radius) / gs.tileHeight; row <= (cy + radius) / gs.tileHeight; row++) {
      for (int col = (cx - radius) / gs.tileWidth; col <= (cx + radius) / gs.tileWidth; col++) {
        // Measures from the cell centre. With radius 10, a centre 8 px across and 6 px down gives
        // 64 + 36 = 100 <= 100, so the cell is cleared.
        int dx = col * gs.tileWidth + (gs.tileWidth >> 1) - cx;
        int dy = row * gs.tileHeight + (gs.tileHeight >> 1) - cy;
        if (row >= 0 && col >= 0 && col < gs.mapCols && row < gs.mapRows
            && dx * dx + dy * dy <= radius * radius && isWall(gs.getMapCell(col, row))) {
          gs.setMapCell(col, row, SKY);
        }
      }
    }
    for (int s = 0; s < 2; s++) {
      for (int i = 0; i < UNIT_SLOTS; i++) {
        // Every slot of both sides gets the damage call, and removeDead then clears what reached
        // 0.
        units(s)[i].applyDamage(x, y, radius, wpn[1], this);
      }
      for (int i = 0; i < WALKERS; i++) {
        // Only a walker that this shot kills is marked for coming back (Walker.hitByShot).
        if (walkers[s][i].health > 0) {
          // s == 0 tells takeHit which side the walker is on; firer is the walker that shot.
          walkers[s][i].takeHit(x, y, radius, wpn[1], s == 0, firer);
        }
      }
    }
    removeDead();
    effect(91);
    burstX = cx;
    burstY = cy;
    burstRadius = radius;
    burstFrames = 4;
    if (hitFlag) {
      message = text(117);
      messageFrames = 12;
    }
    // A finished battle stays in OVER. Otherwise the turn settles.
    checkEnd();
    if (!stopped) {
      endTurn();
    }
  }

  private void playerTurn(int act, int keys) {
    GameScreen gs = gameScreen;
    int s = side();
    Walker w = walkers[s][current[s]];
    switch (state) {
      case BUILD:
        // pickerKeys gives false only for fire or the left soft key. Every other key, including
        // the right soft key, moves or is ignored, and the right soft key then skips building.
        if (!pickerKeys(buildGrids[s], act)) {
          int v = buildGrids[s].getCursorValue();
          if (v >= 0 && buildGrids[s].canSelect((char) v, false) && (v == 9 || freeSlot(s) >= 0)) {
            value = v;
            // The placement cursor starts at the walker's column, clamped to 0..mapCols-3.
            placeCol = Math.max(0, Math.min(w.x / gs.tileWidth, gs.mapCols - 3));
            state = PLACE;
          }
        } else if (act == GameScreen.ACTION_RIGHT_SK) {
          state = MOVE;
        }
        break;
      case PLACE:
        if (act == GameScreen.ACTION_LEFT && placeCol > 0) {
          placeCol--;
        } else if (act == GameScreen.ACTION_RIGHT && placeCol < gs.mapCols - 1) {
          placeCol++;
        } else if ((act == GameScreen.ACTION_FIRE || act == GameScreen.ACTION_LEFT_SK) && place(s, value, placeCol)) {
          state = MOVE;
        } else if (act == GameScreen.ACTION_RIGHT_SK) {
          state = BUILD;
        }
        // The view follows the cursor column at its surface every frame.
        centre(placeCol * gs.tileWidth, surfaceRow(placeCol) * gs.tileHeight);
        break;
      case MOVE:
        if (w.health <= 0) {
          // Its walker died in its own turn: the turn ends.
          endTurn();
          break;
        }
        if (w.active && act != GameScreen.ACTION_RIGHT_SK && act != GameScreen.ACTION_LEFT_SK) {
          // While its walker moves on its own, only end turn and the menu act.
          break;
        }
        // Held direction bits are read here, not single presses, so the walker keeps moving while
        // the key is down.
        if ((keys & (GameScreen.BIT_LEFT | GameScreen.BIT_RIGHT)) != 0) {
          w.facingLeft = (keys & GameScreen.BIT_LEFT) != 0;
          focus = w;
          if (w.grounded) {
            // From a building top the walker jumps off.
            w.grounded = false;
            w.knockBack(true);
          } else {
            // 512 is two pixels a frame in 8.8.
            w.velX = w.facingLeft ? -512 : 512;
            w.walk();
          }
        } else if (act == GameScreen.ACTION_FIRE) {
          // Standing on a building of type 0..3 opens that building's weapon group. Anywhere else,
          // fire makes the walker jump.
          if (w.grounded && w.groundType <= 3) {
            weaponGrids[s].enableCellGroup(w.groundType);
            state = WEAPON;
          } else {
            // A jump reaches the top of a building.
            focus = w;
            w.knockBack(true);
          }
        } else if (act == GameScreen.ACTION_UP || act == GameScreen.ACTION_DOWN) {
          // Cycles to the next live walker. j stops short of WALKERS, so the current one is never
          // picked again.
          for (int j = 1; j < WALKERS; j++) {
            if (walkers[s][(current[s] + j) % WALKERS].health > 0) {
              current[s] = (current[s] + j) % WALKERS;
              focus = walkers[s][current[s]];
              refreshView();
              break;
            }
          }
        } else if (act == GameScreen.ACTION_RIGHT_SK) {
          endTurn();
        } else if (act == GameScreen.ACTION_LEFT_SK) {
          suspend();
        }
        break;
      case WEAPON:
        if (!pickerKeys(weaponGrids[s], act)) {
          int v = weaponGrids[s].getCursorValue();
          if (v >= 0 && weaponGrids[s].canSelect((char) v, false)) {
            value = v;
            // Every aim starts at 45 degrees and zero power.
            angle = 45;
            power = 0;
            state = AIM;
          }
        } else if (act == GameScreen.ACTION_RIGHT_SK) {
          state = MOVE;
        }
        break;
      case AIM:
        if ((keys & GameScreen.BIT_UP) != 0) {
          // The angle moves 3 degrees a frame while held, in the range -30..90, matching the SIN
          // table's steps.
          angle = Math.min(angle + 3, 90);
        } else if ((keys & GameScreen.BIT_DOWN) != 0) {
          angle = Math.max(angle - 3, -30);
        }
        if (act == GameScreen.ACTION_LEFT || act == GameScreen.ACTION_RIGHT) {
          w.facingLeft = act == GameScreen.ACTION_LEFT;
        }
        if ((keys & GameScreen.BIT_FIRE) != 0 && (power > 0 || act == GameScreen.ACTION_FIRE)) {
          // Pressed anew and held, the fire key loads the power; let go, it fires.
          power = Math.min(power + 16, 256);
        } else if (power > 0 && gs.released) {
          fire();
        } else if (act == GameScreen.ACTION_RIGHT_SK) {
          state = WEAPON;
        }
        break;
      default:
        break;
    }
  }

  // Moves a picker's cursor; false when the key selects the cursor cell.
  private boolean pickerKeys(SelectionGrid grid, int act) {
    switch (act) {
      case GameScreen.ACTION_UP:
        grid.moveCursor(0, -1);
        return true;
      case GameScreen.ACTION_DOWN:
        grid.moveCursor(0, 1);
        return true;
      case GameScreen.ACTION_LEFT:
        grid.moveCursor(-1, 0);
        return true;
      case GameScreen.ACTION_RIGHT:
        grid.moveCursor(1, 0);
        return true;
      case GameScreen.ACTION_FIRE:
      case GameScreen.ACTION_LEFT_SK:
        return false;
      default:
        return true;
    }
  }

  // The CPU plays its turn with the player's rules, a step every 8 frames.
  private void cpuTurn() {
    GameScreen gs = gameScreen;
    // startTurn resets frames, so the CPU's first step comes on frame 8 of its turn. Each later
    // state change is also 8 frames apart.
    if (++frames % 8 != 0) {
      return;
    }
    int s = side();
    switch (state) {
      case BUILD:
        int[] choice = new int[10];
        int n = 0;
        for (char v = 0; v < 10; v++) {
          // The same build test as the player's: selectable, plus a free slot unless it is a wall.
          if (buildGrids[s].canSelect(v, false) && (v == 9 || freeSlot(s) >= 0)) {
            choice[n++] = v;
          }
        }
        // One value is drawn at random from the n that can be built.
        int v = n == 0 ? -1 : choice[gameScreen.random.nextInt(n)];
        if (v >= 0) {
          // Buildings go under its walkers first, so that they can fire from them.
          for (int i = 0; i < WALKERS && v >= 0 && v <= 3; i++) {
            Walker w = walkers[s][i];
            if (w.health > 0 && !w.grounded && place(s, v, w.x / gs.tileWidth)) {
              v = -1;
            }
          }
          // The rest beside its first walker, on the side of the battle, else anywhere.
          for (int tries = 0; tries < 24 && v >= 0; tries++) {
            // beside is 2..7 columns, negated for the right side so the unit lands toward the
            // middle of the map.
            int beside = (2 + gameScreen.random.nextInt(6)) * (s == 1 ? -1 : 1);
            int col = tries < 12 ? walkers[s][0].x / gs.tileWidth + beside
                                 : gameScreen.random.nextInt(gs.mapCols);
            // The first 12 tries are near walker 0 and the rest are anywhere. inRange and spot
            // refuse the bad ones, and after 24 failures nothing is built.
            if (place(s, v, Math.max(0, col))) {
              v = -1;
            }
          }
        }
        state = MOVE;
        break;
      case MOVE:
        // SETTLE is the default when no walker stands on a building. Otherwise the last such
        // walker in slot order becomes the firer.
        state = SETTLE;
        for (int i = 0; i < WALKERS; i++) {
          Walker w = walkers[s][i];
          if (w.health > 0 && w.grounded && w.groundType <= 3) {
            current[s] = i;
            weaponGrids[s].enableCellGroup(w.groundType);
            state = WEAPON;
          }
        }
        frames = 0;
        break;
      case WEAPON:
        int[] weapons = new int[24];
        int m = 0;
        for (char k = 0; k < 24; k++) {
          // Only weapon values with a group and shots left are candidates; with none, the turn
          // ends.
          if (groupOf(k) >= 0 && weaponGrids[s].canSelect(k, false)) {
            weapons[m++] = k;
          }
        }
        if (m == 0) {
          endTurn();
        } else {
          value = weapons[gameScreen.random.nextInt(m)];
          cpuAim();
          // The next step, 8 frames later, fires with the angle and power cpuAim chose.
          state = AIM;
        }
        break;
      case AIM:
        fire();
        break;
      default:
        break;
    }
  }

  /**
   * Aims at one of the player's walkers or units, shifted by up to the level's spread: tries
   * angles and powers and keeps the flight that passes nearest.
   */
  private void cpuAim() {
    // The CPU always plays side 1, so its firer is walkers[1].
    Walker w = walkers[1][current[1]];
    int tx = -1;
    int ty = 0;
    // Starts at a random index and takes the first live target. Indexes 0..1 are the player's
    // walkers and 2..9 its unit slots.
    int pick = gameScreen.random.nextInt(WALKERS + UNIT_SLOTS);
    for (int k = 0; k < WALKERS + UNIT_SLOTS && tx < 0; k++) {
      int i = (pick + k) % (WALKERS + UNIT_SLOTS);
      if (i < WALKERS && walkers[0][i].health > 0) {
        tx = walkers[0][i].x;
        ty = walkers[0][i].y;
      } else if (i >= WALKERS && leftUnits[i - WALKERS].type >= 0) {
        // A unit is aimed at the middle of its top edge.
        tx = leftUnits[i - WALKERS].posX + (leftUnits[i - WALKERS].sprite.frameWidth >> 1);
        ty = leftUnits[i - WALKERS].posY;
      }
    }
    int spread = level[HEADER_SPREAD];
    if (spread > 0) {
      // nextInt() may be negative, so the remainder runs from -(spread - 1) to spread - 1; spread
      // 20 shifts tx by -19..19.
      tx += gameScreen.random.nextInt() % spread;
    }
    w.facingLeft = tx < w.x;
    int[] wpn = WEAPONS[gameScreen.mapMenuIndex(value)];
    int[] v = new int[2];
    int best = Integer.MAX_VALUE;
    // Tries 5 angles (15..75) times 13 powers (64..256), 65 flights of 200 frames each. It keeps
    // the pair whose path comes nearest the target in across-plus-down pixels.
    for (int a = 15; a <= 75; a += 15) {
      for (int p = 64; p <= 256; p += 16) {
        aimDirection(v, a, wpn[3] * p >> 8, w.facingLeft);
        int x = w.xFixed;
        int y = w.yFixed - ((w.sprite.frameHeight >> 1) << 8);
        for (int step = 0; step < 200; step++) {
          // Steps the flight the same way flight() does, moving before adding gravity, but without
          // tracing the map.
          x += v[0];
          y += v[1];
          v[1] += wpn[2];
          int d = Math.abs((x >> 8) - tx) + Math.abs((y >> 8) - ty);
          if (d < best) {
            best = d;
            angle = a;
            power = p;
          }
        }
      }
    }
  }

  /**
   * Once a frame: draws the battle and moves it on. 0 while it goes on, 13 when the player won,
   * 12 when the CPU won, 2 when the player quit from the pause screen.
   */
  public final int run() {
    GameScreen gs = gameScreen;
    gs.setClipRect(0, 0, gs.width, gs.height);
    // The first frame after construction starts the first turn here rather than in the
    // constructor.
    if (state == LOADING) {
      startTurn(leftTurn);
    }
    int act = gs.lastAction;
    int keys = gs.sampleKeys();
    // While paused, only the world, a bubble and menu labels are drawn. No physics, shot or turn
    // moves on.
    if (state == PAUSED) {
      drawWorld();
      gs.drawBubble(gs.formatResource(text(109), null)[1], gs.width >> 1, gs.height >> 1, labelFont, 0, 0xFFFFFF, false);
      gs.setMenuLabels(gs.loadString(text(89)), gs.loadString(text(5)), true, 0xFFFFFF, false);
      if (act == GameScreen.ACTION_LEFT_SK || act == GameScreen.ACTION_FIRE) {
        state = resumeState;
      } else if (act == GameScreen.ACTION_RIGHT_SK) {
        // Returns 2 to the caller when the right soft key quits; the battle state is left as it
        // is.
        return 2;
      }
      return 0;
    }
    // Music track 89 is queued again whenever its player is not ready.
    if (!gs.isPlayerReady(89)) {
      gs.queueTrackGuarded(89);
    }
    // Keys 1 and 3 scroll the view left and right, 7 and 9 up and down.
    if ((keys & (GameScreen.BIT_NUM1 | GameScreen.BIT_NUM0 | GameScreen.BIT_NUM7 | GameScreen.BIT_NUM9)) != 0) {
      // Scrolls 8 pixels a frame while a key is held; clampView keeps the view on the map.
      camX += (keys & GameScreen.BIT_NUM1) != 0 ? -8 : (keys & GameScreen.BIT_NUM0) != 0 ? 8 : 0;
      camY += (keys & GameScreen.BIT_NUM7) != 0 ? -8 : (keys & GameScreen.BIT_NUM9) != 0 ? 8 : 0;
      clampView();
    }
    // Physics runs every unpaused frame, in every state including OVER, so walkers keep falling
    // after the end.
    physics();
    if (state == FLIGHT) {
      flight();
    } else if (state == SETTLE) {
      // After 100 settle frames every walker is stopped by force, so one that keeps moving cannot
      // hold up the turn.
      if (++frames > 100) {
        for (int s = 0; s < 2; s++) {
          for (int i = 0; i < WALKERS; i++) {
            walkers[s][i].active = false;
            walkers[s][i].velX = walkers[s][i].velY = 0;
          }
        }
      }
      // Waits at least 7 frames, so walkers knocked loose by a burst have started falling before
      // the turn passes.
      if (frames > 6 && !anyActive()) {
        startTurn(!leftTurn);
      }
    } else if (state == OVER) {
      // OVER keeps drawing for 30 frames, then run() returns 13 or 12.
      if (++frames > 30) {
        return result;
      }
    } else if (leftTurn) {
      playerTurn(act, keys);
    } else {
      cpuTurn();
    }
    drawWorld();
    drawOverlay();
    return 0;
  }

  private void drawWorld() {
    GameScreen gs = gameScreen;
    Graphics g = gs.g;
    // Variant 3 has its own dark sky colour.
    g.setColor(variant == 3 ? 0x403060 : 0x80C0FF);
    g.fillRect(0, 0, gs.width, gs.height);
    gs.drawMapLayer(camX, camY, WALL);
    // The water is the first row whose column 0 holds the water tile; it is filled from there to
    // the bottom of the screen.
    for (int row = 0; row < gs.mapRows; row++) {
      if (gs.getMapCell(0, row) == waterTile) {
        gs.applyClip();
        g.setColor(0x2040C0);
        g.fillRect(0, row * gs.tileHeight - camY, gs.width, gs.height);
        break;
      }
    }
    // Units are drawn first, then walkers over them, then the shot and the burst on top.
    for (int s = 0; s < 2; s++) {
      Unit[] units = units(s);
      for (int i = 0; i < UNIT_SLOTS; i++) {
        if (units[i].type >= 0) {
          units[i].draw(camX, camY, gs.width, gs.height, symbols);
          units[i].drawHealthBar(gameScreen, camX, camY);
        }
      }
    }
    for (int s = 0; s < 2; s++) {
      for (int i = 0; i < WALKERS; i++) {
        walkers[s][i].draw(camX, camY);
        walkers[s][i].drawLabel(camX, camY, s == 0 ? 0xFFFF00 : 0xFF4040, 0);
      }
    }
    if (state == FLIGHT) {
      shotSprite.draw((shotX >> 8) - camX - (shotSprite.frameWidth >> 1), (shotY >> 8) - camY - (shotSprite.frameHeight >> 1), 0, 0);
    }
    if (burstFrames > 0) {
      // Counts down once per drawn frame, paused frames included, so the burst shows for 4 frames.
      burstFrames--;
      gs.applyClip();
      g.setColor(0xFFA000);
      g.fillArc(burstX - burstRadius - camX, burstY - burstRadius - camY, burstRadius * 2, burstRadius * 2, 0, 360);
    }
  }

  private void drawOverlay() {
    GameScreen gs = gameScreen;
    Graphics g = gs.g;
    int s = side();
    Walker w = walkers[s][current[s]];
    // -1 means no soft-key label on that side.
    int left = -1;
    int right = -1;
    switch (state) {
      case BUILD:
        buildGrids[s].draw();
        left = text(18);
        right = text(113);
        break;
      case PLACE:
        int x = placeCol * gs.tileWidth - camX;
        int row = surfaceRow(placeCol);
        // Previews the build at the cursor: a wall one row above the surface, a unit standing on
        // it.
        if (value == 9) {
          gs.drawTileAt(x, (row - 1) * gs.tileHeight - camY, WALL);
        } else {
          Sprite sprite = unitSprite(value);
          sprite.draw(x, row * gs.tileHeight - sprite.frameHeight - camY, 0, 0);
        }
        // The unit already standing there is named; the spot is framed red where it is refused.
        Unit there = null;
        for (int k = 0; k < 2 && there == null; k++) {
          for (int i = 0; i < UNIT_SLOTS && there == null; i++) {
            // Looks for a unit under the centre of the cursor column, in either side's slots.
            there = units(k)[i].pickAt(placeCol * gs.tileWidth + (gs.tileWidth >> 1), true);
          }
        }
        gs.applyClip();
        // spot() decides the colour, so the frame is green exactly when a build there would
        // succeed.
        g.setColor(spot(s, value, placeCol) >= 0 ? 0x00FF00 : 0xFF0000);
        // The frame spans all the columns the build would cover and the whole screen height.
        g.drawRect(x, 0, span(value) * gs.tileWidth, gs.height - 1);
        gs.drawBubble(gs.loadString(cellTextIds[there == null ? value : there.type]), gs.width >> 1, gs.height - 4, labelFont, 0, 0xDD0000, true);
        left = text(18);
        right = text(17);
        break;
      case MOVE:
        left = text(115);
        right = text(114);
        break;
      case WEAPON:
        weaponGrids[s].draw();
        left = text(18);
        right = text(17);
        break;
      case AIM:
        int[] v = new int[2];
        // A speed of 24 << 8 makes the aim line about 24 pixels long.
        aimDirection(v, angle, 24 << 8, w.facingLeft);
        int ax = w.x - camX;
        int ay = w.y - camY - (w.sprite.frameHeight >> 1);
        gs.applyClip();
        g.setColor(0xFFFFFF);
        g.drawLine(ax, ay, ax + (v[0] >> 8), ay + (v[1] >> 8));
        // The power bar is cut to power / 256 of its width; power 128 shows half of it.
        powerSprite.drawAt(ax - (powerSprite.frameWidth >> 1), ay - 12, 0, 0, 0, 0, powerSprite.frameWidth * power >> 8, powerSprite.frameHeight);
        right = text(17);
        break;
      case OVER:
        // The end screen hides the turn message.
        message = -1;
        // Fills text 66 with the winner's name, using the same ids 59 and 60 as the turn message:
        // 13, a left-side win, gives 59.
        String[] lines = gs.formatText(new StringBuffer(gs.loadString(text(66))), new String[] {gs.loadString(text(result == 13 ? 59 : 60))});
        StringBuffer won = new StringBuffer(lines[0]);
        for (int i = 1; i < lines.length; i++) {
          won.append('\n').append(lines[i]);
        }
        gs.drawBubble(won.toString(), gs.width >> 1, gs.height >> 1, labelFont, 0, 0xFFFFFF, false);
        break;
      default:
        break;
    }
    if (messageFrames > 0 && message != -1) {
      messageFrames--;
      gs.drawBubble(gs.loadString(message), gs.width >> 1, 4 + gs.fontHeight(labelFont), labelFont, 0, 0xFFFFFF, false);
    }
    // During the CPU's turn no soft-key labels are shown.
    if (!leftTurn) {
      left = right = -1;
    }
    gs.setMenuLabels(left != -1 ? gs.loadString(left) : null, right != -1 ? gs.loadString(right) : null, true, 0xFFFFFF, false);
  }
}
