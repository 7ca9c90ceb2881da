/*
 * Shared game helpers: a tile-collision mover for actors, image loading, outlined text, filled
 * boxes, random numbers and a dialog panel. moveSprite reads the actor's velocity and attack box
 * and the tile grid (indexed tiles[y/16][x/16], 16-pixel tiles). It rewrites the actor's velocity,
 * pose and sometimes position, and game fields such as transitioning, phase and moveDirection.
 * drawOutlinedString and drawDialog leave the Graphics colour changed. randomInRange and
 * randomBelow share the one static Random.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏工具类，包含各种通用方法
public final class GameUtil {
  /**
   * Single generator behind randomInRange and randomBelow; being public, other code may draw from
   * it too, which shifts their sequences.
   */
  public static final Random random = new Random();

  /**
   * Walks the actor's velocity in 16-pixel steps, testing the attack box against tiles at each
   * step, and stops at the first step that collides or lands. It changes velocity and pose;
   * position is only assigned when snapping to ground, a 99 tile, a ceiling or a safe point. An
   * early return ends the whole move, while doneMoving only ends the step loop.
   */
  public static void moveSprite(Actor actor, TileMap tileMap) { // 移动角色
    int offsetX = 0;
    int offsetY = 0;
    boolean doneMoving = false;
    // Step count is the larger of |velX| and |velY| divided by 16, plus one; e.g. velX 40, velY 0
    // gives 3 steps with offsetX 16, 32, 40. The bound is re-read each pass, so a setVelocity
    // inside the loop changes how many steps remain.
    for (int i = 0; i < (Math.abs(actor.velX) < Math.abs(actor.velY) ? Math.abs(actor.velY) / 16 + 1 : Math.abs(actor.velX) / 16 + 1); i++) { // 按16像素分步移动
      // Offsets grow by 16 toward the velocity and are clamped to it, so the last step lands
      // exactly on it; with velY 0 the else branch leaves offsetY at 0.
      if (actor.velY > 0) {
        if (offsetY < actor.velY) {
          offsetY += 16; // 逐步增加Y轴位移
        }
        if (offsetY > actor.velY) {
          offsetY = actor.velY;
        }
      } else {
        if (offsetY > actor.velY) {
          offsetY -= 16;
        }
        if (offsetY < actor.velY) {
          offsetY = actor.velY;
        }
      }
      if (actor.velX > 0) {
        if (offsetX < actor.velX) {
          offsetX += 16; // 逐步增加X轴位移
        }
        if (offsetX > actor.velX) {
          offsetX = actor.velX;
        }
      } else {
        if (offsetX > actor.velX) {
          offsetX -= 16; // 逐步减少X轴位移
        }
        if (offsetX < actor.velX) { // 限制X轴位移范围
          offsetX = actor.velX;
        }
      }
      int projectedVelX = offsetX; // 投影X轴位移
      int projectedVelY = offsetY; // 投影Y轴位移
      // Bitwise OR is zero only when both offsets are zero, so a still actor skips every tile
      // test.
      if ((projectedVelX | projectedVelY) != 0) { // 如果投影位移不为零
        // attackBox holds left, top, right and bottom in the same units as posX; dividing by 16
        // gives tile columns and rows.
        int leftBound = actor.attackBox[0]; // 左边界
        int topBound = actor.attackBox[1]; // 上边界
        int rightBound = actor.attackBox[2]; // 右边界
        int bottomBound = actor.attackBox[3]; // 下边界
        // Tested on the current box before adding the offset: a top corner already in tile 1 while
        // rising cuts vertical speed and ends the move.
        if (projectedVelY < 0
            && (tileMap.tiles[topBound / 16][leftBound / 16] == 1
                || tileMap.tiles[topBound / 16][rightBound / 16]
                    == 1)) { // 向上移动时头顶已有实心地块
          actor.velY = 0;
          actor.setPose(4);
          return;
        }
        int checkedLeft = leftBound + projectedVelX; // 投影左边界
        int checkedRight = rightBound + projectedVelX; // 投影右边界
        int checkedTop = topBound + projectedVelY; // 投影上边界
        int checkedBottom = bottomBound + projectedVelY; // 投影下边界
        // Crossing a map edge with the projected box zeroes only that axis and ends the move.
        if (checkedLeft < 0 || checkedRight > tileMap.mapWidth) { // 水平越界，停在地图边界
          actor.velX = 0;
          return;
        } else if (checkedTop < 0 || checkedBottom > tileMap.mapHeight) { // 垂直越界，停在地图边界
          actor.velY = 0;
          return;
        } else if (actor.game.worldMap.tiles[checkedBottom / 16][checkedLeft / 16]
            == 5) { // 碰到伤害地块
          actor.health -= 20; // 减少生命值
          // At zero health, health floors at 0, the actor stops and the game enters a transition
          // with phase set to GameScreen.fadeFrames.
          if (actor.health <= 0) { // 血量扣完
            actor.health = 0;
            actor.setPose(14);
            actor.setVelocity(0, 0);
            actor.game.moveDirection = 0;
            if (!actor.game.transitioning) {
              actor.game.transitioning = true;
            }
            actor.game.phase = GameScreen.fadeFrames;
          } else { // 扣血处理
            // Otherwise the hero is put back at the last recorded safe point, stopped, marked hurt
            // with hurtTimer 6, and the camera is recentred on it.
            actor.posX =
                ((Hero) actor).safeX; // 回到上次安全位置x
            actor.posY =
                ((Hero) actor).safeY; // 回到上次安全位置y
            actor.setPose(0);
            actor.setVelocity(0, 0);
            actor.game.moveDirection = 0;
            ((Hero) actor).hurt = true; // 受伤
            ((Hero) actor).hurtTimer = 6; // 受伤计时
            actor.game.centerCamera(actor);
          }
          return;
        }
        // Tile 8 under the centre column records a safe point. The scan steps down 16 pixels until
        // it finds tile 1 or 2, so such a column needs one below. Example: bottom 100, tile 8 in
        // row 6, tile 1 in row 7 gives groundRow 7 and safeY 111.
        if (actor.game.worldMap.tiles[checkedBottom / 16][actor.posX / 16] == 8) { // 记录安全位置的地块
          int feetRow;
          for (feetRow = checkedBottom; actor.game.worldMap.tiles[feetRow / 16][actor.posX / 16] != 1 && actor.game.worldMap.tiles[feetRow / 16][actor.posX / 16] != 2; feetRow += 16);
          int groundRow = feetRow / 16;
          int groundY = (groundRow * 16) - 1;
          ((Hero) actor).safeX = actor.posX; // 记录安全位置x
          ((Hero) actor).safeY = groundY; // 记录安全位置y
        }
        // Exit and story tiles only act once areaCleared is set. Tile 4 is read at the bottom-left
        // corner and tile 3 at the bottom-right; tile 4 sets exitDirection 1, tile 3 sets 0.
        if (actor.game.areaCleared) {
          if (tileMap.tiles[checkedBottom / 16][checkedLeft / 16] == 4
              || tileMap.tiles[checkedBottom / 16][checkedRight / 16]
                  == 3) { // 触碰场景切换地块
            // While a transition is already running, the camera is locked or pose is 11, touching
            // an exit only stops horizontal motion.
            if (!actor.game.transitioning
                && !actor.game.cameraLocked
                && actor.pose != 11) {
              actor.game.transitioning = true;
              if (tileMap.tiles[checkedBottom / 16][checkedLeft / 16] == 4) {
                tileMap.exitDirection = 1;
              } else {
                tileMap.exitDirection = 0;
              }
              return;
            }
            actor.velX = 0;
            return;
          } else if (tileMap.tiles[checkedBottom / 16][checkedLeft / 16] == 6
              || tileMap.tiles[checkedBottom / 16][checkedRight / 16] == 6) { // 触碰剧情地块
            // Tile 6 under either bottom corner flags a story scene; unlike the exits it does not
            // return, so the checks below still run this step.
            actor.game.transitioning = true;
            actor.game.pendingStory = true;
          }
        }
        // Rising into tile 10 above the centre column while in pose 2 or 15 holds the actor in
        // pose 15 and stops it.
        if (projectedVelY < 0) { // 向上运动
          if ((actor.pose == 2 || actor.pose == 15)
              && tileMap.tiles[checkedTop / 16][actor.posX / 16]
                  == 10) { // 进入姿态15并停在当前位置
            actor.setPose(15);
            actor.setVelocity(0, 0);
            return;
          }
          // A top corner entering tile 1: if the tile straight above the centre is solid too, all
          // motion stops; otherwise horizontal speed is dropped and rising continues.
          if (tileMap.tiles[checkedTop / 16][checkedLeft / 16] == 1
              || tileMap.tiles[checkedTop / 16][checkedRight / 16]
                  == 1) { // 撞到顶板
            if (tileMap.tiles[checkedTop / 16][actor.posX / 16] == 1) { // 正上方是顶板
              if (actor.pose == 13) {
                GameScreen.ceilingHit = -1;
              }
              switch (actor.pose) { // 根据角色状态设置动画
                case 2:
                  actor.setPose(4);
                  break;
                case 15:
                  actor.pose = 15;
                  break;
              }
              // For a climb faster than one tile the actor is moved up by all but the last 16
              // pixels; e.g. projectedVelY -40 moves posY by -24.
              if (projectedVelY < -16) {
                actor.posY += projectedVelY + 16;
              }
              actor.setVelocity(0, 0);
            } else {
              actor.setVelocity(0, projectedVelY);
            }
            doneMoving = true;
          }
          // Any corner of the projected box in tile 1 keeps only the vertical offset for this
          // step.
          if (tileMap.tiles[checkedBottom / 16][checkedLeft / 16] == 1
              || tileMap.tiles[checkedBottom / 16][checkedRight / 16] == 1
              || tileMap.tiles[checkedTop / 16][checkedLeft / 16] == 1
              || tileMap.tiles[checkedTop / 16][checkedRight / 16]
                  == 1) {
            actor.setVelocity(0, offsetY);
          }
        } else if (projectedVelY > 0) { // 向下运动
          // Falling onto tile 10 in pose 4 or 15 enters pose 15 and moves posY to the top of the
          // row two below its current one; e.g. posY 37 becomes 64.
          if ((actor.pose == 4 || actor.pose == 15)
              && tileMap.tiles[checkedTop / 16][actor.posX / 16] == 10) { // 进入姿态15并下移两格
            actor.setPose(15);
            actor.posY = ((actor.posY / 16) + 2) * 16;
            actor.setVelocity(0, 0);
            return;
          }
          // enterBottomRow is the row the feet enter, aboveRow the row above it, and midCol the
          // centre column after the horizontal offset.
          int enterBottomRow = checkedBottom / 16;
          int aboveRow = (checkedBottom - 16) / 16;
          int midCol = (actor.posX + projectedVelX) / 16;
          // Right side lands on 99 (directly, on tile 1 under a 99, or at the centre): pose
          // becomes 14 if it was 13, else 5, and the actor is stopped and placed.
          if (tileMap.tiles[enterBottomRow][checkedRight / 16] == 99
              || (tileMap.tiles[enterBottomRow][checkedRight / 16] == 1
                  && tileMap.tiles[aboveRow][checkedRight / 16] == 99)
              || tileMap.tiles[enterBottomRow][midCol] == 99) { // 右侧落在地块99上
            if (actor.pose == 13) {
              actor.setPose(14);
            } else {
              actor.setPose(5);
            }
            actor.setVelocity(0, 0);
            if (tileMap.tiles[enterBottomRow][checkedRight / 16] == 99) {
              // checkedRight minus attackBox[2] equals projectedVelX, so posX takes the step. posY
              // then rises one pixel per pixel into the tile; e.g. checkedRight 70 in row 5 gives
              // 96 - 1 - 6 = 89.
              actor.posX += checkedRight - actor.attackBox[2];
              actor.posY =
                  (enterBottomRow + 1) * 16 - 1 - (checkedRight - ((checkedRight / 16) * 16));
            } else if (tileMap.tiles[enterBottomRow][(actor.posX + projectedVelX) / 16] == 99) {
              actor.posY = enterBottomRow * 16 - 1;
              actor.setVelocity(0, 0);
            } else {
              // Tile 1 under a 99: the right edge is aligned to that column's left border and the
              // actor stands on top of the row.
              actor.posX += ((checkedRight / 16) * 16) - actor.attackBox[2];
              actor.posY = enterBottomRow * 16 - 1;
            }
            doneMoving = true;
          } else if (tileMap.tiles[enterBottomRow][checkedLeft / 16] == 99
              || (tileMap.tiles[enterBottomRow][checkedLeft / 16] == 1
                  && tileMap.tiles[aboveRow][checkedLeft / 16] == 99)
              || tileMap.tiles[enterBottomRow][midCol] == 99) { // 左侧落在地块99上
            if (actor.pose == 13) {
              actor.setPose(14);
            } else {
              actor.setPose(5);
            }
            actor.setVelocity(0, 0);
            if (tileMap.tiles[enterBottomRow][checkedLeft / 16] == 99) {
              // Mirror of the right case, but the height grows with the offset: checkedLeft 70 in
              // row 5 gives 80 - 1 + 6 = 85.
              actor.posX += checkedLeft - actor.attackBox[0];
              actor.posY =
                  enterBottomRow * 16 - 1 + (checkedLeft - ((checkedLeft / 16) * 16));
            } else if (tileMap.tiles[enterBottomRow][(actor.posX + projectedVelX) / 16] == 99) {
              actor.posY = enterBottomRow * 16 - 1;
              actor.setVelocity(0, 0);
            } else {
              // Puts the left edge on the right border of the column, one tile past its start.
              actor.posX += ((checkedLeft / 16) * 16) + 16 - actor.attackBox[0];
              actor.posY = enterBottomRow * 16 - 1;
            }
            doneMoving = true;
          } else if ((tileMap.tiles[enterBottomRow][checkedLeft / 16] != 1
                      && tileMap.tiles[enterBottomRow][checkedLeft / 16] != 99
                      && tileMap.tiles[enterBottomRow][checkedLeft / 16] != 2
                  || tileMap.tiles[aboveRow][checkedLeft / 16] != 0
                      && tileMap.tiles[aboveRow][checkedLeft / 16] != 22
                      && tileMap.tiles[aboveRow][midCol] != 18
                      && tileMap.tiles[aboveRow][midCol] != 25
                      && tileMap.tiles[aboveRow][midCol] != 27)
              && (tileMap.tiles[enterBottomRow][checkedRight / 16] != 1
                      && tileMap.tiles[enterBottomRow][checkedRight / 16] != 99
                      && tileMap.tiles[enterBottomRow][checkedRight / 16] != 2
                  || tileMap.tiles[aboveRow][checkedRight / 16] != 0
                      && tileMap.tiles[aboveRow][checkedRight / 16] != 22
                      && tileMap.tiles[aboveRow][midCol] != 18
                      && tileMap.tiles[aboveRow][midCol] != 25
                      && tileMap.tiles[aboveRow][midCol] != 27)
              && (tileMap.tiles[enterBottomRow][midCol] != 1
                      && tileMap.tiles[enterBottomRow][midCol] != 99
                      && tileMap.tiles[enterBottomRow][midCol] != 2
                  || tileMap.tiles[aboveRow][midCol] != 0
                      && tileMap.tiles[aboveRow][midCol] != 22
                      && tileMap.tiles[aboveRow][midCol] != 18
                      && tileMap.tiles[aboveRow][midCol] != 25
                      && tileMap.tiles[aboveRow][midCol] != 27)) { // 脚下没有可站立的地面
            // Reached when no column among left, right and centre has support. A column supports
            // when its bottom tile is 1, 99 or 2 and either its above tile is 0 or 22 or the
            // centre above tile is 18, 25 or 27. While falling, tile 1 or 99 at the feet or tile 1
            // at a top corner drops the horizontal offset.
            if (tileMap.tiles[enterBottomRow][checkedLeft / 16] == 1
                || tileMap.tiles[enterBottomRow][checkedRight / 16] == 1
                || tileMap.tiles[enterBottomRow][midCol] == 1
                || tileMap.tiles[enterBottomRow][checkedLeft / 16] == 99
                || tileMap.tiles[enterBottomRow][checkedRight / 16] == 99
                || tileMap.tiles[enterBottomRow][midCol] == 99
                || tileMap.tiles[checkedTop / 16][checkedLeft / 16] == 1
                || tileMap.tiles[checkedTop / 16][checkedRight / 16] == 1) {
              actor.setVelocity(0, offsetY);
            }
          } else if (actor.posY / 16 != enterBottomRow) { // 落地
            if (actor.pose == 13) {
              actor.setPose(14);
            } else {
              actor.setPose(5);
            }
            actor.posY = enterBottomRow * 16 - 1;
            actor.setVelocity(0, 0);
            doneMoving = true;
          }
        } else if (projectedVelX < 0) { // 向左运动
          // In pose 15, sideways motion only checks the tile one row above the head at the new
          // centre; if it is 0, the actor drops to pose 4 and stops. Either way the move ends
          // here.
          if (actor.pose == 15) {
            if (tileMap.tiles[checkedTop / 16 - 1][(actor.posX + projectedVelX) / 16]
                == 0) {
              actor.setPose(4);
              actor.setVelocity(0, 0);
            }
            return;
          }
          // With no 99 tile at either edge, the code checks for a wall and for ground below;
          // otherwise the velocity is bent to follow the 99 tile, with velY taken from the edge's
          // offset inside its column.
          if (tileMap.tiles[(checkedBottom - projectedVelX) / 16][checkedRight / 16] != 99
              && tileMap.tiles[(checkedBottom - projectedVelY) / 16][(checkedRight - projectedVelX) / 16] != 99) {
            if (tileMap.tiles[checkedBottom / 16][checkedLeft / 16] != 99
                && tileMap.tiles[(checkedBottom - projectedVelY) / 16][(checkedLeft - projectedVelX) / 16] != 99) {
              if (tileMap.tiles[checkedTop / 16][checkedLeft / 16] != 1
                  && tileMap.tiles[checkedBottom / 16][checkedLeft / 16] != 1) {
                // If all three tiles one pixel below the feet are 0, the actor starts to fall
                // (pose 4), or is stopped in poses 11, 10, 6 and 7.
                if (tileMap.tiles[(checkedBottom + 1) / 16][checkedLeft / 16] == 0 // 脚下悬空
                    && tileMap.tiles[(checkedBottom + 1) / 16][(actor.posX + actor.velX) / 16] == 0
                    && tileMap.tiles[(checkedBottom + 1) / 16][checkedRight / 16] == 0) {
                  if (actor.pose != 11
                      && actor.pose != 10
                      && actor.pose != 6
                      && actor.pose != 7) {
                    actor.setPose(4);
                  } else {
                    actor.setVelocity(0, 0);
                  }
                  doneMoving = true;
                }
              } else { // 撞到墙
                // A wall on the left keeps the current vertical speed; the rightward wall case
                // keeps offsetY instead.
                actor.setVelocity(0, actor.velY);
                doneMoving = true;
              }
            } else if (tileMap.tiles[(checkedBottom - projectedVelY) / 16][(checkedLeft - projectedVelX) / 16] == 0
                && tileMap.tiles[(checkedBottom + projectedVelX) / 16][checkedLeft / 16] == 99) {
              actor.setVelocity(
                  offsetX,
                  -(((checkedLeft - projectedVelX) / 16) * 16 - checkedLeft));
            } else if (tileMap.tiles[(checkedBottom - projectedVelY) / 16][(checkedLeft - projectedVelX) / 16] == 99
                && tileMap.tiles[(checkedBottom + projectedVelX) / 16][checkedLeft / 16] == 0) {
              actor.setVelocity(
                  offsetX,
                  -(checkedLeft - projectedVelX - ((checkedLeft - projectedVelX) / 16) * 16));
            } else {
              // Fallback inside a 99 run: velY equals offsetX, so moving left by n also moves up
              // by n. The 99 branches leave doneMoving false, so later steps use the new velocity.
              actor.setVelocity(offsetX, offsetX);
            }
          } else if (tileMap.tiles[(checkedBottom - projectedVelY) / 16][(checkedRight - projectedVelX) / 16] == 0
              && tileMap.tiles[(checkedBottom - projectedVelX) / 16][checkedRight / 16] == 99) {
            actor.setVelocity(
                offsetX,
                ((checkedRight - projectedVelX) / 16) * 16 - checkedRight);
          } else if (tileMap.tiles[(checkedBottom - projectedVelY) / 16][(checkedRight - projectedVelX) / 16] == 99
              && tileMap.tiles[(checkedBottom - projectedVelX) / 16][checkedRight / 16] == 1) {
            actor.setVelocity(
                offsetX,
                checkedRight - projectedVelX - ((checkedRight - projectedVelX) / 16) * 16);
          } else {
            // Fallback for a 99 at the right edge: velY is -offsetX, so moving left by n moves
            // down by n.
            actor.setVelocity(offsetX, -offsetX);
          }
        } else if (projectedVelX > 0) { // 向右运动
          // Rightward motion mirrors the leftward checks, with the right edge tested for walls.
          if (actor.pose == 15) {
            if (tileMap.tiles[checkedTop / 16 - 1][(actor.posX + projectedVelX) / 16]
                == 0) {
              actor.setPose(4);
              actor.setVelocity(0, 0);
            }
            return;
          }
          if (tileMap.tiles[checkedBottom / 16][checkedRight / 16] != 99
              && tileMap.tiles[(checkedBottom - projectedVelY) / 16][(checkedRight - projectedVelX) / 16] != 99) {
            if (tileMap.tiles[(checkedBottom + projectedVelX) / 16][checkedLeft / 16] != 99
                && tileMap.tiles[(checkedBottom - projectedVelY) / 16][(checkedLeft - projectedVelX) / 16] != 99) {
              if (tileMap.tiles[checkedTop / 16][checkedRight / 16] != 1
                  && tileMap.tiles[checkedBottom / 16][checkedRight / 16] != 1) {
                if (tileMap.tiles[(checkedBottom + 1) / 16][checkedLeft / 16] == 0 // 脚下悬空
                    && tileMap.tiles[(checkedBottom + 1) / 16][(actor.posX + actor.velX) / 16] == 0
                    && tileMap.tiles[(checkedBottom + 1) / 16][checkedRight / 16] == 0) {
                  if (actor.pose != 11
                      && actor.pose != 10
                      && actor.pose != 6
                      && actor.pose != 7) {
                    actor.setPose(4);
                  } else {
                    actor.setVelocity(0, 0);
                  }
                  doneMoving = true;
                }
              } else { // 撞到墙
                actor.setVelocity(0, offsetY);
                doneMoving = true;
              }
            } else if (tileMap.tiles[(checkedBottom - projectedVelY) / 16][(checkedLeft - projectedVelX) / 16] == 0
                && tileMap.tiles[(checkedBottom + projectedVelX) / 16][checkedLeft / 16] == 99) {
              actor.setVelocity(
                  offsetX,
                  checkedLeft - (checkedLeft / 16) * 16);
            } else if (tileMap.tiles[(checkedBottom - projectedVelY) / 16][(checkedLeft - projectedVelX) / 16] == 99
                && tileMap.tiles[(checkedBottom + projectedVelX) / 16][checkedLeft / 16] == 1) {
              actor.setVelocity(
                  offsetX,
                  (checkedLeft / 16) * 16 - (checkedLeft - projectedVelX));
            } else {
              // Rightward fallback: velY equals offsetX, so moving right by n also moves down by
              // n.
              actor.setVelocity(offsetX, offsetX);
            }
          } else if (tileMap.tiles[(checkedBottom - projectedVelY) / 16][(checkedRight - projectedVelX) / 16] == 0
              && tileMap.tiles[(checkedBottom - projectedVelX) / 16][checkedRight / 16] == 99) {
            actor.setVelocity(
                offsetX,
                -(checkedRight - (checkedRight / 16) * 16));
          } else if (tileMap.tiles[(checkedBottom - projectedVelY) / 16][(checkedRight - projectedVelX) / 16] == 99
              && tileMap.tiles[(checkedBottom - projectedVelX) / 16][checkedRight / 16] == 0) {
            actor.setVelocity(
                offsetX,
                -((checkedRight / 16) * 16 - (checkedRight - projectedVelX)));
          } else {
            // velY is -offsetX here, so moving right by n moves up by n.
            actor.setVelocity(offsetX, -offsetX);
          }
        }
      }
      // A step that collided or landed ends the loop; the loop itself never adds offsets to posX
      // or posY.
      if (doneMoving) {
        break;
      }
    }
  }

  /**
   * Returns null when the resource can't be read, after printing the path, so callers must handle
   * a null image.
   */
  public static Image loadImage(String path) {
    Image img = null;

    try {
      img = Image.createImage(path);
    } catch (IOException e) {
      System.out.println("初始化图片<" + path + ">失败");
    }

    return img;
  }

  /**
   * Draws the text in white shifted one pixel right, up, left and down, then in color on top,
   * giving a one-pixel white outline; the Graphics colour stays color afterwards.
   */
  public static void drawOutlinedString(
      Graphics g, String text, int x, int y, int anchor, int color) {
    g.setColor(16777215); // 白色
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x, y - 1, anchor);
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.setColor(color);
    g.drawString(text, x, y, anchor);
  }

  /**
   * Under MIDP 2, a width*height ARGB array is filled and drawn as an image with alpha processing,
   * so the top byte of color sets transparency; each call allocates that array. Otherwise Nokia
   * DirectGraphics fills the same rectangle as a polygon with the ARGB value. Anchor 0 is read as
   * top-left.
   */
  public static void fillBox(Graphics g, int x, int y, int width, int height, int color) {
    int w;
    int h;
    int[] pixelArray;
    if (GameScreen.midp2) {
      w = width;
      h = height;
      pixelArray = new int[w * h];

      for (int i = 0; i < pixelArray.length; i++) {
        pixelArray[i] = color;
      }

      g.drawImage(Image.createRGBImage(pixelArray, w, h, true), x, y, 0);
    } else {
      int[] xPoints = {x, x + width, x + width, x};
      int[] yPoints = {y, y, y + height, y + height};
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      dg.fillPolygon(xPoints, 0, yPoints, 0, xPoints.length, color);
    }
  }

  /**
   * The unsigned shift makes the value non-negative, so the modulo falls in 0..max-min and the
   * result in min..max inclusive; e.g. min 3, max 5 yields 3, 4 or 5. max must be at least min;
   * max = min - 1 divides by zero.
   */
  public static int randomInRange(int min, int max) {
    return (random.nextInt() >>> 1) % (max - min + 1) + min;
  }

  /**
   * Returns 0..max-1; max must be positive.
   */
  public static int randomBelow(int max) {
    return (random.nextInt() >>> 1) % max;
  }

  /**
   * Resets the clip to the full screen so an earlier clip can't cut the panel, and leaves it that
   * way. It then draws a black box with a double white frame around the screen centre. The title
   * is outlined and centred with its bottom at centerY. The body is left-aligned 40 pixels left of
   * centre.
   */
  public static void drawDialog(Graphics g, String title, String body) {
    g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    g.setColor(0);
    g.fillRect(5, GameScreen.centerY - 25, GameScreen.screenWidth - 10, 70);
    g.setColor(16777215);
    g.drawRect(5, GameScreen.centerY - 26, GameScreen.screenWidth - 10, 72);
    g.drawRect(10, GameScreen.centerY - 23, GameScreen.screenWidth - 20, 66);
    drawOutlinedString(
        g, title, GameScreen.centerX, GameScreen.centerY, Graphics.BOTTOM | Graphics.HCENTER, 16711680);
    g.setColor(16777215);
    g.drawString(
        body,
        GameScreen.centerX - 40,
        GameScreen.centerY + 22,
        Graphics.BOTTOM | Graphics.LEFT);
  }
}
