import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class WormsFortsCanvas extends GameScreen
{
  private Sprite headerSprite;
  private int leftLabel, rightLabel, selectedIndex, savedIndex, listY, visibleCount, firstRowY, scrollOffset;
  private String[] items;
  private boolean hasHeader, paused, needsRedraw, initialized, playerTurn;
  byte[] levelProgress = new byte[4];
  private int screenState, nextState, previousState, halfHeight, idleTicks, levelIndex, worldIndex;
  public static Font menuFont;
  public static int fontColor;
  private Sprite arrowSprite;
  private char matchLength, playerWins, cpuWins;
  private BattleScreen battle;
  public boolean sfxEnabled, showUrlImage;
  public Random random;
  private Sprite itemSprite, badgeSprite1, badgeSprite2, badgeSprite3;
  private int[] helpLinkIndices;// line indices of the rule headings that get an icon
  public boolean cheatUnlocked = false;
  public int cheatStep = 0;
  public int cheatIndex = 0xFF;
  public final int[][] cheatCodes =
  {
    {50, 54, 50, 50, 57, 50},// digit key codes
    {52, 54, 54, 51, 52, 51, 55}
  };
  int savedSelection;
  
 static final public void setFontStyle(int style)
  {
    switch (style)
    {
      case -2:
        menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontColor = 0x0;
        return;
      case -1:
        menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontColor = 0xFFFFFF;
        return;
      default:
        menuFont = null;
        fontColor = 0x0;
        return;
    }
  }
 
 final public void resetMenuState(boolean resetIndex)
  {
    if (resetIndex)
      savedIndex = selectedIndex = 0;
    arrowSprite = loadTile(3);
  }
 final public void showMenu(int textId, String[] args, int headerTile, int caption, int suffix, boolean highlight, int top, boolean resetIndex)
  {
    showMenuItems(formatResource(textId, args), headerTile, caption, suffix, highlight, top, resetIndex);
  }

  final public void showMenuItems(String[] menuItems, int headerTile, int leftLabel, int rightLabel, boolean highlight, int top, boolean resetIndex)
  {
    arrowSprite = loadTile(3);
    items = menuItems;
    this.leftLabel = leftLabel;
    this.rightLabel = rightLabel;
    if (headerTile >= 0)
      headerSprite = loadTile(headerTile);
    else
      headerSprite = null;
    hasHeader = highlight;
    listY = top;
    if (hasHeader)
    {
      if (screenState == 2)
        listY = 5 + headerSprite.frameHeight;
      else
        listY = 15 + headerSprite.frameHeight;
    }
    int lineHeight = fontHeight(hasHeader ? -2 : -1);
    int listStart = listY + 1;
    int listEnd = initialHeight - 1;
    int listHeight = listEnd - listStart;
    visibleCount = listHeight / lineHeight;
    if (visibleCount > items.length)
      visibleCount = items.length;
    if (visibleCount != items.length)
      visibleCount--;
    firstRowY = listStart + (listHeight - visibleCount * lineHeight) / 2;
    if (resetIndex)
    {
      selectedIndex = 0;
      scrollOffset = 0;
      if (highlight)
      {
        selectedIndex = savedIndex;
        if (selectedIndex > items.length - 1)
          selectedIndex = 0;
        savedIndex = 0;
      }
    }
    setClipRect(0, 0, width, height);
  }

  final public void clearMenu(boolean releaseTiles, int savedIndex)
  {
    if (releaseTiles)
      headerSprite = releaseTile(headerSprite);
    else
      headerSprite = null;
    this.savedIndex = savedIndex;
    items = null;
    if (itemSprite != null)
    {
      itemSprite = releaseTile(itemSprite);
      itemSprite = null;
    }
    if (badgeSprite1 != null)
    {
      badgeSprite1 = releaseTile(badgeSprite1);
      badgeSprite1 = null;
    }
    if (badgeSprite2 != null)
    {
      badgeSprite2 = releaseTile(badgeSprite2);
      badgeSprite2 = null;
    }
    if (badgeSprite3 != null)
    {
      badgeSprite3 = releaseTile(badgeSprite3);
      badgeSprite3 = null;
    }
  }

  final public int runMenu()
  {
    if (screenState == 19 || screenState == 15 || screenState == 16)
    {
      if (frameCount % 12 == 0)
      {
        leftLabel = 741439;
        if (screenState == 19 && playerWins < (matchLength >> 1) + 1 && cpuWins < (matchLength >> 1) + 1)
        {
          rightLabel = 151615;
        }
      }
    }
    setMenuLabels(leftLabel != -1 ? loadString(leftLabel) : null, rightLabel != -1 ? loadString(rightLabel) : null, true, 0xFFFFFF, false);
    if (screenState == 22 || screenState == 26 || screenState == 29 || screenState == 4 || screenState == 19)
    {
      if (selectedIndex + visibleCount >= items.length)
      {
        selectedIndex = items.length - visibleCount;
        if (screenState == 29)
          showUrlImage = true;
      }
      scrollOffset = selectedIndex;
    }
    else
    {
      if (scrollOffset > selectedIndex)
        scrollOffset = selectedIndex;
      else if (scrollOffset < selectedIndex - (visibleCount - 1))
        scrollOffset = selectedIndex - (visibleCount - 1);
    }
    g.setColor(0x2538C4);
    g.fillRect(0, 0, width, height);
    if (headerSprite != null)
      drawAlignedTile(headerSprite, 0, 0, true, 0, false, 5);
    if (visibleCount < items.length)
    {
      if (scrollOffset != 0)
        arrowSprite.draw(((width - arrowSprite.frameWidth) >> 1), firstRowY - arrowSprite.frameHeight - 2, 0, 0);
      if (scrollOffset + visibleCount < items.length)
        arrowSprite.draw(((width - arrowSprite.frameWidth) >> 1), initialHeight - arrowSprite.frameHeight - 2, 1, 0);
    }
    int normalColor = hasHeader ? -2 : -1;
    int selectedColor = normalColor;
    if (hasHeader && (frameCount & 2) == 0)
      selectedColor = -1;
    int lineHeight = fontHeight(normalColor);
    int titleText = -1;
    int titleY = 5;
    if (screenState == 14)
    {
      titleText = 602175;
      titleY = 5 + headerSprite.frameHeight;
    }
    else if (screenState == 3)
    {
      titleText = 28735;
      titleY = 5 + headerSprite.frameHeight;
    }
    else if (screenState == 10 || screenState == 11)
    {
      titleText = 610367;
      titleY = 5 + headerSprite.frameHeight;
    }
    else if (screenState == 9)
    {
      titleText = 757823;
      titleY = 5 + headerSprite.frameHeight;
    }
    else if (screenState == 22)
    {
      titleText = 766015;
      titleY = 5;
    }
    else if (screenState == 26)
    {
      titleText = 798783;
      titleY = 5;
    }
    else if (screenState == 28)
    {
      titleText = 167999;
      titleY = 5 + headerSprite.frameHeight;
    }
    else if (screenState == 18)
    {
      titleText = 225343;
      titleY = 5 + headerSprite.frameHeight;
    }
    if (titleText != -1)
      drawAlignedText(loadString(titleText), normalColor, true, 0, false, titleY);
    for (int pass = 0; pass < visibleCount; pass++)
    {
      int index = scrollOffset + pass;
      if (index >= items.length)
        break;
      int color = (index == selectedIndex) ? selectedColor : normalColor;
      drawAlignedText(items[index], color, true, 0, false, pass * lineHeight + firstRowY);
    }
    if (lastAction == ACTION_UP)
    {
      if (selectedIndex > 0)
      {
        selectedIndex--;
        showOptionsMenu();
      }
    }
    else if (lastAction == ACTION_DOWN)
    {
      if (selectedIndex < items.length - 1)
      {
        selectedIndex++;
		showOptionsMenu();		
      }
    }
    if (lastAction == ACTION_LEFT_SK || (lastAction == ACTION_FIRE && screenState != 22 && screenState != 26 && screenState != 4 && screenState != 29 && screenState != 15 && screenState != 16))
    {
      if (screenState == 19 || screenState == 16 || screenState == 15)
        return 2;
      return 2 + selectedIndex;
    }
    if (lastAction == ACTION_RIGHT_SK && (screenState != 16 && screenState != 15))
      return 1;
    return 0;
  }

  final public void loadState()
  {
    if (loadRecordStore("rms_wormsforts"))
    {
      sounds = readRecordBoolean();
      active = readRecordBoolean();
      sfxEnabled = readRecordBoolean();
      for (int i = 0; i < levelProgress.length; i++) levelProgress[i] = (byte) (readRecordByte());
    }
    else
      setDefaults();
    clearRecordBuffer();
  }

  final public void saveState()
  {
    newRecordBuffer();
    writeBoolean(sounds);
    writeBoolean(active);
    writeBoolean(sfxEnabled);
    for (int i = 0; i < levelProgress.length; i++) writeByte(levelProgress[i]);
    saveRecordStore("rms_wormsforts");
  }

  final public void setDefaults()
  {
    sounds = true;
    active = false;
    sfxEnabled = true;
	for (int i = 0; i < levelProgress.length; i++) levelProgress[i] = 1;
    saveState();
  }

  public WormsFortsCanvas(CMIDlet midlet)
  {
    super(midlet);
    halfHeight = initialHeight / 2;
    screenState = previousState = nextState = 6;
    initialized = false;
    sfxEnabled = true;
    playerTurn = true;
    matchLength = playerWins = cpuWins = 0;
    savedSelection = 0;
    random = new Random(System.currentTimeMillis());
    setPageBase(0);
  }

  final public void releaseResources()
  {
    headerSprite = releaseTile(headerSprite);
    arrowSprite = releaseTile(arrowSprite);
    unloadAllTiles();
    System.gc();
  }

  final public void drawTitle()
  {
    applyClip();
    g.setColor(0x2538C4);
    g.fillRect(0, 0, width, height);
    String[] lines = formatResource(905279, null);
    drawAlignedText(lines[0], -1, true, 0, false, (height >> 1) - fontHeight(-1));
    drawAlignedText(lines[1], -1, true, 0, false, (height >> 1));
  }

  final public void drawOverlay()
  {
    if (!paused)
      updateMusicQueue();
    if (needsRedraw)
    {
      drawTitle();
      needsRedraw = false;
      return;
    }
    if (!initialized)
    {
      resetMenuState(true);
      loadState();
      initialized = true;
    }
    String[] menuStrings = null;
    boolean changingState = (nextState != 0);
    if (changingState)
    {
      previousState = screenState;
      screenState = nextState;
    }
    if (screenState != 6 && screenState != 7 && screenState != 8 && !isPlayerReady(88) && !paused)
      queueTrackGuarded(88);
    if (paused)
      hideNotify();
    nextState = 0;
    switch (screenState)
    {
      case 2:// main menu
        if (changingState)
        {
          playerTurn = true;
          menuStrings = new String[7];
          menuStrings[0] = loadString(12351);
          menuStrings[1] = loadString(20543);
          menuStrings[2] = loadString(28735);
          menuStrings[3] = loadString(36927);
          menuStrings[4] = loadString(45119);
          menuStrings[5] = loadString(921663);
          menuStrings[6] = loadString(53311);
          showMenuItems(menuStrings, 0, 159807, -1, true, halfHeight, true);
        }
        checkCheatCode();
        nextState = 0;
        switch (runMenu())
        {
          case 2:
            nextState = 10;
            clearMenu(false, 0);
            break;
          case 3:
            nextState = 18;
            clearMenu(false, 0);
            break;
          case 4:
            nextState = 3;
            clearMenu(false, 0);
            break;
          case 5:
            nextState = 9;
            clearMenu(false, 0);
            break;
          case 6:
            nextState = 4;
            clearMenu(false, 0);
            break;
		  case 7:
            nextState = 29;
            clearMenu(false, 0);
            break;
          case 8:
            nextState = 30;
            clearMenu(false, 0);
            break;
          default:
            break;
        }
        break;
      case 3:// settings
        if (changingState)
        {
          showSettingsMenu(true);
        }
        nextState = 0;
        switch (runMenu())
        {
          case 1:
            nextState = 2;
            clearMenu(false, 2);
            break;
		  case 2:
            nextState = 28;
            clearMenu(false, getPageBase());
            break;
          case 3:
            stopAllMusic();
            sounds = !sounds;
            showSettingsMenu(false);
            saveState();
            break;
          case 4:
            sfxEnabled = !sfxEnabled;
            showSettingsMenu(false);
            saveState();
            break;
          case 5:
            nextState = 27;
            clearMenu(false, 0);
            saveState();
            break;
          default:
            break;
        }
        break;
      case 4:// about
        if (changingState)
        {
          String appVersion = midlet.getAppProperty("MIDlet-Version");
          showMenu(143423, new String[]{appVersion}, -1, -1, 151615, false, 0, true);
        }
        nextState = 0;
        switch (runMenu())
        {
          case 1:
            nextState = 2;
            clearMenu(false, 4);
            break;
          default:
            break;
        }
        break;
      case 5:// exit
        midlet.quit();
        break;
      case 6:// intro
        if (changingState)
        {
          menuStrings = new String[1];
          menuStrings[0] = loadString(45119);
          showMenuItems(menuStrings, 2, -1, -1, true, 0, true);
          idleTicks = 0;
        }
        nextState = runIntro();
        if (!paused)
          idleTicks++;
        break;
      case 7:// single level battle
        if (changingState)
        {
          stopTrack(88);
          releaseResources();
          unloadAllTiles();
          System.gc();
          random = new Random(System.currentTimeMillis());
          battle = new BattleScreen('\0', (char) worldIndex, this, levelIndex, playerTurn);
        }
        if ((nextState = battle.run()) != 0)
        {
          battle.close();
          battle = null;
          System.gc();
          if (nextState == 13)
          {
            if (levelProgress[worldIndex] < 5 && levelProgress[worldIndex] == (levelIndex + 1))
            {
              levelProgress[worldIndex]++;
            }
            playerTurn = !playerTurn;
            if (levelIndex == 4 && levelProgress[worldIndex] == 5)//completed all levels in current world
              nextState = 16;
            else
              nextState = 15;
          }
          else
            nextState = 2;
          saveState();
          resetKeyState();
        }
        break;
      case 8:// match battle
        if (changingState)
        {
          stopTrack(88);
          releaseResources();
		  random = new Random(System.currentTimeMillis());
          battle = new BattleScreen('\u0001', (char) worldIndex, this, levelIndex, playerTurn);
        }
        if ((nextState = battle.run()) != 0)
        {
          battle.close();
          battle = null;
          if (nextState == 13)
          {
            playerWins++;
            nextState = 19;
          }
          else if (nextState == 12)
          {
            cpuWins++;
            nextState = 19;
          }
          else
          {
            nextState = 2;
            clearMenu(false, 1);
          }
          resetKeyState();
        }
        break;
      case 9:// help menu
        if (changingState)
        {
          menuStrings = new String[5];
          menuStrings[0] = loadString(766015);
          menuStrings[1] = loadString(774207);
          menuStrings[2] = loadString(782399);
          menuStrings[3] = loadString(790591);
          menuStrings[4] = loadString(798783);
          showMenuItems(menuStrings, 0, 159807, 151615, true, halfHeight, true);
        }
        nextState = 0;
        switch (runMenu())
        {
          case 1:
            nextState = 2;
            clearMenu(false, 3);
            break;
          case 2:
            needsRedraw = true;
            nextState = 22;
            clearMenu(false, 0);
            break;
          case 3:
            needsRedraw = true;
            nextState = 23;
            clearMenu(false, 0);
            break;
          case 4:
            needsRedraw = true;
            nextState = 24;
            clearMenu(false, 0);
            break;
          case 5:
            needsRedraw = true;
            nextState = 25;
            clearMenu(false, 0);
            break;
          case 6:
            needsRedraw = true;
            nextState = 26;
            clearMenu(false, 0);
            break;
          default:
            break;
        }
        break;
      case 10:
      case 11:// world selection
        if (changingState)
        {
          menuStrings = new String[4];
          menuStrings[0] = loadString(634943);
          menuStrings[1] = loadString(618559);
          menuStrings[2] = loadString(626751);
          menuStrings[3] = loadString(643135);
          showMenuItems(menuStrings, 0, 159807, 151615, true, halfHeight, true);
        }
        worldIndex = runMenu();
        nextState = 0;
        switch (worldIndex)
        {
          case 1:
			if (screenState == 10)
			  nextState = 2;
			else
			  nextState = 18;
            clearMenu(false, 0);
            break;
          case 2:
          case 3:
          case 4:
          case 5:
            worldIndex -= 2;
            if (screenState == 10)
              nextState = 14;
			else
			  nextState = 17;
            clearMenu(false, 0);
            break;
          default:
            break;
        }
        break;
     case 14:// level selection
        if (changingState)
        {
          String[] customItems = new String[levelProgress[worldIndex]];
          for (int pass = 0; pass < customItems.length; pass++) customItems[pass] = loadString(749631) + " " + (pass + 1);// level word followed by its number
          showMenuItems(customItems, 0, 159807, 151615, true, halfHeight, true);
        }
        levelIndex = runMenu();
        nextState = 0;
        switch (levelIndex)
        {
          case 1:
            nextState = 10;
            clearMenu(false, worldIndex);
            break;
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
            levelIndex -= 2;
            nextState = 7;
            needsRedraw = true;
            clearMenu(false, 0);
            break;
          default:
            break;
        }
        break;
      case 15:// level won
        if (changingState)
        {
          showMenuItems(formatText(new StringBuffer(loadString(651327)), null), 0, -1, -1, false, halfHeight, true);
        }
        nextState = 0;
        switch (runMenu())
        {
          case 2:
            if (levelIndex < 4)
            {
              levelIndex++;
              nextState = 7;
            }
            else
            {
              if (worldIndex < 3)// If last level has been reached, proceed with the first level of the following world
              {
                worldIndex++;
                levelIndex = 0;
                nextState = 7;
              }
              else
                nextState = 2;
            }
            clearMenu(false, 0);
            break;
          default:
            break;
        }
        break;
      case 16:// world completed
        if (changingState)
        {
          StringBuffer text = new StringBuffer(loadString(659519));
          String[] customItems = null;
          worldIndex++;
          if (worldIndex < 4)
          {
            switch (worldIndex)
            {
              case 0:
                customItems = formatText(text, formatResource(634943, null));
                break;
              case 1:
                customItems = formatText(text, formatResource(618559, null));
                break;
              case 2:
                customItems = formatText(text, formatResource(626751, null));
                break;
              case 3:
                customItems = formatText(text, formatResource(643135, null));
                break;
              default:
                break;
            }
          }
          else
          {
            String[] allLines = formatText(text, null);
            if (getPageBase() == 3 || getPageBase() == 4)
            {
              customItems = new String[3];
            }
            else
              customItems = new String[2];
            for (int pass = 0; pass < customItems.length; pass++) customItems[pass] = allLines[pass];
          }
          showMenuItems(customItems, 0, -1, -1, false, halfHeight, true);
        }
        nextState = 0;
        switch (runMenu())
        {
          case 2:
            if (worldIndex < 4)
            {
              levelIndex = 0;
              nextState = 7;
            }
            else
            {
              nextState = 2;
              worldIndex = levelIndex = 0;// reset world and level
            }
            clearMenu(false, 0);
            break;
          default:
            break;
        }
        break;
      case 17:// next round of a match
        boolean gameOver = false;
        if (playerWins >= (matchLength >> 1) + 1)
        {
	      nextState = 20;
          gameOver = true;
        }
        else if (cpuWins >= (matchLength >> 1) + 1)
        {
	      nextState = 21;
          gameOver = true;
        }
        if (!gameOver)
        {
        // picking up a random level from the current world.
          levelIndex = (random.nextInt() % levelProgress[worldIndex]);
          if (levelIndex < 0)
            levelIndex *= -1;
          if (playerWins == 0 && cpuWins == 0)
          {
            if (random.nextInt() < 0)
              playerTurn = false;
            else
              playerTurn = true;
          }
          else
            playerTurn = !playerTurn;
          nextState = 8;
          needsRedraw = true;
        }
        else
        {
          clearMenu(false, 0);
        }
        break;
      case 18:// match length selection
        if (changingState)
        {
          matchLength = playerWins = cpuWins = 0;
          menuStrings = new String[3];
          menuStrings[0] = loadString(233535);
          menuStrings[1] = loadString(241727);
          menuStrings[2] = loadString(249919);
          showMenuItems(menuStrings, 0, 159807, 151615, true, halfHeight, true);
        }
        nextState = 0;
        matchLength = (char) runMenu();
        switch (matchLength)
        {
          case 1:
            nextState = 2;
            clearMenu(false, 1);
            break;
		  case 2:
            matchLength = '\u0001';
            nextState = 11;
            clearMenu(false, 0);
            break;
		  case 3:
            matchLength = '\u0003';
            nextState = 11;
            clearMenu(false, 0);
            break;
		  case 4:
            matchLength = '\u0005';
            nextState = 11;
            clearMenu(false, 0);
            break;
          default:
            break;
        }
        break;
      case 19:// match score
        if (changingState)
        {
          menuStrings = new String[8];
          menuStrings[0] = loadString(667711);
          menuStrings[1] = (playerWins + cpuWins) + "/" + (int) matchLength;
          menuStrings[2] = "";
          menuStrings[3] = loadString(495679);
          menuStrings[4] = loadString(675903) + " " + (int) playerWins;
          menuStrings[5] = "";
          menuStrings[6] = loadString(503871);
          menuStrings[7] = loadString(675903) + " " + (int) cpuWins;
          showMenuItems(menuStrings, 0, -1, -1, false, halfHeight, true);
        }
        nextState = 0;
        switch (runMenu())
        {
          case 1:
            if (playerWins < (matchLength >> 1) + 1 && cpuWins < (matchLength >> 1) + 1)
            {
              nextState = 2;
              clearMenu(false, 0);
            }
            break;
          case 2:
            nextState = 17;
            clearMenu(false, 0);
            break;
          default:
            break;
        }
        break;
      case 20:
      case 21:// match winner
        if (changingState)
        {
          StringBuffer text = new StringBuffer(loadString(553023));
          if (screenState == 20)
            showMenuItems(formatText(text, formatResource(495679, null)), 0, 741439, -1, false, halfHeight, true);
          else
            showMenuItems(formatText(text, formatResource(503871, null)), 0, 741439, -1, false, halfHeight, true);
        }
        nextState = 0;
        switch (runMenu())
        {
          case 2:
            nextState = 2;
            clearMenu(false, 0);
            break;
          default:
            break;
        }
        break;
      case 22:
        if (changingState)
        {
          String rawText = loadString(806975);
          StringBuffer text = new StringBuffer(rawText);
          // the '%' placeholder takes the first digit of the battle value
          showMenuItems(formatText(new StringBuffer(text.toString().replace('%', ("" + (int) BattleScreen.ruleValue).charAt(0))), null), -1, -1, 151615, false, fontHeight(-1) * 2, true);
        }
        nextState = 0;
        switch (runMenu())
        {
          case 1:
            nextState = 9;
            clearMenu(false, 0);
            break;
          default:
            break;
        }
        break;
      case 23:
        if (changingState)
        {
          itemSprite = loadTile(37);
		  badgeSprite1 = loadTile(38);
		  badgeSprite2 = loadTile(39);
          badgeSprite3 = loadTile(40);
          String[] customItems = formatResource(815167, null);
          String[] remainingItems = new String[15];
          remainingItems[2] = loadString(421951);
          remainingItems[6] = loadString(430143);
          remainingItems[10] = loadString(438335);
          remainingItems[14] = loadString(446527);
          String[] mergedItems = new String[customItems.length + remainingItems.length + 1];
          for (int pass = 0; pass < customItems.length; pass++) mergedItems[pass] = customItems[pass];
          mergedItems[customItems.length] = "";
          for (int pass = 0; pass < remainingItems.length; pass++) mergedItems[pass + customItems.length + 1] = remainingItems[pass];
          showMenuItems(mergedItems, -1, -1, 151615, false, fontHeight(-1) * 2, true);
        }
        nextState = 0;
        switch (runHelpPage())
        {
          case 1:
            nextState = 9;
            clearMenu(false, 1);
            break;
          default:
            break;
        }
        break;
      case 24:
        if (changingState)
        {
          itemSprite = loadTile(57);
          StringBuffer text = new StringBuffer(loadString(823359));
          text.append("\n \n");
          text.append(loadString(462911));
          text.append("\n \n");
          text.append(loadString(831551));
          text.append("\n \n");
		  text.append(loadString(479295));
          text.append("\n \n");
          text.append(loadString(847935));
          text.append("\n \n");
          text.append(loadString(471103));
          text.append("\n \n");
          text.append(loadString(839743));
          text.append("\n \n");
          text.append(loadString(487487));
          text.append("\n \n");
          String rawText = loadString(856127);
          text.append(rawText.replace('%', ("" + (int) BattleScreen.ruleValue).charAt(0)));
          text.append("\n \n");
          text.append(loadString(454719));
          text.append("\n \n");
          text.append(loadString(864319));
          String[] customItems = formatText(text, null);
          showMenuItems(customItems, -1, -1, 151615, false, fontHeight(-1) * 2, true);
          helpLinkIndices = new int[5];
          for (int pass = 0; pass < helpLinkIndices.length; pass++)
            helpLinkIndices[pass] = -1;
          for (int pass = 0; pass < customItems.length; pass++)
          {
            if (customItems[pass].equals(loadString(462911)))
            {
              if (helpLinkIndices[2] < 0)
                helpLinkIndices[2] = pass;
            }
            else if (customItems[pass].equals(loadString(454719)))
            {
              if (helpLinkIndices[0] < 0)
                helpLinkIndices[0] = pass;
            }
            else if (customItems[pass].equals(loadString(479295)))
            {
              if (helpLinkIndices[1] < 0)
                helpLinkIndices[1] = pass;
            }
            else if (customItems[pass].equals(loadString(471103)))
            {
              if (helpLinkIndices[3] < 0)
                helpLinkIndices[3] = pass;
            }
            else if (customItems[pass].equals(loadString(487487)))
            {
              if (helpLinkIndices[4] < 0)
                helpLinkIndices[4] = pass;
            }
          }
        }
        nextState = 0;
        switch (runHelpPage())
        {
          case 1:
            nextState = 9;
            clearMenu(false, 2);
            break;
          default:
            break;
        }
        break;
      case 25:
        if (changingState)
        {
          itemSprite = loadTile(36);
          String[] customItems = formatResource(872511, null);
          String[] remainingItems = new String[64];
          remainingItems[2 + mapMenuIndex(0)] = loadString(389183);
          remainingItems[4 + mapMenuIndex(1) * 2] = loadString(282687);
          remainingItems[6 + mapMenuIndex(2) * 2] = loadString(356415);
          remainingItems[8 + mapMenuIndex(3) * 2] = loadString(290879);
          remainingItems[10 + mapMenuIndex(4) * 2] = loadString(315455);
          remainingItems[12 + mapMenuIndex(5) * 2] = loadString(364607);
          remainingItems[14 + mapMenuIndex(7) * 2] = loadString(323647);
          remainingItems[16 + mapMenuIndex(8) * 2] = loadString(299071);
          remainingItems[18 + mapMenuIndex(9) * 2] = loadString(331839);
          remainingItems[20 + mapMenuIndex(15) * 2] = loadString(307263);
          remainingItems[22 + mapMenuIndex(16) * 2] = loadString(340031);
          remainingItems[24 + mapMenuIndex(18) * 2] = loadString(405567);
          remainingItems[26 + mapMenuIndex(20) * 2] = loadString(348223);
          remainingItems[28 + mapMenuIndex(21) * 2] = loadString(380991);
          remainingItems[30 + mapMenuIndex(22) * 2] = loadString(397375);
          remainingItems[32 + mapMenuIndex(23) * 2] = loadString(413759);
          String[] mergedItems = new String[customItems.length + remainingItems.length + 1];
          for (int pass = 0; pass < customItems.length; pass++) mergedItems[pass] = customItems[pass];
          mergedItems[customItems.length] = "";
          for (int pass = 0; pass < remainingItems.length; pass++) mergedItems[pass + customItems.length + 1] = remainingItems[pass];
          showMenuItems(mergedItems, -1, -1, 151615, false, fontHeight(-1) * 2, true);
        }
        nextState = 0;
        switch (runHelpPage())
        {
          case 1:
            nextState = 9;
            clearMenu(false, 3);
            break;
          default:
            break;
        }
        break;
      case 26:
        if (changingState)
        {
          StringBuffer text = new StringBuffer(loadString(880703));
          text.append("\n \n");
          text.append(loadString(888895));
          showMenuItems(formatText(text, null), -1, -1, 151615, false, fontHeight(-1) * 2, true);
        }
        nextState = 0;
        switch (runMenu())
        {
          case 1:
            nextState = 9;
            clearMenu(false, 4);
            break;
          default:
            break;
        }
        break;
      case 27:// restore defaults confirmation
        if (changingState)
        {
          showMenuItems(formatText(new StringBuffer(loadString(127039)), null), 0, 61503, 69695, false, halfHeight, true);
        }
        nextState = 0;
        switch (runMenu())
        {
		  case 1:
            nextState = 3;
            clearMenu(false, 3);
            break;
		  case 2:
            setDefaults();
            saveState();
		    clearMenu(false, 3);
            nextState = 3;
            break;
          default:
            break;
        }
        break;
      case 28:// page base selection
        if (changingState)
        {
          savedSelection = getPageBase();
          selectedIndex = savedSelection;
          showOptionsMenu();
        }
        nextState = 0;
        int choice = runMenu();
        switch (choice)
        {
          case 1:
            if (previousState != 6)
            {
              setPageBase(savedSelection);
              nextState = 3;
              clearMenu(false, 0);
            }
            saveState();
            break;
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
            setPageBase(choice - 2);
            if (previousState == 6)
              nextState = 2;
            else
              nextState = 3;
            clearMenu(false, 0);
            break;
          default:
            break;
        }
        break;
      case 29:
        if (changingState)
        {
          showMenu(929855, null, -1, -1, 151615, false, 0, true);
        }
        nextState = 0;
        switch (runMenu())
        {
          case 1:
            nextState = 2;
            clearMenu(false, 5);
            break;
          default:
            break;
        }
        break;
      case 30:// quit confirmation
        if (changingState)
        {
          showMenuItems(formatResource(217151, null), -1, 61503, 69695, false, fontHeight(-1) * 2, true);
        }
        nextState = 0;
        switch (runMenu())
        {
          case 1:
            nextState = 2;
            clearMenu(false, 6);
            break;
          case 2:
            nextState = 5;
            stopAllMusic();
            clearMenu(false, 0);
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
    if (showUrlImage)// draws the URL image at the bottom of the screen
    {
      Image img = null;
	  try { img = Image.createImage("/urlImage.png");}
      catch (IOException e) { }					
      g.drawImage(img, width / 2, (height - img.getHeight()), Graphics.HCENTER | Graphics.VCENTER);
      showUrlImage = false;
	}
  }

  final public void showOptionsMenu()
  {
    if (screenState == 28)
    {
      setPageBase(selectedIndex);
      String[] languages = new String[5];
      languages[0] = loadString(176191);
      languages[1] = loadString(184383);
      languages[2] = loadString(192575);
      languages[3] = loadString(208959);
	  languages[4] = loadString(200767);
      if (previousState == 6)
        showMenuItems(languages, 0, 159807, -1, true, halfHeight, false);
      else
        showMenuItems(languages, 0, 159807, 151615, true, halfHeight, false);
    }
  }
  final public void showSettingsMenu(boolean resetIndex)
  {
    if (screenState == 3)
    {
      String[] settings = new String[4];
      settings[0] = loadString(86079);
      if (!sounds)
        settings[1] = loadString(77887) + " " + loadString(110655);
      else
        settings[1] = loadString(77887) + " " + loadString(102463);
      if (!sfxEnabled)
        settings[2] = loadString(708671) + " " + loadString(110655);
      else
        settings[2] = loadString(708671) + " " + loadString(102463);
      settings[3] = loadString(118847);
      showMenuItems(settings, 0, 159807, 151615, true, halfHeight, resetIndex);
    }
  }

  final public char runIntro()
  {
    if (hasHeader)
    {
      if (headerSprite == loadTile(1))
      {
        g.setColor(0x2538C4);
        g.fillRect(0, 0, width, height);
        drawAlignedTile(headerSprite, 0, 0, true, 0, true, 0);
      }
      else if (headerSprite == loadTile(2))
      {
        g.setColor(0xB20000);
        g.fillRect(0, 0, width, height);
        drawAlignedTile(headerSprite, 0, 0, true, 0, true, 0);
      }
      else if (headerSprite == loadTile(0))
      {
        g.setColor(0x2538C4);
        g.fillRect(0, 0, width, height);
        drawAlignedTile(headerSprite, 0, 0, true, 0, true, 0);
      }
    }
    else
    {
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, width, height);
    }
    if (!paused)
    {
      if (idleTicks == 72)
      {
        headerSprite = releaseTile(headerSprite);
        headerSprite = loadTile(0);
        System.gc();
      }
      else if (idleTicks == 36)
      {
        headerSprite = releaseTile(headerSprite);
        headerSprite = loadTile(1);
        System.gc();
      }
      else if (idleTicks == 108)
      {
        arrowSprite = loadTile(3);
        headerSprite = releaseTile(headerSprite);
        System.gc();
        return '\u001c';
      }
    }
    return '\0';
  }

  private int runHelpPage()
  {
    setMenuLabels(leftLabel != -1 ? loadString(leftLabel) : null, rightLabel != -1 ? loadString(rightLabel) : null, true, 0xFFFFFF, false);
    if (selectedIndex + visibleCount >= items.length)
      selectedIndex = items.length - visibleCount;
    scrollOffset = selectedIndex;
    int fontHeight = fontHeight(-1);
    g.setColor(0x2538C4);
    g.fillRect(0, 0, width, height);
	int firstIndex = 0;
    if (screenState == 25)
    {
      drawAlignedText(loadString(790591), -1, true, 0, false, 5);
      firstIndex = 7;
    }
    else if (screenState == 23)
    {
      drawAlignedText(loadString(774207), -1, true, 0, false, 5);
	  switch (getPageBase())
      {
        case 0:
        case 2:
	      firstIndex = 30;
          break;
        case 1:
          firstIndex = 34;
          break;
        case 3:
          firstIndex = 32;
          break;
        case 4:
          firstIndex = 28;
          break;
        default:
          break;
      }
    }
    else if (screenState == 24)
    {
      drawAlignedText(loadString(782399), -1, true, 0, false, 5);
    }
    if (visibleCount < items.length)
    {
      if (scrollOffset != 0)
        arrowSprite.draw(((width - arrowSprite.frameWidth) >> 1), firstRowY - arrowSprite.frameHeight - 2, 0, 0);
      if (scrollOffset + visibleCount < items.length)
        arrowSprite.draw(((width - arrowSprite.frameWidth) >> 1), initialHeight - arrowSprite.frameHeight - 2, 1, 0);
    }
    int helpFrame = 0;
    for (int pass = 0; pass < visibleCount; pass++)
    {
      int index = scrollOffset + pass;
      switch (screenState)
      {
        case 23:
        case 25:
          // the first 2 rows and the lines before firstIndex are plain text
          if (pass >= 2 && index >= firstIndex)
          {
            if (((index - firstIndex) % 2) == 0 && items[index] != null && (index < items.length))
            {
              int usedPixels;
              if (screenState == 25)
              {
                usedPixels = ((width - itemSprite.frameWidth) >> 1);
                itemSprite.draw(usedPixels, pass * fontHeight + firstRowY - fontHeight * 2, (index - firstIndex) >> 2, 0);
              }
              else
              {
                usedPixels = ((width >> 1) - (itemSprite.frameWidth * 2) - 8);
                itemSprite.draw(5 + usedPixels, pass * fontHeight + firstRowY - fontHeight * 2, (index - firstIndex) >> 2, 0);
              }
              usedPixels += itemSprite.frameWidth + 7;
              if (badgeSprite1 != null)
              {
                badgeSprite1.draw(usedPixels, pass * fontHeight + firstRowY - fontHeight * 2, (index - firstIndex) >> 2, 0);
                usedPixels += badgeSprite1.frameWidth + 2;
              }
              if (badgeSprite2 != null)
              {
                badgeSprite2.draw(usedPixels, pass * fontHeight + firstRowY - fontHeight * 2, (index - firstIndex) >> 2, 0);
                usedPixels += badgeSprite2.frameWidth + 2;
              }
              if (badgeSprite3 != null)
              {
                badgeSprite3.draw(usedPixels, pass * fontHeight + firstRowY - fontHeight * 2, (index - firstIndex) >> 2, 0);
              }
              drawAlignedText(items[index], -1, true, 0, false, pass * fontHeight + firstRowY);
            }
            break;
          }
          if (index < items.length && items[index] != null)
            drawAlignedText(items[index], -1, true, 0, false, pass * fontHeight + firstRowY);
          break;
        case 24:
          if (index < items.length)
          {
            for (int pass2 = 0; pass2 < helpLinkIndices.length; pass2++)
            {
              if (index == helpLinkIndices[pass2])
              {
                helpFrame = pass2;
                itemSprite.draw(1, (pass * fontHeight + firstRowY), helpFrame, 0);
              }
            }
            drawAlignedText(items[index], -1, true, 0, false, pass * fontHeight + firstRowY);
          }
          break;
        default:
          break;
      }
    }
    if (lastAction == ACTION_UP)
    {
      if (selectedIndex > 0)
        selectedIndex--;
    }
    else if (lastAction == ACTION_DOWN)
    {
      if (selectedIndex < items.length - 1)
        selectedIndex++;
    }
    if (lastAction == ACTION_LEFT_SK)
      return 2 + selectedIndex;
    else if (lastAction == ACTION_RIGHT_SK)
      return 1;
    return 0;
  }
  
  final public int mapMenuIndex(int index)// formatting of instructions menu items
  {
    switch (index)
    {
      default:
        return 0;
      case 15:
      case 16:
        return index - 6;
      case 9:
      case 8:
      case 7:
        return index - 1;
      case 30:
        return index - 13;
      case 18:
        return index - 7;
      case 5:
      case 4:
      case 3:
      case 2:
      case 1:
      case 0:
        return index;
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
        return index - 8;
    }
  }

  final public void checkCheatCode()
  {
    if (lastKey == 0)
      return;
    if (cheatIndex == 0xFF)
    {
      for (int pass = 0; pass < cheatCodes.length; pass++)
      {
        if (lastKey == cheatCodes[pass][0])
        {
          cheatIndex = pass;
          cheatStep = 1;
          break;
        }
      }
      return;
    }
    if (lastKey == cheatCodes[cheatIndex][cheatStep])
    {
      cheatStep++;
      if (cheatStep >= cheatCodes[cheatIndex].length)
      {
        if (cheatIndex == 0)
          unlockAllLevels();
        else if (cheatIndex == 1)
        {
          cheatUnlocked = true;
        }
        cheatStep = 0;
        cheatIndex = 0xFF;
      }
      return;
    }
    cheatIndex = 0xFF;
    cheatStep = 0;
  }
  
  private void unlockAllLevels()
  {
    for (int pass = 0; pass < levelProgress.length; pass++)
      levelProgress[pass] = 5;// shows all levels as playable
    saveState();
  }

  final public void hideNotify()
  {
    if (battle != null)
    {
      if (battle.state != BattleScreen.LOADING)
      {
        battle.suspend();
      }
      else
      {
        needsRedraw = true;
        nextState = screenState;
      }
    }
    paused = true;
  }

  final public void showNotify()
  {
    paused = false;
  }
}
