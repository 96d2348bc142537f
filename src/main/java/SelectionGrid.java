/**
 * Keeps a fixed table of selectable values drawn as a framed, scrollable grid with a movable
 * cursor and a text bubble for the cell under the cursor. The constructor picks one of two tables
 * by the alternate flag and sizes and centres the frame on the screen. Each cell has a parallel
 * count and enabled flag. adjustCellCount, decrementCellCount and disableCellGroup change the
 * counts; setCellEnabled and enableCellGroup change the flags. canSelect reads both to decide
 * where the cursor may stop. enableCellGroup also shows the grid, and resetCursor hides it.
 * moveCursor and draw both rely on cursorRow and cursorCol staying in range and on the scroll
 * fields keeping the cursor inside the window.
 */
public final class SelectionGrid {
  private BattleScreen game;
  private int screenWidth;
  private int screenHeight;
  private Sprite cornerTopLeft;
  private Sprite edgeTop;
  private Sprite cornerTopRight;
  private Sprite edgeLeft;
  private Sprite fillTile;
  private Sprite edgeRight;
  private Sprite cornerBottomLeft;
  private Sprite edgeBottom;
  private Sprite cornerBottomRight;
  private Sprite cursorSprite;
  private Sprite blockedMark;
  private Sprite symbolSprite;
  private Sprite altSymbolSprite;
  /**
   * Frame size in tiles, corners included. It starts as the widest row and the row count, is
   * reduced to fit the screen, and also sets how many cells the scroll window shows.
   */
  private char visibleCols;
  private char visibleRows;
  /**
   * Top-left pixel of the frame, from which every tile, symbol and the cursor are placed.
   */
  private char originX;
  private char originY;
  /**
   * Indexes into cellValues. moveCursor and enableCellGroup keep the column below the current
   * row's length, which draw and getCursorValue depend on.
   */
  public char cursorRow;
  public char cursorCol;
  /**
   * First column and row of cells drawn. moveCursor updates them so the cursor stays inside the
   * visible window.
   */
  public char scrollCol;
  public char scrollRow;
  /**
   * Jagged table of cell values. Within each of the two tables every value is distinct, so lookups
   * by value always land on one cell.
   */
  private char[][] cellValues;
  /**
   * Parallel to cellValues and cellCounts, with the same row lengths. A false entry blocks
   * selection unless canSelect is called with ignoreEnabled.
   */
  private boolean[][] cellEnabled;
  // -2: not available, -1: unlimited, otherwise the remaining count
  private int[][] cellCounts;
  /**
   * draw does nothing while this is false. resetCursor clears it and enableCellGroup sets it
   * again.
   */
  private boolean visible;
  private boolean alternateMode;

  /**
   * Every count starts at -2 and every cell starts enabled. Nothing is selectable until counts are
   * set through adjustCellCount or decrementCellCount.
   */
  public SelectionGrid(BattleScreen game, boolean alternate) {
    this.game = game;
    screenWidth = game.gameScreen.width;
    screenHeight = game.gameScreen.initialHeight;
    alternateMode = alternate;
    cursorRow = 0;
    cursorCol = 0;
    scrollCol = 0;
    scrollRow = 0;
    visible = true;

    cornerTopLeft = game.gameScreen.loadTile(25);
    edgeTop = game.gameScreen.loadTile(26);
    cornerTopRight = game.gameScreen.loadTile(27);
    edgeLeft = game.gameScreen.loadTile(28);
    fillTile = game.gameScreen.loadTile(29);
    edgeRight = game.gameScreen.loadTile(30);
    cornerBottomLeft = game.gameScreen.loadTile(31);
    edgeBottom = game.gameScreen.loadTile(32);
    cornerBottomRight = game.gameScreen.loadTile(33);
    cursorSprite = game.gameScreen.loadTile(34);
    blockedMark = game.gameScreen.loadTile(35);
    // This sprite is taken from the game rather than loaded here, and is used in the non-alternate
    // table for values 5 to 8.
    altSymbolSprite = game.symbols;

    if (alternateMode) {
      symbolSprite = game.gameScreen.loadTile(36);
      cellValues = new char[5][];
      cellValues[0] = new char[3];
      cellValues[1] = new char[4];
      cellValues[2] = new char[2];
      cellValues[3] = new char[3];
      cellValues[4] = new char[4];
      cellValues[0][0] = 0x0000;
      cellValues[0][1] = 0x0001;
      cellValues[0][2] = 0x0002;
      cellValues[1][0] = 0x0003;
      cellValues[1][1] = 0x0004;
      cellValues[1][2] = 0x0005;
      cellValues[1][3] = 0x0007;
      cellValues[2][0] = 0x0008;
      cellValues[2][1] = 0x0009;
      cellValues[3][0] = 0x000f;
      cellValues[3][1] = 0x0010;
      cellValues[3][2] = 0x0012;
      cellValues[4][0] = 0x0014;
      cellValues[4][1] = 0x0015;
      cellValues[4][2] = 0x0016;
      cellValues[4][3] = 0x0017;
      cellCounts = new int[cellValues.length][];
      cellCounts[0] = new int[3];
      cellCounts[1] = new int[4];
      cellCounts[2] = new int[2];
      cellCounts[3] = new int[3];
      cellCounts[4] = new int[4];
      cellEnabled = new boolean[cellValues.length][];
      cellEnabled[0] = new boolean[3];
      cellEnabled[1] = new boolean[4];
      cellEnabled[2] = new boolean[2];
      cellEnabled[3] = new boolean[3];
      cellEnabled[4] = new boolean[4];

      for (int i = 0; i < cellCounts.length; i++) {
        for (int j = 0; j < cellCounts[i].length; j++) {
          cellCounts[i][j] = -2;
          cellEnabled[i][j] = true;
        }
      }
    } else {
      // Which tile supplies the symbols depends on the game-wide variant.
      symbolSprite = game.gameScreen.loadTile(37 + BattleScreen.variant);
      cellValues = new char[5][];
      cellValues[0] = new char[2];
      cellValues[1] = new char[2];
      cellValues[2] = new char[2];
      cellValues[3] = new char[2];
      cellValues[4] = new char[2];
      cellValues[0][0] = 0x0004;
      cellValues[0][1] = 0x0009;
      cellValues[1][0] = 0x0000;
      cellValues[1][1] = 0x0006;
      cellValues[2][0] = 0x0001;
      cellValues[2][1] = 0x0005;
      cellValues[3][0] = 0x0002;
      cellValues[3][1] = 0x0007;
      cellValues[4][0] = 0x0003;
      cellValues[4][1] = 0x0008;
      cellCounts = new int[cellValues.length][];
      cellCounts[0] = new int[2];
      cellCounts[1] = new int[2];
      cellCounts[2] = new int[2];
      cellCounts[3] = new int[2];
      cellCounts[4] = new int[2];
      cellEnabled = new boolean[cellValues.length][];
      cellEnabled[0] = new boolean[2];
      cellEnabled[1] = new boolean[2];
      cellEnabled[2] = new boolean[2];
      cellEnabled[3] = new boolean[2];
      cellEnabled[4] = new boolean[2];

      for (int i = 0; i < cellCounts.length; i++) {
        for (int j = 0; j < cellCounts[i].length; j++) {
          cellCounts[i][j] = -2;
          cellEnabled[i][j] = true;
        }
      }
    }

    // For example, with 5 rows, corners 16 pixels high, edges 24 high and a 100-pixel screen:
    // 3*24+32=104 is at least 100, so the content is 100-32=68 and visibleRows becomes 68/24+2=4.
    visibleRows = (char) cellValues.length;
    int contentHeight;
    contentHeight = (visibleRows - 2) * edgeLeft.frameHeight + cornerTopLeft.frameHeight + cornerBottomLeft.frameHeight;

    if (contentHeight >= screenHeight) {
      contentHeight = screenHeight - cornerTopLeft.frameHeight - cornerBottomLeft.frameHeight;
      visibleRows = (char) (contentHeight / edgeLeft.frameHeight + 2);
    }

    // The frame must be as wide as the longest row, because the rows are jagged in the alternate
    // table.
    visibleCols = (char) cellValues[0].length;
    for (int i = 1; i < cellValues.length; i++) {
      if (cellValues[i].length > visibleCols) {
        visibleCols = (char) cellValues[i].length;
      }
    }

    int contentWidth;
    // Same fit-to-screen clamp as for the height, done in frame widths. The integer division can
    // only shrink visibleCols.
    contentWidth = (visibleCols - 2) * edgeLeft.frameWidth + cornerTopLeft.frameWidth + cornerBottomLeft.frameWidth;

    if (contentWidth >= screenWidth) {
      contentWidth = screenWidth - cornerTopLeft.frameWidth - cornerTopRight.frameWidth;
      visibleCols = (char) (contentWidth / edgeLeft.frameWidth + 2);
    }

    int contentWidth2;
    // The width is recomputed from the final column count, so originX centres the frame as it will
    // actually be drawn.
    contentWidth2 = (visibleCols - 2) * edgeTop.frameWidth + cornerTopLeft.frameWidth + cornerTopRight.frameWidth;
    originX = (char) ((screenWidth - contentWidth2) / 2);
    int contentHeight2;
    contentHeight2 = (visibleRows - 2) * edgeLeft.frameHeight + cornerTopLeft.frameHeight + cornerBottomLeft.frameHeight;
    // The frame is centred vertically, then raised a further 7 pixels.
    originY = (char) ((screenHeight - contentHeight2) / 2 - 7);
  }

  /**
   * Only the first cell holding cellValue is changed. cheatUnlocked forces the count to -1 whatever
   * delta is, and a -1 count is never changed by delta.
   */
  public final void adjustCellCount(int cellValue, int delta) {
    // If the count is -2 and delta is nonzero, delta becomes the new count. For example, delta 3
    // gives 3, and delta -1 gives -1, which means unlimited. A delta of 0 leaves -2 in place.
    // Otherwise a count of 1 with delta -2 becomes max(0, -1) = 0.
    for (int row = 0; row < cellValues.length; row++) {
      for (int i = 0; i < cellValues[row].length; i++) {
        if (cellValues[row][i] == cellValue) {
          if (game.gameScreen.cheatUnlocked) {
            cellCounts[row][i] = -1;
          } else if (delta != 0 && cellCounts[row][i] == -2) {
            cellCounts[row][i] = delta;
          } else if (cellCounts[row][i] > -1) {
            // A count stops at 0: below it, -1 would read as unlimited.
            cellCounts[row][i] = Math.max(0, cellCounts[row][i] + delta);
          }
          
          return;
        }
      }
    }
  }

  /**
   * Unlike adjustCellCount, this updates every matching cell and leaves counts alone.
   */
  public final void setCellEnabled(int cellValue, boolean enabled) {
    for (int row = 0; row < cellValues.length; row++) {
      for (int col = 0; col < cellValues[row].length; col++) {
        if (cellValues[row][col] == cellValue) {
          cellEnabled[row][col] = enabled;
        }
      }
    }
  }
  
  /**
   * Also hides the grid, so draw stops until enableCellGroup runs.
   */
  public final void resetCursor() {
    visible = false;
    cursorRow = 0;
    cursorCol = 0;
    scrollCol = 0;
    scrollRow = 0;
  }
  
  /**
   * Cells are first all disabled, or all enabled under cheatUnlocked, and then the group's values
   * are enabled. An unknown group adds nothing.
   */
  public final void enableCellGroup(int group) {
    // resetCursor hides the grid, so it is shown again here before any flags are rebuilt.
    resetCursor();
    visible = true;
    for (int row = 0; row < cellValues.length; row++) {
      for (int col = 0; col < cellValues[row].length; col++) {
        if (game.gameScreen.cheatUnlocked) {
          setCellEnabled(cellValues[row][col], true);
        } else {
          setCellEnabled(cellValues[row][col], false);
        }
      }
    }

    // These four groups are the same value sets that disableCellGroup uses, written there in
    // decimal. Group 1 here, for example, holds 4, 22, 9, 16 and 20.
    if (alternateMode) {
      switch (group) {
        case 0:
          setCellEnabled(0x0000, true);
          setCellEnabled(0x0003, true);
          setCellEnabled(0x0007, true);
          setCellEnabled(0x000f, true);
          break;
        case 1:
          setCellEnabled(0x0004, true);
          setCellEnabled(0x0016, true);
          setCellEnabled(0x0009, true);
          setCellEnabled(0x0010, true);
          setCellEnabled(0x0014, true);
          break;
        case 2:
          setCellEnabled(0x0001, true);
          setCellEnabled(0x0002, true);
          setCellEnabled(0x0015, true);
          break;
        case 3:
          setCellEnabled(0x0005, true);
          setCellEnabled(0x0008, true);
          setCellEnabled(0x0012, true);
          setCellEnabled(0x0017, true);
          break;
      }
    } else {
      int count;
      boolean canBuild;
      canBuild = false;
      count = 0;
      // The side can build when at least one slot in its array has a negative type.
      if (game.leftTurn) {
        // Counts occupied slots. Any slot with a negative type is taken as free.
        for (int i = 0; i < game.leftUnits.length; i++) {
          if (game.leftUnits[i].type >= 0) {
            count++;
          }
        }

        if (count < game.leftUnits.length) {
          canBuild = true;
        }
      } else if (!game.leftTurn) {
        for (int i = 0; i < game.rightUnits.length; i++) {
          if (game.rightUnits[i].type >= 0) {
            count++;
          }
        }

        if (count < game.rightUnits.length) {
          canBuild = true;
        }
      }

      // Once the side has built its headquarters, a unit of type 4 is also required; before, it
      // stays true.
      if (canBuild) {
        canBuild = false;
        if ((game.leftTurn && game.leftBuiltHeadquarters) || (!game.leftTurn && game.rightBuiltHeadquarters)) {
          for (int i = 0; i < game.leftUnits.length; i++) {
            if (game.leftTurn) {
              if (game.leftUnits[i].type == 4) {
                canBuild = true;
              }
            } else if (game.rightUnits[i].type == 4) {
              canBuild = true;
            }

            if (canBuild) {
              break;
            }
          }
        } else {
          canBuild = true;
        }
      }

      // Value 9 is enabled in every case in this mode. 4 also needs canBuild, and the rest also
      // need the headquarters. For example, with a free slot and no headquarters, only 9 and 4 end
      // up enabled, unless cheatUnlocked already enabled everything.
      setCellEnabled(0x0009, true);

      if (canBuild) {
        setCellEnabled(0x0004, true);

        if ((game.leftTurn && game.leftBuiltHeadquarters) || (!game.leftTurn && game.rightBuiltHeadquarters)) {
          setCellEnabled(0x0000, true);
          setCellEnabled(0x0001, true);
          setCellEnabled(0x0002, true);
          setCellEnabled(0x0003, true);
          setCellEnabled(0x0005, true);
          setCellEnabled(0x0006, true);
          setCellEnabled(0x0007, true);
          setCellEnabled(0x0008, true);
        }
      }
    }

    // Walks the cells in row-major order to the first selectable one. Because counts start at -2,
    // a grid with no counts set finds nothing and falls back to the first cell.
    while (!canSelect(cellValues[cursorRow][cursorCol], false)) {
      cursorCol++;
      if (cursorCol >= cellValues[cursorRow].length) {
        cursorCol = 0;
        cursorRow++;
      }

      if (cursorRow >= cellValues.length) // nothing selectable, reset to default
      {
        cursorCol = cursorRow = 0;
        break;
      }
    }
  }
  
  /**
   * A -2 count is not tested here as it is in canSelect, so the value is still returned for that
   * count.
   */
  public final int getCursorValue() {
    if (cellCounts[cursorRow][cursorCol] == 0 || !cellEnabled[cursorRow][cursorCol]) {
      return -1;
    } else {
      return cellValues[cursorRow][cursorCol];
    }
  }
  
  /**
   * One call can apply both axes: horizontal movement happens first, and vertical movement starts
   * from the column it leaves.
   */
  public final void moveCursor(int dx, int dy) {
    char oldCursorCol;
    char oldCursorRow;
    oldCursorCol = cursorCol;
    oldCursorRow = cursorRow;
    if (dx > 0) {
      if (cursorCol < cellValues[cursorRow].length - 1) {
        cursorCol++;
        // The cursor skips unselectable cells to the right. If none is found before the row ends,
        // it stays where it was.
        while (!canSelect(cellValues[cursorRow][cursorCol], false)) {
          cursorCol++;
          if (cursorCol >= cellValues[cursorRow].length) { // can't move cursor right anymore
            cursorCol = oldCursorCol;
            break;
          }
        }
      }
    } else if (dx < 0) {
      if (cursorCol > 0) {
        cursorCol--;
        // Mirror of the rightward search. Column 0 is checked before giving up, and the char index
        // is never decremented below 0.
        do {
          if (canSelect(cellValues[cursorRow][cursorCol], false)) {
            break;
          }
          
          if (cursorCol > 0) {
            cursorCol--;
          } else { // can't move cursor left anymore
            cursorCol = oldCursorCol;
            break;
          }
        } while (true);
      }
    }

    if (dy > 0) // down
    {
      if (cursorRow < cellValues.length - 1) {
        cursorRow++;
        if (cursorCol >= cellValues[cursorRow].length) {
          cursorCol = (char) (cellValues[cursorRow].length - 1);
        }
        
        // If the cell straight below is unavailable, the search restarts from column 0 of that row
        // rather than nearest the old column.
        if (cellCounts[cursorRow][cursorCol] == -2 || cellCounts[cursorRow][cursorCol] == 0 || !canSelect(cellValues[cursorRow][cursorCol], false)) {
          cursorCol = 0;
        }
        
        // The downward search continues row by row through later rows and restores the old
        // position if it runs off the end.
        while (!canSelect(cellValues[cursorRow][cursorCol], false)) {
          cursorCol++;
          
          if (cursorCol >= cellValues[cursorRow].length) {
            cursorCol = 0;
            cursorRow++;
          }
          
          if (cursorRow >= cellValues.length) // nothing selectable, restore previous position
          {
            cursorRow = oldCursorRow;
            cursorCol = oldCursorCol;
            break;
          }
        }
      }
    } else if (dy < 0) // up
    {
      if (cursorRow > 0) {
        cursorRow--;
        if (cursorCol >= cellValues[cursorRow].length) {
          cursorCol = (char) (cellValues[cursorRow].length - 1);
        }
        if (cellCounts[cursorRow][cursorCol] == -2 || cellCounts[cursorRow][cursorCol] == 0 || !canSelect(cellValues[cursorRow][cursorCol], false)) {
          cursorCol = 0;
        }
        
        // The upward search scans each row left to right. When a row is exhausted it moves to the
        // previous row, and if row 0 fails the old position is restored.
        while (!canSelect(cellValues[cursorRow][cursorCol], false)) {
          cursorCol++;
          if (cursorCol >= cellValues[cursorRow].length) {
            if (cursorRow > 0) {
              cursorCol = 0;
              cursorRow--;
            } else { // nothing selectable, restore previous position
              cursorRow = oldCursorRow;
              cursorCol = oldCursorCol;
              break;
            }
          }
        }
      }
    }

    // Guards against a column left beyond the row length after horizontal movement on a shorter
    // row.
    if (cursorCol >= cellValues[cursorRow].length) {
      cursorCol = (char) (cellValues[cursorRow].length - 1);
    }
    
    // For example, with visibleRows 4, scrollRow 0 and the cursor moving to row 4: 4 > 3, so
    // scrollRow becomes 4-4+1=1.
    if (cursorRow > scrollRow + visibleRows - 1) {
      scrollRow = (char) (cursorRow - visibleRows + 1);
    } else if (cursorRow < scrollRow) {
      scrollRow = cursorRow;
    }
    
    if (cursorCol > scrollCol + visibleCols - 1) {
      scrollCol = (char) (cursorCol - visibleCols + 1);
    } else if (cursorCol < scrollCol) {
      scrollCol = cursorCol;
    }
  }
  
  /**
   * Draws the frame tiles first, then the symbols and count marks of the cells in the scroll
   * window, then the cursor and the bubble, in that order so later layers cover earlier ones.
   */
  public final void draw() {
    if (visible) {
      game.gameScreen.applyClip();
      int row;
      int col;
      int i;
      int cellRow;
      int cellCol;
      
      // Both loops run one step past the frame. No branch below matches col == visibleCols and the
      // extra row is skipped, so those steps draw nothing.
      for (row = 0; row <= visibleRows; row++) {
        if (row < 0 || row >= visibleRows) {
          continue;
        }
        
        for (col = 0; col <= visibleCols; col++) {
          if (row == 0 && col == 0) {
            game.gameScreen.g.drawImage(cornerTopLeft.image, originX, originY, 0);
          } else if (row == 0 && col == visibleCols - 1) {
            // For tile column c, x is originX plus the corner width plus (c-1) edge widths. For
            // example, with a corner 8 wide and an edge 24 wide, the right corner of a 5-column
            // frame sits at originX+8+72.
            game.gameScreen.g.drawImage(cornerTopRight.image, originX + cornerTopLeft.frameWidth + (visibleCols - 2) * edgeTop.frameWidth, originY, 0);
          } else if (row == visibleRows - 1 && col == 0) {
            game.gameScreen.g.drawImage(cornerBottomLeft.image, originX, originY + cornerTopLeft.frameHeight + (visibleRows - 2) * edgeLeft.frameHeight, 0);
          } else if (row == visibleRows - 1 && col == visibleCols - 1) {
            game.gameScreen.g.drawImage(cornerBottomRight.image, originX + cornerBottomLeft.frameWidth + (visibleCols - 2) * edgeBottom.frameWidth, originY + cornerTopRight.frameHeight + (visibleRows - 2) * edgeRight.frameHeight, 0);
          } else if (row == 0 && col >= 0 && col < visibleCols) {
            game.gameScreen.g.drawImage(edgeTop.image, originX + cornerTopLeft.frameWidth + (col - 1) * edgeTop.frameWidth, originY, 0);
          } else if (row == visibleRows - 1 && col >= 0 && col < visibleCols) {
            game.gameScreen.g.drawImage(edgeBottom.image, originX + cornerBottomLeft.frameWidth + (col - 1) * edgeBottom.frameWidth, originY + cornerTopRight.frameHeight + (row - 1) * edgeRight.frameHeight, 0);
          } else if (col == 0) {
            game.gameScreen.g.drawImage(edgeLeft.image, originX, originY + cornerTopLeft.frameHeight + (row - 1) * edgeLeft.frameHeight, 0);
          } else if (col == visibleCols - 1) {
            game.gameScreen.g.drawImage(edgeRight.image, originX + cornerTopLeft.frameWidth + (col - 1) * edgeTop.frameWidth, originY + cornerTopRight.frameHeight + (row - 1) * edgeRight.frameHeight, 0);
          } else if (col >= 0 && col < visibleCols) {
            game.gameScreen.g.drawImage(fillTile.image, originX + cornerTopLeft.frameWidth + (col - 1) * fillTile.frameWidth, originY + cornerTopLeft.frameHeight + (row - 1) * fillTile.frameHeight, 0);
          }
        }
      }

      i = 0;
      // Cells are placed one fill tile apart, starting 5 pixels inside the frame and offset by the
      // scroll position. The break stops each row at the window edge.
      for (cellRow = scrollRow; cellRow < cellValues.length; cellRow++) {
        for (cellCol = scrollCol; cellCol < cellValues[cellRow].length; cellCol++) {
          if (cellCol >= visibleCols + scrollCol || cellRow >= scrollRow + visibleRows) {
            break;
          }
          
          if (cellValues[cellRow] != null) {
            if (!alternateMode) {
              // In the non-alternate table, values 0 to 4 use their own frame, 9 uses a fixed
              // tile, and 5 to 8 use altSymbolSprite frames 1 to 4.
              if (cellValues[cellRow][cellCol] <= 0x0004) {
                symbolSprite.draw(originX + 5 + (cellCol - scrollCol) * fillTile.frameWidth, originY + 5 + (cellRow - scrollRow) * fillTile.frameHeight, cellValues[cellRow][cellCol], 0);
              } else if (cellValues[cellRow][cellCol] == 0x0009) {      
                game.gameScreen.drawTileAt(originX + 5 + (cellCol - scrollCol) * fillTile.frameWidth, originY + 5 + (cellRow - scrollRow) * fillTile.frameHeight, 10);
              } else {
                altSymbolSprite.draw(originX + 5 + (cellCol - scrollCol) * fillTile.frameWidth, originY + 5 + (cellRow - scrollRow) * fillTile.frameHeight, cellValues[cellRow][cellCol] - 4, 0);
              }
            } else {
              symbolSprite.draw(originX + 5 + (cellCol - scrollCol) * fillTile.frameWidth, originY + 5 + (cellRow - scrollRow) * fillTile.frameHeight, game.gameScreen.mapMenuIndex(cellValues[cellRow][cellCol]), 0);
            }
            // A positive count is drawn aligned to the symbol's right and bottom edges. An
            // unlimited count (-1) on an enabled cell gets neither text nor mark.
            if (cellCounts[cellRow][cellCol] > 0 && cellEnabled[cellRow][cellCol]) {
              game.gameScreen.drawText("" + cellCounts[cellRow][cellCol], originX + 5 + (cellCol - scrollCol) * fillTile.frameWidth + symbolSprite.frameWidth - game.gameScreen.measureText(game.labelFont, "" + cellCounts[cellRow][cellCol]), originY + 7 + (cellRow - scrollRow) * fillTile.frameHeight + symbolSprite.frameHeight - game.gameScreen.fontHeight(game.labelFont), 0, game.labelFont);
            } else if (cellCounts[cellRow][cellCol] == 0 || cellCounts[cellRow][cellCol] == -2 || !cellEnabled[cellRow][cellCol]) {
              blockedMark.draw(originX + 5 + (cellCol - scrollCol) * fillTile.frameWidth, originY + 5 + (cellRow - scrollRow) * fillTile.frameHeight, 0, 0);
            }
          }
        }
      }

      cursorSprite.draw(originX + 5 + (cursorCol - scrollCol) * fillTile.frameWidth, originY + 5 + (cursorRow - scrollRow) * fillTile.frameHeight, 0, 0);
      String text = "";
      
      if (!alternateMode) {
        // The text id is looked up by raw value here, but through mapMenuIndex in the alternate
        // table.
        text = game.gameScreen.loadString(game.cellTextIds[cellValues[cursorRow][cursorCol]]);
      } else {
        text = game.gameScreen.loadString(game.altCellTextIds[game.gameScreen.mapMenuIndex(cellValues[cursorRow][cursorCol])]);
      }

      game.gameScreen.drawBubble(text, screenWidth >> 1, screenHeight - 4, game.labelFont, 0, 0xdd0000, true);
    }
  }
  
  /**
   * Uses the same value sets as enableCellGroup. Through adjustCellCount with -2, a positive count
   * drops by 2 but not below 0, -2 stays -2, -1 is unchanged, and under cheatUnlocked the count
   * becomes -1.
   */
  public final void disableCellGroup(int group) {
    switch (group) {
      case 0:
        adjustCellCount(0, -2);
        adjustCellCount(3, -2);
        adjustCellCount(7, -2);
        adjustCellCount(15, -2);
        break;
      case 1:
        adjustCellCount(4, -2);
        adjustCellCount(22, -2);
        adjustCellCount(9, -2);
        adjustCellCount(16, -2);
        adjustCellCount(20, -2);
        break;
      case 2:
        adjustCellCount(1, -2);
        adjustCellCount(2, -2);
        adjustCellCount(21, -2);
        break;
      case 3:
        adjustCellCount(5, -2);
        adjustCellCount(8, -2);
        adjustCellCount(18, -2);
        adjustCellCount(23, -2);
        break;
    }
  }
  
  /**
   * Only a positive count is decremented, so -1 (unlimited), -2 and 0 are left as they are. It
   * stops at the first match.
   */
  public final void decrementCellCount(int cellValue) {
    for (int row = 0; row < cellValues.length; row++) {
      for (int col = 0; col < cellValues[row].length; col++) {
        if (cellValues[row][col] == cellValue && cellCounts[row][col] > 0) {
          cellCounts[row][col]--;
          return;
        }
      }
    }
  }
  
  /**
   * A cell is selectable when its count is neither 0 nor -2, so unlimited (-1) and positive counts
   * pass. The enabled flag also has to be set unless ignoreEnabled is true.
   */
  public final boolean canSelect(char cellValue, boolean ignoreEnabled) {
    for (int row = 0; row < cellValues.length; row++) {
      for (int col = 0; col < cellValues[row].length; col++) {
        if (cellValues[row][col] == cellValue && cellCounts[row][col] != 0 && cellCounts[row][col] != -2 && (ignoreEnabled || cellEnabled[row][col])) {
          return true;
        }
      }
    }

    return false;
  }
  
  /**
   * Returns true for any count of 0 or more, including an exhausted 0, but false for -1 and -2.
   */
  public final boolean hasAvailableValue(char cellValue) {
    for (int row = 0; row < cellValues.length; row++) {
      for (int col = 0; col < cellValues[row].length; col++) {
        if (cellValues[row][col] == cellValue && cellCounts[row][col] >= 0) {
          return true;
        }
      }
    }

    return false;
  }
}
