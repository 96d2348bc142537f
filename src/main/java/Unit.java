/**
 * Holds one unit on the battle map, which is empty while sprite is null. spawn fills it once with
 * a position, sprite and type; draw and drawHealthBar then render it relative to the camera, the
 * pick, range and collision methods answer hit tests, and applyDamage and checkFlooded lower
 * health. Types 0..3 get horizontal bounds from BattleScreen.xOffsets for the current variant.
 * Types 4..8 start at 150 health, carry a symbol overlay and are skipped by several tests.
 */
public final class Unit {

    public Sprite sprite;
    public int posX;
    public int posY;
    public int type;
    /**
     * Pixel span used by pickTowerAt; spawn sets it inside the sprite for types 0..3 and to 0 for
     * types 4..8.
     */
    public int leftBound;
    public int rightBound;
    public int health;
    public int maxHealth;

    public Unit() {
        sprite = null;
        // Position and type -1 with a null sprite mark an unspawned unit; spawn only proceeds
        // while sprite is null.
        posX = -1;
        posY = -1;
        type = -1;
        leftBound = 0;
        rightBound = 0;
        health = 100;
        maxHealth = 100;
    }

    public final void draw(final int camX, final int camY,
            final int screenW, final int screenH,
            final Sprite symbols) {

        // Draws the sprite offset by the camera.
        if (sprite != null) {

            int screenX = posX - camX;

            int screenY = posY - camY;

            // Skips units whose sprite rectangle lies wholly outside 0..screenW by 0..screenH.
            if (screenX >= screenW || screenX + sprite.frameWidth < 0
                    || screenY >= screenH || screenY + sprite.frameHeight < 0) {
                return;
            }

            sprite.draw(screenX, screenY, 0, 0);

            // The symbol offset (18, 0) applies to variant 0 and to any variant without a case.
            int symbolX = 18;
            int symbolY = 0;

            switch (BattleScreen.variant) {
                case 1:
                    symbolX = 22;
                    symbolY = -5;
                    break;

                case 2:
                    symbolX = 26;
                    symbolY = -10;
                    break;

                case 3:
                    symbolX = -6;
                    symbolY = 0;
                    break;

                default:
                    break;
            }

            // Types 4..8 draw symbols column type - 4 at a variant-dependent offset; other
            // types draw no overlay.
            switch (type) {
                case 4:
                    symbols.draw(screenX + symbolX, screenY + symbolY, 0, 0);
                    return;

                case 5:
                    symbols.draw(screenX + symbolX, screenY + symbolY, 1, 0);
                    return;

                case 6:
                    symbols.draw(screenX + symbolX, screenY + symbolY, 2, 0);
                    return;

                case 7:
                    symbols.draw(screenX + symbolX, screenY + symbolY, 3, 0);
                    return;

                case 8:
                    symbols.draw(screenX + symbolX, screenY + symbolY, 4, 0);
                    return;
            }

        }
    }

    public final void drawHealthBar(final WormsFortsCanvas canvas, final int camX, final int camY) {
        int screenX = posX - camX;
        // The bar sits 15 pixels above the unit's top edge and is culled like the sprite.
        int screenY = posY - camY - 15;

        if (sprite != null) {
            if (screenX >= canvas.width
                    || screenX + sprite.frameWidth < 0
                    || screenY >= canvas.height
                    || screenY + sprite.frameHeight < 0) {
                return;
            }
            canvas.applyClip();
            canvas.g.setColor(0);
            canvas.g.fillRect(screenX, screenY, sprite.frameWidth + 2, 7);
            canvas.g.setColor(16711680);
            canvas.g.drawRect(screenX, screenY, sprite.frameWidth + 2, 7);
            // ratio = (health << 8) / maxHealth runs 0..256, and green = 200 * ratio / 256. Full
            // health gives 200, so the colour is (55, 200, 0); half health gives 100, so (155,
            // 100, 0); zero gives (255, 0, 0).
            long green = 51200 * ((health << 8) / maxHealth) >> 16;
            canvas.g.setColor((int) (255L - green), (int) green, 0);
            // Fill width is (frameWidth + 1) * ratio / 256; a 31-pixel sprite at half health
            // (ratio 128) gives 8192 * 128 >> 16 = 16.
            canvas.g.fillRect(screenX + 1, screenY + 1, (sprite.frameWidth + 1 << 8) * ((health << 8) / maxHealth) >> 16, 6);
        }
    }

    public final void spawn(final int startX, final int startY,
            final Sprite sprite, final int type) {

        // A unit spawns once; later calls on an occupied unit change nothing.
        if (this.sprite != null) {
            return;
        }

        posX = startX;
        posY = startY;
        this.sprite = sprite;
        this.type = type;

        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Example: posX 100, frameWidth 40 and insets {5, 7} give leftBound 105 and
                // rightBound 133.
                leftBound = posX + BattleScreen.xOffsets[BattleScreen.variant][type][0];
                rightBound = posX + sprite.frameWidth - BattleScreen.xOffsets[BattleScreen.variant][type][1];
                break;

            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                leftBound = 0;
                rightBound = 0;
                health = 150;
                break;

            default:
                break;
        }
        // Other types keep the health already set, 100 from the constructor, so maxHealth becomes
        // 100 for them and 150 for types 4..8.
        maxHealth = health;
    }

    public final Unit pickAt(final int screenX, final boolean isPlayer) {
        // With isPlayer false, types 4..8 cannot be picked; the hit test is horizontal only and
        // includes both sprite edges.
        if (isPlayer || (type != 4 && type != 5 && type != 6 && type != 7 && type != 8)) {
            if (sprite != null && screenX >= posX && screenX <= posX + sprite.frameWidth) {
                return this;
            }
        }
        return null;
    }

    public final boolean isInRange(int column, final int tileSize, final int span) {
        boolean inRange = false;

        // Works in tiles. A column right of the unit's left tile is measured from the unit's right
        // edge tile; otherwise the unit edge moves one tile left and the column moves to the far
        // end of a span-wide object. The gap must be 0..4 tiles. Example with 8-pixel tiles, posX
        // 80 and width 24: column 15 gives gridX 13 and gap 2; column 5 with span 2 gives gridX 9,
        // column 6 and gap 3.
        int gridX = posX / tileSize;

        if (sprite != null) {

            if (column > gridX) {
                gridX += sprite.frameWidth / tileSize;
            } else {
                gridX--;
                column += span - 1;
            }

            if (column > gridX) {
                if (column - gridX >= 0 && column - gridX <= 4) {
                    inRange = true;
                }
            } else if (gridX - column >= 0 && gridX - column <= 4) {
                inRange = true;
            }
        }
        return inRange;
    }

    public final Unit pickTowerAt(final int screenX, final int screenY) {
        if (sprite != null && type <= 3) {
            // Hits only within 4 pixels above or below posY plus the variant's yOffsets entry for
            // the type, and between leftBound and rightBound inclusive.
            if (screenY >= posY + BattleScreen.yOffsets[BattleScreen.variant][type] - 4
                    && screenY <= posY + BattleScreen.yOffsets[BattleScreen.variant][type] + 4
                    && type != 4 && type != 5 && type != 6 && type != 7 && type != 8
                    && screenX >= leftBound
                    && screenX <= rightBound) {
                return this;
            }
        }
        return null;
    }

    public final void applyDamage(final int hitX, final int hitY, final int radius,
            final int damage, final BattleScreen battle) {

        // Dead and unspawned units ignore hits.
        if (health <= 0 || sprite == null) {
            return;
        }

        long nearestX = 0L, nearestY = 0L;

        // Finds the point of the unit nearest to the hit.
        if (hitX >> 8 > posX + sprite.frameWidth) {
            nearestX = posX + sprite.frameWidth;
        } else if (hitX >> 8 < posX) {
            nearestX = posX;
        } else {
            nearestX = hitX >> 8;
        }

        if (hitY >> 8 > posY + sprite.frameHeight) {
            nearestY = posY + sprite.frameHeight;
        } else if (hitY >> 8 < posY) {
            nearestY = posY;
        } else {
            nearestY = hitY >> 8;
        }

        // Finds the square of the distance from the hit.
        long dx = (nearestX << 8) - hitX;
        long dy = (nearestY << 8) - hitY;

        // Squares are shifted down by 8 so distance keeps 8 fractional bits, matching
        // radiusSquared, which takes a radius in whole pixels.
        long distance = (dx * dx >> 8) + (dy * dy >> 8);

        // Deals damage if the unit lies within the radius.
        long radiusSquared = radius * radius << 8;
        if (distance <= radiusSquared) {
            // Falloff is 256 * (1 - distance / radiusSquared); values from 230 count as a full hit
            // and values under 38 are raised to 38. Damage taken is damage * falloff / 256, so
            // damage 40 at half the squared radius gives falloff 128 and 20 health lost.
            long falloff = ((radiusSquared - distance) << 8) / radiusSquared;
            if (falloff >= 230L) {
                falloff = 256L;
            } else if (falloff < 38L) {
                falloff = 38L;
            }
            health = (int) (health - ((damage << 8) * falloff >> 16));

            // The cut-off uses integer division: maxHealth 100 and 150 both give 20, and any
            // health at or below it becomes 0.
            if (health <= maxHealth / 100 * 20) {
                health = 0;
                battle.gameScreen.queueTrackGuarded(92);
            }
        }
    }

    public final void checkFlooded(final BattleScreen battle) {
        if (sprite != null) {

            // Only whole tiles covered by the sprite are scanned, and any water cell floods the
            // unit.
            int spriteGridX = sprite.frameWidth / battle.gameScreen.tileWidth;
            int spriteGridY = sprite.frameHeight / battle.gameScreen.tileHeight;
            int gridX = posX / battle.gameScreen.tileWidth;
            int gridY = posY / battle.gameScreen.tileHeight;
            boolean flooded = false;

            for (int y = 0; y < spriteGridY; ++y) {
                for (int x = 0; x < spriteGridX; ++x) {
                    if (battle.gameScreen.getMapCell(gridX + x, gridY + y) == battle.waterTile) {
                        flooded = true;
                        break;
                    }
                }
            }

            // Also triggers when the cells under both bottom corners are water tiles.
            if (!flooded && battle.gameScreen.getMapCell(gridX, gridY + spriteGridY) == battle.waterTile
                    && battle.gameScreen.getMapCell(gridX + spriteGridX - 1, gridY + spriteGridY) == battle.waterTile) {
                flooded = true;
            }

            // Health is not checked first, so flooding zeroes health and calls
            // queueTrackGuarded(92) on every call while the condition holds.
            if (flooded) {
                health = 0;
                battle.gameScreen.queueTrackGuarded(92);
            }

        }
    }

    public final boolean collidesWith(final int x1, final int x2,
            boolean unconditional, boolean precise,
            final int y1, final int y2) {

        // Unless unconditional is set, types 4..8 never collide.
        if (!unconditional
                && (type == 4 || type == 5 || type == 6 || type == 7 || type == 8)) {
            return false;
        }

        if (sprite != null) {

            // A span wider than the sprite matches when either sprite edge falls inside [x1, x2);
            // a narrower span matches when either of its ends falls inside the sprite.
            if (x2 - x1 > sprite.frameWidth) {
                if (posX >= x1 && posX < x2 || posX + sprite.frameWidth > x1 && posX + sprite.frameWidth <= x2) {
                    // Without precise, horizontal overlap is enough; with it, the taller of the
                    // two vertical ranges must wholly contain the other.
                    if (!precise) {
                        return true;
                    }

                    if (y2 - y1 > sprite.frameHeight) {
                        if (posY >= y1 && posY < y2 && posY + sprite.frameHeight > y1 && posY + sprite.frameHeight <= y2) {
                            return true;
                        }
                    } else if (y1 >= posY && y1 < posY + sprite.frameHeight && y2 > posY && y2 <= posY + sprite.frameHeight) {
                        return true;
                    }
                }
            } else if (x1 >= posX && x1 < posX + sprite.frameWidth || x2 > posX && x2 <= posX + sprite.frameWidth) {
                if (!precise) {
                    return true;
                }

                if (y2 - y1 > sprite.frameHeight) {
                    if (posY >= y1 && posY < y2 && posY + sprite.frameHeight > y1 && posY + sprite.frameHeight <= y2) {
                        return true;
                    }
                } else if (y1 >= posY && y1 < posY + sprite.frameHeight && y2 > posY && y2 <= posY + sprite.frameHeight) {
                    return true;
                }
            }
        }
        return false;
    }
}
