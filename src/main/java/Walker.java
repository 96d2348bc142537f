// A walker that moves, falls, stands on units and takes damage in the level.
public final class Walker {
  public static int STEP_SIZE = 256;
  public static int SPEED_FAST = 768;
  public static int GRAVITY = 2048;

  private BattleScreen world;
  // This image contains all the frames for the animated Walker.
  public Sprite sprite;

  // Position in pixels.
  public int x, y;
  // Position in 8.8 fixed point.
  public int xFixed, yFixed;
  // Velocity in 8.8 fixed point.
  public int velX, velY;

  // The current frame of the walker.
  public char animFrame;
  // Which direction the walker is moving.
  public boolean facingLeft;
  // Whether the walker is moving on its own, i.e. walking, flying or falling.
  public boolean active;
  // Whether the walker stands on a unit.
  public boolean grounded;
  // Type of the unit the walker stands on, used as index into the tile offsets.
  public char groundType;
  // The health of the walker.
  public int health;
  // Whether a unit of type 5 was present when the walker died.
  public boolean hitByShot;

  public Walker(int x, int y, Sprite sprite, boolean facingLeft, BattleScreen world) {
    this.world = world;
    this.x = x;
    this.y = y;
    this.xFixed = this.x << 8;
    this.yFixed = this.y << 8;
    this.velX = 0;
    this.velY = 0;
    this.active = false;
    this.grounded = false;
    this.hitByShot = false;
    this.groundType = 0;
    this.health = 100;
    this.sprite = sprite;
    this.facingLeft = facingLeft;
  }

	// Change the type of sprite that this Walker represents.
  public final void setSpriteType(int spriteType) {
		// Only do this step, if the type is really different.
    if (this.sprite.index != this.world.sprites[spriteType].index) {
      // Reset the animation step.
      this.animFrame = 0;
      // Keep the feet at the same height for the new sprite.
      this.yFixed += ((this.sprite.frameHeight << 8) - (this.world.sprites[spriteType].frameHeight << 8)) >> 1;
      this.y = this.yFixed >> 8;
      this.sprite = this.world.sprites[spriteType];
    }
  }

  public final void draw(int baseX, int baseY) {
    this.x = this.xFixed >> 8;
    this.y = this.yFixed >> 8;
    int x = this.x - baseX;
    int y = this.y - baseY;

		// Only draw the walker visible on screen...
    if (this.health > 0 &&
        x - this.sprite.frameWidth < this.world.gameScreen.width &&
        x + this.sprite.frameWidth >= 0 &&
        y - this.sprite.frameHeight < this.world.gameScreen.height &&
        y + this.sprite.frameHeight >= 0) {
      // Draw the animated sprite.
      this.sprite.draw(x - (this.sprite.frameWidth >> 1), y - (this.sprite.frameHeight >> 1),
                       this.animFrame, this.facingLeft ? 1 : 0);
    }
  }

  public final void drawLabel(int baseX, int baseY, int firstColor, int secondColor) {
    this.x = this.xFixed >> 8;
    this.y = this.yFixed >> 8;
    int x = this.x - baseX;
    int y = this.y - (this.sprite.frameHeight >> 1) - 5 -
            (this.world.gameScreen.fontHeight(this.world.labelFont) >> 1) - baseY;

    // Only draw the walker visible on screen...
    if (this.health > 0 &&
        x - this.sprite.frameWidth < this.world.gameScreen.width &&
        x + this.sprite.frameWidth >= 0 &&
        y - this.sprite.frameHeight < this.world.gameScreen.height &&
        y + this.sprite.frameHeight >= 0) {
      if (this.health > 0) {
        // Print the health of the walker as number.
        this.world.gameScreen.drawString("" + this.health,
                                                    x, y, this.world.labelFont,
                                                    firstColor, secondColor, false);
      }
    }
  }

  public final void update(int velX, int velY) {
    int tileX, tileY;

    if (this.facingLeft) {
      tileX = (this.x - (this.sprite.frameWidth >> 2)) / this.world.gameScreen.tileWidth;
      tileY = this.y / this.world.gameScreen.tileHeight;
    } else {
      tileX = (this.x + (this.sprite.frameWidth >> 2)) / this.world.gameScreen.tileWidth;
      tileY = this.y / this.world.gameScreen.tileHeight;
    }
    byte tile = this.world.gameScreen.getMapCell(tileX, tileY);

    // Move the unit's position according to the passed-in speed, but only,
    // if it is not blocked.
    if (!this.world.isBlocked(tile)) {
      this.xFixed += velX;
      this.yFixed += velY;
      this.x = this.xFixed >> 8;
      this.y = this.yFixed >> 8;
      // Check the resulting position and possibly change the state.
      this.move(true);
    }

    // Update the animation frame.
    this.animFrame++;
    if (this.animFrame > 5) {
      this.animFrame = 0;
    }

    // See if we just fell of the map...
    if (this.x <= 0 || this.x >= this.world.gameScreen.mapWidth ||
        this.y >= this.world.gameScreen.mapHeight) {
      this.health = 0;
      this.reset();
      this.world.emitEvent('\u0012');
    }

    this.world.refreshView();
  }

  public final void move(boolean turnAroundIfBlocked) {
    // Leaving the coordinates of the level kills the walker.
    if (this.x <= 0 || this.x >= this.world.gameScreen.mapWidth ||
       this.y + (this.sprite.frameHeight >> 1) >= this.world.gameScreen.mapHeight) {
      this.health = 0;
      this.reset();
      if (!this.world.stopped) {
        this.world.emitEvent('\u0001');
      }
      return;
    }
    // Check for ground collision here!
    if (this.world.groundHit(this.x, this.y, (this.sprite.frameHeight >> 1)) != 0) {
      int tileX, tileY;
      // Tile at the walker's position.
      tileX = this.x / this.world.gameScreen.tileWidth;
      tileY = this.y / this.world.gameScreen.tileHeight;
      if (tileX < 0 || tileX >= this.world.gameScreen.mapCols ||
          tileY < 0 || tileY >= this.world.gameScreen.mapRows) {
        this.health = 0;
        this.reset();
        if (!this.world.stopped) {
          this.world.emitEvent('\u0001');
        }
        return;
      }
      byte tile = this.world.gameScreen.getMapCell(tileX, tileY);
      if (this.world.isWall(tile)) {
        // Check the tile below as well.
        tileY++;
        tile = this.world.gameScreen.getMapCell(tileX, tileY);
      }
      // Do we hit a wall or the solid tile?
      if (this.world.isWall(tile) || tile == this.world.solidTile) {
        // The solid tile stops the horizontal movement.
        if (tile == this.world.solidTile) {
          this.velX = 0;
        } else if (this.velX == 0) {
          // Without a velocity, start moving in the facing direction.
          if (this.facingLeft) {
            this.velX = -128;
          } else {
            this.velX = 128;
          }
        }

        this.active = true;
        this.grounded = false;
        this.snapToGround();
        if (!this.grounded) {
          this.setSpriteType(1);
        }
        return;
      }

      // Trace the segment from the current position one tile downwards.
      this.world.traceSegment(this.xFixed, this.yFixed,
                             this.xFixed, (this.yFixed + (this.world.gameScreen.tileHeight << 8)),
                             tileX * this.world.gameScreen.tileWidth,
                             tileY * this.world.gameScreen.tileHeight);
      // If the ground is far enough below us, we start falling...
      if ((this.world.targetY -
           (this.yFixed + ((this.sprite.frameHeight >> 1) << 8))) >= 762) {
        this.setSpriteType(1);
        this.active = true;
        this.grounded = false;
        this.snapToGround();
        return;
      }
      this.grounded = false;
      this.snapToGround();
      if (turnAroundIfBlocked) {
        // Place the walker on the traced ground point.
        this.xFixed = this.world.targetX;
        if (this.facingLeft) {
          this.xFixed -= Walker.STEP_SIZE;
        }
        this.yFixed = this.world.targetY - ((this.sprite.frameHeight >> 1) << 8);
        this.x = this.xFixed >> 8;
        this.y = this.yFixed >> 8;
        if (!this.grounded) {
          this.reset();
        }
      }
    }
  }

  // Throw the walker, either forwards or backwards.
  public final void knockBack(boolean forwards) {
    if (forwards) {
      if (this.facingLeft) {
        this.velX = -Walker.SPEED_FAST;
      } else {
        this.velX = Walker.SPEED_FAST;
      }
    } else if (this.facingLeft) {
      this.velX = Walker.SPEED_FAST;
    } else {
      this.velX = -Walker.SPEED_FAST;
    }
    this.velY = -Walker.GRAVITY;
    // Make a first step, to get out of the ground immediately.
    this.xFixed += this.velX;
    this.yFixed += this.velY;
    this.x = this.xFixed >> 8;
    this.y = this.yFixed >> 8;

    // Apply gravity to velY.
    this.velY += 256;

    this.setSpriteType(1);
    this.active = true;
  }

  public final void walk() {
    int tileX = 0, tileY = 0;

    // Look at the tile in front of the walker.
    if (this.velX < 0) {
      tileX = (this.x - (this.sprite.frameWidth >> 1)) / this.world.gameScreen.tileWidth;
      tileY = this.y / this.world.gameScreen.tileHeight;
    } else {
      tileX = (this.x + (this.sprite.frameWidth >> 1)) / this.world.gameScreen.tileWidth;
      tileY = this.y / this.world.gameScreen.tileHeight;
    }
    if (tileX >= 0 && tileX < this.world.gameScreen.mapCols &&
        tileY >= 0 && tileY < this.world.gameScreen.mapRows) {
      byte tile = this.world.gameScreen.getMapCell(tileX, tileY);
      if (this.world.isBlocked(tile)) {
        this.velX *= -1;
      }

      // It moves, so it walks!
      this.xFixed += this.velX;
      this.yFixed += this.velY;
      this.x = this.xFixed >> 8;
      this.y = this.yFixed >> 8;

      // Apply gravity to velY.
      this.velY += 256;

      if (this.animFrame < 4) {
        this.animFrame++;
      }

      this.move(true);

      this.world.refreshView();
      return;
    }
    this.reset();
  }

  private void reset() {
    this.velX = 0;
    this.velY = 0;
    this.x = this.xFixed >> 8;
    this.y = this.yFixed >> 8;
    this.active = false;
    this.grounded = false;
    this.setSpriteType(0);

    // Check whether the walker is stuck in the solid tile...
    if (this.x > 0 &&
        this.x < this.world.gameScreen.mapWidth &&
        this.y + (this.sprite.frameHeight >> 1) < this.world.gameScreen.mapHeight) {
      byte tileToRight = this.world.gameScreen.getMapCell((this.x + (this.sprite.frameWidth >> 1)) /
                                                                     this.world.gameScreen.tileWidth,
                                                                     this.y / this.world.gameScreen.tileHeight);
      byte tileToLeft = this.world.gameScreen.getMapCell((this.x - (this.sprite.frameWidth >> 1)) /
                                                                    this.world.gameScreen.tileWidth,
                                                                    this.y / this.world.gameScreen.tileHeight);
      if (tileToRight == this.world.solidTile ||
          tileToLeft  == this.world.solidTile) {
        // ... in this case he's toast...
        this.health = 0;
        if (!this.world.stopped) {
          this.world.emitEvent('\u0001');
        }
      }
    }
  }

	// Try to snap onto a unit below the walker's feet.
  public final void snapToGround() {
    Unit u = null;

    for (int l = 0; l < this.world.rightUnits.length; l++) {
      if (this.world.leftTurn) {
        u = this.world.leftUnits[l].pickTowerAt(this.x, this.y + (this.sprite.frameHeight >> 1));
      } else {
        u = this.world.rightUnits[l].pickTowerAt(this.x, this.y + (this.sprite.frameHeight >> 1));
      }
      if (u != null) {
        break;
      }
    }

    if (u != null) {
      this.reset();
      this.setSpriteType(0);
      this.grounded = true;
      this.groundType = (char) u.type;
      this.y = u.posY - (this.sprite.frameHeight >> 1) +
                         BattleScreen.yOffsets[BattleScreen.variant][this.groundType];
      this.yFixed = this.y << 8;
    }
  }

	// Place the walker on a unit at its horizontal position, if there is one.
  public final void respawn() {
    Unit u = null;

    for (int l = 0; l < this.world.rightUnits.length; l++) {
      if (this.world.leftTurn) {
        u = this.world.leftUnits[l].pickAt(this.x, false);
      } else {
        u = this.world.rightUnits[l].pickAt(this.x, false);
      }
      if (u != null) {
        break;
      }
    }

    if (u != null) {
      this.reset();
      this.setSpriteType(0);
      this.grounded = true;
      this.x = u.posX + (u.sprite.frameWidth >> 1);
      this.groundType = (char) u.type;
      this.y = u.posY - (this.sprite.frameHeight >> 1) +
                         BattleScreen.yOffsets[BattleScreen.variant][this.groundType];
      this.xFixed = this.x << 8;
      this.yFixed = this.y << 8;
    } else {
      this.grounded = false;
    }
  }

  public final void takeHit(int hitX, int hitY, int range,
                            int maxStrength, boolean leftSide,
                            Walker walkerFired) {
    // See if the hit circle intersects with our bounding rect...
    if (this.health > 0) {
      long cx = 0, cy = 0, dx = 0, dy = 0;

      // First find the point of the bounding rect closest to the hit coord.
      if (hitX >> 8 > this.x + (this.sprite.frameWidth >> 1)) {
        cx = this.x + (this.sprite.frameWidth >> 1);
      } else if (hitX >> 8 < this.x - (this.sprite.frameWidth >> 1)) {
        cx = this.x - (this.sprite.frameWidth >> 1);
      } else {
        cx = hitX >> 8;
      }
      if (hitY >> 8 > this.y + (this.sprite.frameHeight >> 1)) {
        cy = this.y + (this.sprite.frameHeight >> 1);
      } else if (hitY >> 8 < this.y - (this.sprite.frameHeight >> 1)) {
        cy = this.y - (this.sprite.frameHeight >> 1);
      } else {
        cy = hitY >> 8;
      }

      dx = (cx << 8) - hitX;
      dy = (cy << 8) - hitY;

      long dist = ((dx * dx) >> 8) + ((dy * dy) >> 8);
      int radius = range * range << 8;
      if (dist <= radius) {
        long strength =  ((radius - dist) << 8) / radius;
        // Clamp the strength near the center of the circle.
        if (strength >= 243) {
          strength = 256;
        } else if (strength < 38) { // Allow a minimum of 38*256/256^2 = ~15%.
          strength = 38;
        }
        // Decrement our health relative to the passed in maximum damage.
        this.health -= (strength * (maxStrength << 8)) >> 16;
        if (this.health < 0) {
          this.health = 0;
        }
        // We get knocked back away from the hit.
        if (hitX > this.xFixed) {
          this.velX = (int) (-Walker.SPEED_FAST * strength) >> 8;
        } else {
          this.velX = (int) (Walker.SPEED_FAST * strength) >> 8;
        }
        this.velY = (int) (-Walker.GRAVITY * strength) >> 8;
        this.active = true;
        this.grounded = false;
        this.setSpriteType(1);
        // Signal the world if the given walker was hit.
        if (this == walkerFired) {
          this.world.hitFlag = true;
        }
      }
    }

    if (this.health <= 0) {
      // Check whether a unit of type 5 is on the chosen side.
      this.hitByShot = false;
      for (int l = 0; l < this.world.leftUnits.length; l++) {
        if (leftSide) {
          if (this.world.leftUnits[l].type == 5) {
            this.hitByShot = true;
            break;
          }
        } else if (this.world.rightUnits[l].type == 5) {
          this.hitByShot = true;
          break;
        }
      }
    }
  }
}
