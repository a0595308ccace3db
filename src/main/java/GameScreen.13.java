import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] pngInts;
    private static int pngPos;
    private static int pngLen;
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static int pngChunkLen;
    private static byte[] pngBytes;
    private static GameScreen instance;
    private static int[] stateSlots = new int[5];
    private static int[] stateTable = new int[21];
    private static short[] layerData;
    private static int currentActor;
    private static Mover probe;
    private static Sprite[] actors;
    private static Mover[] actorContacts;
    private static int[] tileShapeIndex;
    private static int[] shapeData;
    private static int inputLock;
    private static short[] tileMap;
    private static int mapWidth;
    private static int mapHeight;

    // 沿线段逐格扫描，检测与地形的碰撞（坐标为1024定点）
    private static boolean traceMove(Mover contact, int fromX, int fromY, int toX, int toY, boolean checkSolid,
            boolean altMode, boolean skipSpecial, boolean facingRight) {
        int curX = fromX;
        int curY = fromY;
        int rowX = fromX;
        int rowY = fromY;
        int colX = fromX;
        int colY = fromY;
        int dx = toX - fromX;
        int dy = toY - fromY;
        int stepX = dx >= 0 ? 1024 : -1024;
        int stepY = dy >= 0 ? 1024 : -1024;
        // lastCol lets the surface-following branch run once per new column instead of once per
        // crossing, except on tiles 13 and 14, which are re-checked at every crossing.
        int lastCol = cellOf(fromX, 10, dx > 0);
        // A purely vertical or purely horizontal move has no crossing of the other kind; those
        // positions stay at the start point and are never chosen, because line 54 and line 59 test
        // dx == 0 and dy == 0 first.
        if (dy != 0) {
            rowY = alignToGrid(fromY, 10, dy > 0);
            rowX = dx * (rowY - fromY) / dy + fromX;
        }
        if (dx != 0) {
            colX = alignToGrid(fromX, 10, dx > 0);
            colY = dy * (colX - fromX) / dx + fromY;
        }
        while (curX != toX || curY != toY) {
            int crossRow = 0;
            int crossCol = 0;
            int prevX = curX;
            int prevY = curY;
            // Take whichever crossing lies nearer the start. When both are equally near (the
            // segment passes exactly through a cell corner) both flags are set, line 59 overwrites
            // the position with the column crossing, and both trackers advance together.
            if (dx == 0 || dy != 0 && abs(fromX - rowX) <= abs(fromX - colX) && abs(fromY - rowY) <= abs(fromY - colY)) {
                curX = rowX;
                curY = rowY;
                crossRow = 1;
            }
            if (dy == 0 || dx != 0 && abs(fromX - rowX) >= abs(fromX - colX) && abs(fromY - rowY) >= abs(fromY - colY)) {
                curX = colX;
                curY = colY;
                crossCol = 1;
            }
            rowY = crossRow != 0 ? rowY + stepY : rowY;
            rowX = crossRow != 0 ? dx * (rowY - fromY) / dy + fromX : rowX;
            colX = crossCol != 0 ? colX + stepX : colX;
            colY = crossCol != 0 ? dy * (colX - fromX) / dx + fromY : colY;
            // The next crossing can lie beyond the end point; clamping to the target makes the
            // loop condition reach equality and end.
            if (abs(curX - fromX) > abs(dx) || abs(curY - fromY) > abs(dy)) {
                curX = toX;
                curY = toY;
            }
            // At a corner crossing the column change is first tested against the previous row, and
            // the inner loop at line 192 then retries at the current row. Testing the diagonal
            // cell directly could skip a wall in the cell beside it.
            int testY = crossRow != 0 && crossCol != 0 ? prevY : curY;
            int hitTile = 0;
            int hitSurface = 0;
            int col = cellOf(curX, 10, dx > 0);
            int row = cellOf(curY, 10, dy > 0);
            int colLeft = col << 10;
            // Surface following only runs while a surface is already held (surface != 0). In alt
            // mode it is further limited to new columns or the tiles 13 and 14.
            if (checkSolid && (altMode && (col != lastCol || contact.tileId == 13 || contact.tileId == 14) || !altMode)
                    && contact.surface != 0) {
                boolean facing = facingRight;
                boolean alt = altMode;
                int moveX = dx;
                int cellRow = row;
                int cellCol = col;
                int offsetX = curX - colLeft;
                Mover target = contact;
                int result;
                // Alt mode follows the held surface into the next column; the other mode only
                // checks whether a wall or ceiling hold has been lost.
                if (alt) {
                    // 沿当前表面继续行走
                    int shapeBase = target.surface != 0 && target.surface != 17 && target.surface != 11
                            && target.surface != 12 && target.surface != 13 && target.surface != 14
                            && target.surface != 15 && target.surface != 16 ? 22 * target.surface : 0;
                    int tileHere = tileAt(cellCol, cellRow);
                    int tileBelow = tileAt(cellCol, cellRow + 1);
                    int upperTile = tileHere < 0 ? 0 : tileHere;
                    int lowerTile = tileBelow < 0 ? 0 : tileBelow;
                    int upperFlags = shapeData[shapeBase + tileShapeIndex[upperTile]];
                    int lowerFlags = shapeData[shapeBase + tileShapeIndex[lowerTile]];
                    // The flag bit depends on the move direction: 1 or 4 lets the surface continue
                    // into the cell at this row, 2 or 8 lets it continue into the cell below, for
                    // rightward and leftward moves respectively.
                    int upperSurface = (upperFlags & (moveX > 0 ? 1 : 4)) != 0
                            ? shapeData[shapeBase + tileShapeIndex[upperTile] + 1] : 0;
                    int lowerSurface = (lowerFlags & (moveX > 0 ? 2 : 8)) != 0
                            ? shapeData[shapeBase + tileShapeIndex[lowerTile] + 1] : 0;
                    int nextSurface;
                    int nextTile;
                    // The upper cell wins if it turns into a wall facing the move (8 right, 9
                    // left) or if nothing continues below; otherwise the walker steps down one
                    // row.
                    if (moveX > 0 && upperSurface == 8 || moveX < 0 && upperSurface == 9 || lowerSurface == 0) {
                        nextSurface = upperSurface;
                        nextTile = upperTile;
                    } else {
                        nextSurface = lowerSurface;
                        nextTile = lowerTile;
                        cellRow++;
                    }
                    // On tiles 13, 14 and 26, standing within 256 units of the outer edge drops
                    // the contact to a flat floor at the bottom of that cell, with surface 1.
                    if ((nextTile == 14 || nextTile == 26) && offsetX > 768
                            || (nextTile == 13 || nextTile == 26) && offsetX < 256) {
                        target.hitX = (cellCol << 10) + offsetX;
                        target.hitY = (cellRow << 10) + 1024;
                        target.normalDirX = 0;
                        target.normalDirY = -1;
                        target.normalX = 0;
                        target.normalY = -1024;
                        target.surface = 1;
                        target.tileId = nextTile;
                        target.tileCol = cellCol;
                        target.tileRow = cellRow;
                        result = 1;
                    } else if (target.surface != nextSurface || upperFlags != 0 && lowerFlags != 0) {
                        int tileX = cellCol << 10;
                        int tileY = cellRow << 10;
                        // The slope is sampled 4 units ahead in the move direction, so the contact
                        // lands on the part of the slope being entered.
                        int nudge = moveX > 0 ? 4 : -4;
                        switch (nextSurface) {
                            case 0:
                                target.surface = 0;
                                break;
                            case 1:
                                {
                                    hitHorizontal(target, tileX, tileY, offsetX, 0, 1024, 0, true);
                                    break;
                                }
                            case 6:
                                {
                                    hitSlope(target, tileX, tileY, offsetX + nudge, 0, offsetX + nudge, 1024, 1024, false);
                                    break;
                                }
                            case 7:
                                {
                                    hitSlope(target, tileX, tileY, offsetX + nudge, 0, offsetX + nudge, 1024, 1024, true);
                                    break;
                                }
                            case 10:
                                {
                                    hitHorizontal(target, tileX, tileY, offsetX, 0, 1024, 512, true);
                                    break;
                                }
                            default:
                                break;
                        }
                        // Reaching a wall (8 or 9) ends following with no hit reported, so the
                        // loop goes on to test the terrain for that wall.
                        if (nextSurface != 8 && nextSurface != 9) {
                            target.tileId = nextTile;
                            target.tileCol = cellCol;
                            target.tileRow = cellRow;
                            result = 1;
                        } else {
                            result = 0;
                        }
                    } else {
                        result = 0;
                    }
                } else {
                    // 检查是否离开墙面或梯子
                    int sideTile = 0;
                    int sideTileBelow = 0;
                    // A wall hold looks at the cell beside the actor in its facing direction, and
                    // the cell below that. A ceiling hold (17) looks at the current cell.
                    if (target.surface != 8 && target.surface != 9) {
                        if (target.surface == 17) {
                            sideTile = tileAt(cellCol, cellRow);
                        }
                    } else {
                        sideTile = tileAt(cellCol + (facing ? 1 : -1), cellRow);
                        sideTileBelow = tileAt(cellCol + (facing ? 1 : -1), cellRow + 1);
                    }
                    // The hold is kept while: a left wall (8) still has tile 17, or tile 5 above
                    // 17; a right wall (9) still has 18, or 6 above 18; a ceiling (17) still has
                    // tile 19. Otherwise the surface is cleared and the change is reported as a
                    // hit.
                    if (((sideTile != 5 || sideTileBelow != 17) && sideTile != 17 || target.surface != 8)
                            && ((sideTile != 6 || sideTileBelow != 18) && sideTile != 18 || target.surface != 9)
                            && (sideTile != 19 || target.surface != 17)) {
                        target.surface = 0;
                        result = 1;
                    } else {
                        result = 0;
                    }
                }
                hitSurface = result;
            }
            // Terrain is tested when the surface step reported nothing, or when it just dropped
            // the surface.
            if (hitSurface == 0 || contact.surface == 0) {
                while (true) {
                    col = cellOf(curX, 10, dx > 0);
                    int testRow = cellOf(testY, 10, dy > 0);
                    int cellX = col << 10;
                    int cellY = testRow << 10;
                    int tile = tileAt(col, testRow);
                    if (testTile(contact, cellX, cellY, prevX - cellX, prevY - cellY, curX - cellX, testY - cellY, tile,
                            checkSolid, altMode, skipSpecial)) {
                        contact.tileId = tile;
                        contact.tileCol = col;
                        contact.tileRow = testRow;
                        hitTile = 1;
                    }
                    // Leave the inner loop after a hit, or once the current row has been tested.
                    // At a corner this runs at most twice.
                    if (hitTile == 1 || testY == curY) {
                        break;
                    }
                    testY = curY;
                }
            }
            if (hitTile != 0 || hitSurface != 0) {
                return true;
            }
            lastCol = col;
        }
        return false;
    }

    // 按图块类型检测格内线段的碰撞（坐标相对于图块左上角）
    private static boolean testTile(Mover contact, int tileX, int tileY, int startX, int startY, int endX, int endY,
            int tile, boolean checkSolid, boolean altMode, boolean skipSpecial) {
        switch (tile) {
            case 1:
                if (!hitHorizontal(contact, tileX, tileY, startX, startY, endY, 0, true)
                        && !hitHorizontal(contact, tileX, tileY, startX, startY, endY, 1024, false)
                        && !hitVertical(contact, tileX, tileY, startX, startY, endX, 0, true)
                        && !hitVertical(contact, tileX, tileY, startX, startY, endX, 1024, false)) {
                    break;
                }
                return true;
            case 2:
                if (!checkSolid && !skipSpecial || !hitVertical(contact, tileX, tileY, startX, startY, endX, 0, true)) {
                    break;
                }
                return true;
            case 3:
                if (!checkSolid && !altMode || !hitHorizontal(contact, tileX, tileY, startX, startY, endY, 0, true)) {
                    break;
                }
                return true;
            case 4:
                if (!checkSolid && !skipSpecial || !hitVertical(contact, tileX, tileY, startX, startY, endX, 1024, false)) {
                    break;
                }
                return true;
            case 5:
                if (checkSolid && hitHorizontal(contact, tileX, tileY, startX, startY, endY, 0, true)
                        || !altMode && !skipSpecial
                                && hitLedgeCorner(contact, tileX, tileY, startX, startY, endX, endY, 512, 511, false)
                        || checkSolid && hitVertical(contact, tileX, tileY, startX, startY, endX, 0, true)) {
                    return true;
                }
                break;
            case 6:
                if (checkSolid && hitHorizontal(contact, tileX, tileY, startX, startY, endY, 0, true)
                        || !altMode && !skipSpecial
                                && hitLedgeCorner(contact, tileX, tileY, startX, startY, endX, endY, 512, 511, true)
                        || checkSolid && hitVertical(contact, tileX, tileY, startX, startY, endX, 1024, false)) {
                    return true;
                }
                break;
            case 7:
                if (checkSolid && hitSlope(contact, tileX, tileY, startX, startY, endX, endY, 1024, false)) {
                    return true;
                }
                break;
            case 8:
                if (checkSolid && hitSlope(contact, tileX, tileY, startX, startY, endX, endY, 1024, true)) {
                    return true;
                }
                break;
            case 13:
                if (!altMode && !skipSpecial
                        && (hitLedgeCorner(contact, tileX, tileY, startX, startY, endX, endY, 256, 511, false)
                                || hitInnerLedge(contact, tileX, tileY, startX, startY, endX, endY, 256, 511, 768, true))) {
                    return true;
                }
                if (!hitVertical(contact, tileX, tileY, startX, startY, endX, 0, true)
                        && !hitVertical(contact, tileX, tileY, startX, startY, endX, 256, false)
                        && !hitPlatformSegment(contact, tileX, tileY, startX, startY, endY, 256, 0, true)
                        && !hitPlatformSegment(contact, tileX, tileY, startX, startY, endY, 256, 0, false)) {
                    break;
                }
                return true;
            case 14:
                if (!altMode && !skipSpecial
                        && (hitLedgeCorner(contact, tileX, tileY, startX, startY, endX, endY, 256, 511, true)
                                || hitInnerLedge(contact, tileX, tileY, startX, startY, endX, endY, 256, 511, 768, false))) {
                    return true;
                }
                if (!hitVertical(contact, tileX, tileY, startX, startY, endX, 1024, false)
                        && !hitVertical(contact, tileX, tileY, startX, startY, endX, 768, true)
                        && !hitPlatformSegment(contact, tileX, tileY, startX, startY, endY, 256, 768, true)
                        && !hitPlatformSegment(contact, tileX, tileY, startX, startY, endY, 256, 768, false)) {
                    break;
                }
                return true;
            case 17:
                if (checkSolid && hitVertical(contact, tileX, tileY, startX, startY, endX, 0, true)) {
                    return true;
                }
                break;
            case 18:
                if (checkSolid && hitVertical(contact, tileX, tileY, startX, startY, endX, 1024, false)) {
                    return true;
                }
                break;
            case 19:
                if (!altMode && !skipSpecial && hitHorizontal(contact, tileX, tileY, startX, startY, endY, 0, false)
                        || !altMode && !skipSpecial && hitHorizontal(contact, tileX, tileY, startX, startY, endY, 0, true)
                        || checkSolid && hitHorizontal(contact, tileX, tileY, startX, startY, endY, 0, true)) {
                    return true;
                }
                break;
            case 20:
                if (checkSolid && altMode && hitHorizontal(contact, tileX, tileY, startX, startY, endY, 0, true)) {
                    return true;
                }
                break;
            case 21:
                if (!hitHorizontal(contact, tileX, tileY, startX, startY, endY, 256, false)
                        && !hitHorizontal(contact, tileX, tileY, startX, startY, endY, 0, true)
                        && !hitLowWall(contact, tileX, tileY, startX, startY, endX, 256, true)
                        && !hitLowWall(contact, tileX, tileY, startX, startY, endX, 256, false)) {
                    break;
                }
                return true;
            case 22:
                if (!altMode && !skipSpecial) {
                    // 穿过图块中线
                    int y1 = endY;
                    int x1 = endX;
                    int y0 = startY;
                    int x0 = startX;
                    int originY = tileY;
                    int originX = tileX;
                    Mover target = contact;
                    int result;
                    if (x0 <= 512 && x1 >= 512) {
                        target.hitX = originX + 512;
                        target.hitY = originY + (y0 + y1) / 2;
                        target.normalDirX = 1;
                        target.normalDirY = 0;
                        target.normalX = -1024;
                        target.normalY = 0;
                        target.surface = 15;
                        result = 1;
                    } else if (x0 >= 512 && x1 <= 512) {
                        target.hitX = originX + 512;
                        target.hitY = originY + (y0 + y1) / 2;
                        target.normalDirX = -1;
                        target.normalDirY = 0;
                        target.normalX = 1024;
                        target.normalY = 0;
                        target.surface = 16;
                        result = 1;
                    } else {
                        result = 0;
                    }
                    if (result != 0) {
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return false;
    }

    // 水平线碰撞（地面或天花板）
    private static boolean hitHorizontal(Mover contact, int tileX, int tileY, int startX, int startY, int endY,
            int lineY, boolean fromAbove) {
        int dir = fromAbove ? 1 : -1;
        // A segment that starts and ends exactly on the top edge is resting on it, not landing, so
        // it does not count.
        if (startY == endY && endY == lineY && lineY == 0 && fromAbove) {
            return false;
        }
        if (startY != endY && dir * startY <= dir * lineY && dir * endY >= dir * lineY) {
            contact.hitX = tileX + startX;
            contact.hitY = tileY + lineY;
            contact.normalDirX = 0;
            contact.normalDirY = -dir;
            contact.normalX = 0;
            contact.normalY = -dir << 10;
            // Surface codes: 1 is a floor on the top edge, 10 a floor at any other height, and 17
            // a ceiling hit from below.
            contact.surface = fromAbove ? lineY == 0 ? 1 : 10 : 17;
            return true;
        }
        return false;
    }

    // 竖直线碰撞（墙面）
    private static boolean hitVertical(Mover contact, int tileX, int tileY, int startX, int startY, int endX,
            int lineX, boolean fromLeft) {
        int dir = fromLeft ? 1 : -1;
        // Only a segment that actually moves in x and reaches or passes lineX counts. Surface 8 is
        // a wall met moving right, 9 one met moving left.
        if (startX != endX && dir * startX <= dir * lineX && dir * endX >= dir * lineX) {
            contact.hitX = tileX + lineX;
            contact.hitY = tileY + startY;
            contact.normalDirX = -dir;
            contact.normalDirY = 0;
            contact.normalX = -dir << 10;
            contact.normalY = 0;
            contact.surface = fromLeft ? 8 : 9;
            return true;
        }
        return false;
    }

    // 45度斜坡碰撞
    private static boolean hitSlope(Mover contact, int tileX, int tileY, int startX, int startY, int endX, int endY,
            int size, boolean rising) {
        int dir = rising ? -1 : 1;
        int baseX = rising ? 1024 : 0;
        // The diagonal runs from (baseX, 1024) to the opposite top corner. A segment counts if it
        // starts on or behind the diagonal and ends on or past it, or leaves through the bottom of
        // the cell.
        if (startY <= 1024 && dir * startX <= dir * baseX + (1024 - startY)
                && (endY >= 1024 || dir * endX >= dir * baseX + (1024 - endY))) {
            contact.hitX = tileX + (endX + startX) / 2;
            contact.hitY = tileY - (endX + startX) / 2 * dir - (baseX - 1024);
            contact.normalDirX = 0;
            contact.normalDirY = -2;
            // The normal has length about 1024 at 45 degrees. 102400/141 is 726, and 726 is also
            // used for y, since 1024/sqrt(2) is about 724.
            contact.normalX = dir * -102400 / 141;
            contact.normalY = -726;
            contact.surface = rising ? 7 : 6;
            return true;
        }
        return false;
    }

    // 图块边缘的攀爬点
    private static boolean hitLedgeCorner(Mover contact, int tileX, int tileY, int startX, int startY, int endX,
            int endY, int edgeWidth, int limit, boolean rightSide) {
        int dir = rightSide ? -1 : 1;
        // The first case is a horizontal move starting exactly on the cell's outer side, in the
        // upper half (y < 511). The second is a vertical move starting on the top edge within
        // edgeWidth of that side.
        if (startY < 511 && startX != endX && (!rightSide && startX == 0 || rightSide && startX == 1024)) {
            contact.hitX = tileX + (rightSide ? 1024 : 0);
            contact.hitY = tileY + startY;
            contact.normalDirX = -dir;
            contact.normalDirY = -1;
            contact.normalX = -dir << 10;
            contact.normalY = 0;
            contact.surface = rightSide ? 12 : 11;
            return true;
        }
        if (startY == 0 && startY != endY && (!rightSide && startX < edgeWidth || rightSide && startX > 1024 - edgeWidth)) {
            contact.hitX = tileX + (rightSide ? 1024 : 0);
            contact.hitY = tileY;
            contact.normalDirX = -dir;
            contact.normalDirY = -1;
            contact.normalX = 0;
            contact.normalY = -1024;
            contact.surface = rightSide ? 12 : 11;
            return true;
        }
        return false;
    }

    // 窄平台上下表面
    private static boolean hitPlatformSegment(Mover contact, int tileX, int tileY, int startX, int startY, int endY,
            int segWidth, int segStart, boolean fromAbove) {
        int dir = fromAbove ? 1 : -1;
        int lineY = fromAbove ? 0 : 1024;
        // Only the 256-unit strip starting at segStart takes part. Top hits give surface 13 and
        // bottom hits give surface 14.
        if (startY != endY && dir * startY <= dir * lineY && dir * endY >= dir * lineY && startX >= segStart
                && startX <= segStart + 256) {
            contact.hitX = tileX + startX;
            contact.hitY = tileY + lineY;
            contact.normalDirX = 0;
            contact.normalDirY = -dir;
            contact.normalX = 0;
            contact.normalY = -dir << 10;
            contact.surface = fromAbove ? 13 : 14;
            return true;
        }
        return false;
    }

    // 矮墙碰撞
    private static boolean hitLowWall(Mover contact, int tileX, int tileY, int startX, int startY, int endX,
            int height, boolean fromLeft) {
        int dir = fromLeft ? 1 : -1;
        int lineX = fromLeft ? 0 : 1024;
        // Only the top 256 units of the cell's outer side block the move.
        if (startY <= 256 && startX != endX && dir * startX <= dir * lineX && dir * endX >= dir * lineX) {
            contact.hitX = tileX + lineX;
            contact.hitY = tileY + startY;
            contact.normalDirX = -dir;
            contact.normalDirY = 0;
            contact.normalX = -dir << 10;
            contact.normalY = 0;
            contact.surface = fromLeft ? 8 : 9;
            return true;
        }
        return false;
    }

    // 图块内侧的攀爬点
    private static boolean hitInnerLedge(Mover contact, int tileX, int tileY, int startX, int startY, int endX,
            int endY, int edgeWidth, int limit, int innerX, boolean rightSide) {
        int dir = rightSide ? -1 : 1;
        // A segment starting on the top edge within the 256 units next to the inner edge at 768
        // (or at 256 when rightSide) grabs that edge.
        if (startY == 0 && (!rightSide && startX >= 768 && startX < 1024 || rightSide && startX > 0 && startX <= 256)) {
            contact.hitX = tileX + (rightSide ? 256 : 768);
            contact.hitY = tileY + 1;
            contact.normalDirX = -dir;
            contact.normalDirY = 0;
            contact.normalX = 0;
            contact.normalY = -1024;
            contact.surface = rightSide ? 12 : 11;
            return true;
        }
        int crossY;
        // The y of the crossing of the inner edge must be in the upper half (< 511).
        if ((!rightSide && startX <= 768 && endX >= 768 || rightSide && startX >= 256 && endX <= 256)
                && (crossY = startX == endX ? startY
                        : (endY - startY) / (endX - startX) * (rightSide ? 256 - startX : 768 - startX) + startY) < 511) {
            contact.hitX = tileX + (rightSide ? 256 : 768);
            contact.hitY = tileY + startY + (startY < 1024 ? 1 : 0);
            contact.normalDirX = -dir;
            contact.normalDirY = 0;
            contact.normalX = -dir << 10;
            contact.normalY = 0;
            contact.surface = rightSide ? 12 : 11;
            return true;
        }
        return false;
    }

    // 对齐到下一条网格线
    private static int alignToGrid(int value, int shift, boolean upward) {
        // A value already on a grid line stays there: 2048 gives 2048 either way. Rounding up
        // gives 2049 to 3072, rounding down gives 2049 to 2048. The shift is arithmetic, so
        // negative values round toward negative infinity.
        if (upward) {
            return (value - 1 >> 10) + 1 << 10;
        }
        return value >> 10 << 10;
    }

    // 坐标所在的格子
    private static int cellOf(int value, int shift, boolean upward) {
        // Moving in the positive direction, a point exactly on a grid line belongs to the cell it
        // is leaving. With 2048, upward gives cell 1 and downward gives cell 2.
        if (upward) {
            return value - 1 >> 10;
        }
        return value >> 10;
    }

    // 按标志位查询当前角色附近的图块
    private static int probeTile(int flags) {
        int ignoreAlt = (flags & 0x10) != 0 ? 1 : 0;
        int forceAlt = (flags & 0x20) != 0 ? 1 : 0;
        int fromContact = (flags & 0x40) != 0 ? 1 : 0;
        int px = actors[currentActor].x + (actors[currentActor].altMode && ignoreAlt == 0 || forceAlt != 0
                ? actors[currentActor].altOffsetX : 0);
        int py = actors[currentActor].y + (actors[currentActor].altMode && ignoreAlt == 0 || forceAlt != 0
                ? actors[currentActor].altOffsetY : 0);
        if ((flags & 0x200) != 0) {
            px += 5 * (actors[currentActor].facingRight ? 1 : -1);
        }
        if ((flags & 0x400) != 0) {
            px += 512 * (actors[currentActor].facingRight ? 1 : -1);
        }
        int dirX = (flags & 1) == 0 ? (flags & 2) == 0 ? 0 : -1 : 1;
        int dirY = (flags & 4) == 0 ? (flags & 8) == 0 ? 0 : -1 : 1;
        // Row offsets are mirrored when gravity is not positive, so "below" follows gravity.
        int offsetY = actors[currentActor].gravity > 0 ? dirY : -dirY;
        if ((flags & 0x80) != 0) {
            offsetY = -1;
        } else if ((flags & 0x100) != 0) {
            offsetY = 1;
        } else if ((flags & 0x800) != 0) {
            offsetY -= 2;
        }
        if (fromContact != 0) {
            int mapCol = probe.tileCol + dirX;
            int mapRow = probe.tileRow + offsetY;
            int col = mapCol;
            if (mapCol >= 0 && mapRow >= 0 && col < mapWidth && mapRow < mapHeight) {
                short tile;
                // Tile ids above 26 read as empty (0).
                if ((tile = tileMap[mapRow * mapWidth + col]) <= 26) {
                    return tile;
                }
                return 0;
            }
            return -1;
        }
        // Subtracting the held surface's unit normal moves the point one unit into the touched
        // surface, so the lookup lands on that tile rather than on the empty cell beside it.
        if ((actors[currentActor].altMode ? actorContacts[3 * currentActor].surface
                : actorContacts[3 * currentActor + 2].surface) != 0) {
            px -= actors[currentActor].altMode ? actorContacts[3 * currentActor].normalDirX
                    : actorContacts[3 * currentActor + 2].normalDirX;
            py -= actors[currentActor].altMode ? actorContacts[3 * currentActor].normalDirY
                    : actorContacts[3 * currentActor + 2].normalDirY;
        }
        // Rounding follows facing and gravity, so a point on a grid line belongs to the cell
        // behind the actor.
        int col = cellOf(px, 10, !actors[currentActor].facingRight) + (actors[currentActor].facingRight ? dirX : -dirX);
        int row = cellOf(py, 10, actors[currentActor].gravity > 0) + offsetY;
        if (col >= 0 && col <= mapWidth && row >= 0 && row <= mapHeight) {
            return tileAt(col, row);
        }
        return -1;
    }

    // 用探测对象扫描角色的移动
    private static boolean sweepActor(Sprite actor, int moveY, int mode) {
        // Cleared first, so a contact left from an earlier sweep cannot start surface following in
        // traceMove.
        probe.surface = 0;
        int startX = actor.x;
        int startY = actor.y;
        // Horizontal speed is scaled by 400/1024 per sweep; a speedX of 1024 moves 400 units.
        int endX = startX + actor.speedX * 400 / 1024;
        int endY = startY + moveY;
        if (actor.altMode) {
            startX += actor.altOffsetX;
            startY += actor.altOffsetY;
            endX += actor.altOffsetX;
            endY += actor.altOffsetY;
        }
        return traceMove(probe, startX, startY, endX, endY, true, actor.altMode, false, actor.facingRight);
    }

    private static boolean isKeyDown(int mask) {
        boolean pressed = (actors[currentActor].keyState & mask) != 0;
        // While inputLock is nonzero, every key reads as released.
        if (inputLock == 0) {
            return pressed;
        }
        return false;
    }

    // 让当前角色贴到图块左侧或右侧的墙上
    private static void snapToWall(boolean leftSide, int tileX, int tileY) {
        if (leftSide) {
            hitVertical(actorContacts[3 * currentActor], tileX, tileY, 0, 0, 1024, 0, true);
        } else {
            hitVertical(actorContacts[3 * currentActor], tileX, tileY, 1024, 0, 0, 1024, false);
        }
        actorContacts[3 * currentActor + 2].surface = 0;
    }

    // 近似计算向量长度
    private static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int small;
        int large;
        if (dx < dy) {
            small = dx;
            large = dy;
        } else {
            small = dy;
            large = dx;
        }
        int result = small * 441 + large * 1007;
        if (large < small << 4) {
            result -= large * 40;
        }
        return result >> 10;
    }
}
