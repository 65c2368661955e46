/*
 * Runs a tap-to-clear bubble board: it builds a grid of randomly typed tiles, steps their drop-in,
 * fall, grow and shrink animations each frame, and draws them clipped to the board area. A tap
 * flood-fills the same-type region of resting tiles into the shared inRegion marks; when that
 * region has two or more tiles, the board is pushed onto the history stack and the region is set
 * vanishing. When vanished tiles are nulled, the board collapses by game mode: columns drop and
 * refill from above, or drop and shift right, with the emptied columns refilled in one mode. The
 * board, its clip rectangle and the game flags live in static BubbleApplication fields, which
 * setup writes and then rereads through loadBoard.
 */
package com.telneria.bubble.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;

import com.telneria.bubble.BubbleApplication;
import com.telneria.bubble.engine.model.BubbleTypes;
import com.telneria.bubble.engine.model.Tile;
import com.telneria.bubble.resources.Textures;

import java.util.Random;
import java.util.Stack;

/**
 * 负责游戏脚步描述，以及响应事件
 *
 */
public class GameController {
    /**
     * Tile lifecycle values kept in Tile.status: PREPARE (2) waits for its row to start, FALLING
     * (3) drops toward its cell, READY (4) rests and can be tapped, ZOOM_IN (5) grows, ZOOM_OUT
     * (6) shrinks until the cell is set to null. The GAME_STATUS values are a separate scale
     * stored in BubbleApplication.game_status, so STATUS_PREPARE and GAME_STATUS_RUNNING sharing
     * the number 2 do not collide.
     */
    protected final static int STATUS_READY = 4;
    protected final static int STATUS_FALLING = 3;
    protected final static int STATUS_ZOOM_IN = 5;
    protected final static int STATUS_ZOOM_OUT = 6;
    protected static final int GAME_STATUS_PREPARING = 1;
    protected static final int GAME_STATUS_RUNNING = 2;
    private final static int STATUS_PREPARE = 2;

    /**
     * Seeded from uptime in the constructor, so each controller deals a different sequence of
     * bubble types.
     */
    private Random random;
    /**
     * Indexed [row][col], and a null cell is empty. Every loop takes the column count from
     * tiles[0], so the board is rectangular with at least one row.
     */
    private Tile[][] tiles;
    private GameView gameView;

    /**
     * Both accelerations are set from outside through setAccelerate and scaled by delta each
     * frame: the horizontal one speeds up sliding columns, the vertical one speeds up falling
     * tiles.
     */
    private float acceleraterHorizontal;// 水平方向加速度
    private float acceleraterVertical;// 垂直水平加速度


    /**
     * Board area used to clip every draw; it comes from BubbleApplication and is rebuilt in setup.
     */
    private RectF clipRect;

    /**
     * Adopts whatever board is already stored in BubbleApplication; when none exists, tiles stays
     * null and inRegion unset until setup runs.
     */
    GameController(GameView gameView) {
        this.gameView = gameView;
        random = new Random(SystemClock.uptimeMillis());
        loadBoard();// 应用 application context 保存的game model
    }

    /**
     * 安装一轮当前关的Tiles
     *
     * @param rows
     * @param cols
     */
    public void setup(int rows, int cols) {

        // Replaces the board with a fresh grid; every tile starts in PREPARE at a height offset by
        // its row and falls into place during the preparing phase.
        tiles = new Tile[rows][cols];
        Rect cellRect00 = gameView.getCellRect(0, 0);
        // Every tile starts with the same downward speed of two and a half cell heights per unit
        // of delta; onPrepareAnimation then accelerates it.
        float vy = cellRect00.height() * 2.5f;// 初始垂直速度
        for (int row = 0; row < tiles.length; row++) {
            for (int col = 0; col < tiles[0].length; col++) {
                Rect cellRect = gameView.getCellRect(row, col);
                int newBubbleBitmapType = BubbleTypes.randomType(random);
                Tile tile = new Tile(cellRect, Textures.getBubbleBitmap(newBubbleBitmapType));
                tile.row = row;
                tile.col = col;
                tile.type = newBubbleBitmapType;
                tile.x = tile.dstRect.left;
                // Start height in cell heights relative to zero, using integer division: with 9
                // rows, 9/2 is 4, so row 0 starts at -4 heights and row 8 at +4;
                // onPrepareAnimation moves each row down until it passes its cell top.
                tile.y = (row - (tiles.length) / 2) * cellRect00.height();
                tile.vy = vy;
                tile.status = STATUS_PREPARE;

                tiles[row][col] = tile;
            }
        }

        // 记录初始状态
        BubbleApplication.origin_clipRect = new RectF(
                tiles[0][0].dstRect.left, tiles[0][0].dstRect.top,
                tiles[tiles.length - 1][tiles[0].length - 1].dstRect.right,
                tiles[tiles.length - 1][tiles[0].length - 1].dstRect.bottom);
        // The array reference itself is stored, so later moves also change origin_tiles, and
        // loadBoard below picks up this live board.
        BubbleApplication.origin_tiles = tiles;


        // Resetting these flags makes update start the drop-in animation and drop any pending game
        // over from the previous board.
        BubbleApplication.tileRemoved = false;
        BubbleApplication.isGameOver = false;
        BubbleApplication.game_status = GAME_STATUS_PREPARING;
        // Rereads the board just stored and sizes inRegion to it.
        loadBoard();
    }

    /**
     * Region marks from the most recent flood fill in getComboNumber; onClick, getClickedSize and
     * isInLongClickedArea all read it, so each new fill changes what they see.
     */
    public boolean[][] inRegion;

    /**
     * Pulls the shared board and clip rectangle into this controller and allocates fresh,
     * all-false region marks.
     */
    private void loadBoard() {
        tiles = BubbleApplication.origin_tiles;
        clipRect = BubbleApplication.origin_clipRect;
        if (tiles == null) {
            return;
        }
        // inRegion must match the board's dimensions, because every flood fill and count indexes
        // both arrays with the same row and column.
        inRegion = new boolean[tiles.length][tiles[0].length];
        for (int row = 0; row < tiles.length; row++) {
            for (int col = 0; col < tiles[0].length; col++) {
                inRegion[row][col] = false;
            }
        }
    }

    /**
     * Stores the accelerations; they take effect on the next update because onUpdate and
     * onPrepareAnimation read the fields each frame.
     */
    public void setAccelerate(float accelerateHorizontal, float accelerateVertical) {
        this.acceleraterHorizontal = accelerateHorizontal;
        this.acceleraterVertical = accelerateVertical;
    }

    /**
     * 处理点击事件，用户移除图标的操作在该方法中进行
     *
     * @param x
     * @param y
     * @return 返回移除的图标数量， 返回0表示未消去任何图标
     */
    public int onClick(final int x, final int y) {

        // x and y are used as row and column indexes, not pixels. This call refills inRegion with
        // the tapped region, and the loop below reads those marks.
        int ret = getComboNumber(x, y);
        // A lone tile (size 1) never clears, nor does the earlier region whose count comes back
        // for an empty cell or a moving tile. save runs before any tile changes, so the history
        // holds the board as it was before this click.
        if (ret >= 2 && isTileSelectable(x, y)) {
            save();   // 成功点击，保留游戏过程，以便reload使用。利用栈结构

            // Tells update to test for remaining moves once the board settles after this removal.
            BubbleApplication.tileRemoved = true;
            for (int row = 0; row < inRegion.length; row++) {
                for (int col = 0; col < inRegion[0].length; col++) {
                    if (inRegion[row][col]) {
                        Tile t = tiles[row][col];
                        if (t == null) {
                            continue;
                        }
                        // Each marked tile stops and starts growing; onUpdate then shrinks it away
                        // and nulls its cell, which triggers the collapse. Example: a tap on one
                        // of three touching red tiles marks all three and returns 3.
                        t.vx = 0f;
                        t.vy = 0f;
                        t.status = STATUS_ZOOM_IN;
                    }
                }
            }
        } else {
            // A tap that clears nothing reports 0 even when the stale region count was larger.
            ret = 0;
        }

        return ret;
    }

    /**
     * 该方法中进行图标的内部逻辑更新， 移除，补充的相应逻辑
     *
     * @param delta
     */
    protected void update(float delta) {
        // Drop-in phase: runs until onPrepareAnimation reports nothing moving, after which taps,
        // removals and collapses are stepped by onUpdate.
        if (BubbleApplication.game_status == GAME_STATUS_PREPARING) {
            if (!onPrepareAnimation(delta)) {
                BubbleApplication.game_status = GAME_STATUS_RUNNING;
            }
        } else if (BubbleApplication.game_status == GAME_STATUS_RUNNING) {
            // onUpdate returns true only when every cell is empty or READY, so the move check
            // waits for falling tiles to land.
            if (onUpdate(delta)) {
                if (BubbleApplication.tileRemoved) {
                    BubbleApplication.tileRemoved = false;
                    // The game ends only when no two orthogonal neighbours share a type; the time
                    // is noted for the delay below.
                    if (!BubbleApplication.isGameOver && !hasMoreMoves()) {
                        BubbleApplication.isGameOver = true;
                        BubbleApplication.gameOverTime = SystemClock.uptimeMillis();
                    }
                }
            }
            if (BubbleApplication.isGameOver) {
                // After a 600 millisecond pause the view is told once; clearing the flag stops it
                // from being told again on later frames.
                if (SystemClock.uptimeMillis() - BubbleApplication.gameOverTime > 600) {
                    BubbleApplication.isGameOver = false;
                    gameView.onGameOver();
                }
            }
        }
    }

    /**
     * Steps every tile one frame, nulls tiles whose shrink finished, then collapses the board once
     * if any cell was emptied. Returns true when every cell is null or READY at the moment the
     * scan reaches it, so a tile that lands in this pass is counted on the next frame.
     */
    private boolean onUpdate(float delta) {
        int nextTo = 0;
        boolean ticked = false;
        for (int row = tiles.length - 1; row >= 0; row--) {
            for (int col = tiles[0].length - 1; col >= 0; col--) {// 拾取从右下,错开动画

                Tile t = tiles[row][col];
                if (t == null) {
                    nextTo++;
                    continue;
                } else if (t.status == STATUS_READY) { // 准备状态
                    nextTo++;
                }

                // Column slides move x independently of the status switch below; a slide ends once
                // x passes the target cell's left edge, where x is clamped and the flag cleared.
                // The test assumes rightward movement, which is the direction moveColumn is used
                // for.
                if (t.isIntegration) { // 整体移动
                    t.x += t.vx * delta;
                    t.vx += acceleraterHorizontal * delta;
                    if (t.x > t.dstRect.left) {
                        t.x = t.dstRect.left;
                        t.isIntegration = false;
                        t.vx = 0f;
                        t.vy = 0f;
                    }
                }

                switch (t.status) {
                    // A PREPARE tile still present after the preparing phase waits one frame and
                    // then falls.
                    case STATUS_PREPARE:// 准备好
                        t.status = STATUS_FALLING;
                        break;
                    case STATUS_FALLING:// 进入坠落
                        // Speed grows by the vertical acceleration before the move; when the tile
                        // passes its cell top it snaps there and rests as READY.
                        t.vy += acceleraterVertical * delta;
                        t.y += t.vy * delta;
                        if (t.y > t.dstRect.top) {
                            t.y = t.dstRect.top;
                            t.vx = 0f;
                            t.vy = 0f;
                            t.status = STATUS_READY;
                        }
                        break;

                    case STATUS_ZOOM_IN:
                        // 1.几何放大
                        float l = t.dstRect.width();
                        float h = t.dstRect.height();
                        // Growth rate scales with the bitmap width. Example with a 100 wide source
                        // and destination: rate 10, delta 0.016 insets each side by -16, so the
                        // width reaches 132.
                        float scaleRate = t.srcRect.width() * 0.1f;
                        l = -1.0f * l * delta * scaleRate;
                        h = -1.0f * h * delta * scaleRate;
                        t.dstRect.inset(l, h);
                        // 2.进入消除动画
                        if (t.srcRect.width() * 1.15f < t.dstRect.width()) {
                            l = (t.dstRect.width() - t.srcRect.width() * 1.15f) / 2.0f;
                            h = (t.dstRect.height() - t.srcRect.height() * 1.15f) / 2.0f;
                            t.dstRect.inset(l, h);
                            t.status = STATUS_ZOOM_OUT;
                        }
                        break;
                    case STATUS_ZOOM_OUT: {
                        // 1.移动左右边缘，逐渐消除
                        float wid = t.dstRect.width();
                        float hei = t.dstRect.height();
                        // Each side moves in by width times delta times 15 percent of the bitmap
                        // width. Example: width 115, bitmap 100, delta 0.016 gives 27.6 per side,
                        // leaving 59.8; the cell is cleared once the width drops below 15.
                        float zoomRate = t.srcRect.width() * 0.15f;
                        wid = wid * delta * zoomRate;
                        hei = hei * delta * zoomRate;
                        t.dstRect.inset(wid, hei);
                        if (t.dstRect.width() < zoomRate) {
                            // 消除完成, 移除图标
                            tiles[row][col] = null;
                            ticked = true;
                        }
                    }
                    break;
                    default:
                        break;
                }

            }
        }

        // The collapse runs once after the scan, so removals finishing in the same frame are
        // handled together and the grid is never rearranged while it is being walked.
        if (ticked) {

            if (BubbleApplication.game_mode == 1) {// 只须垂直移动
                onTileRemovedTapLimit();
            } else if (BubbleApplication.game_mode == 2) {// 移动后, 对空列补充图标
                // Empty columns end up contiguous from column 0 after the shift. Example with 5
                // columns where columns 1 and 3 emptied: the shift returns bits 0 and 1, so the
                // loop fills columns 0 and 1 and stops at bit 2, the first clear one.
                int emptyCol = onTileRemovedClassic();
                int i = 0;
                while (((1 << i) & emptyCol) == (1 << i)) {
                    fill(i);
                    i++;
                }
            } else {// 垂直和水平移动, 不做填充
                onTileRemovedClassic();
            }
        }

        // Empty cells count as settled, so a fully cleared board also returns true.
        return (nextTo == tiles.length * tiles[0].length);
    }

    /**
     * 达人模式垂直下落, 没有处理左右移动
     */
    protected void onTileRemovedTapLimit() {
        // Each column is scanned bottom-up; every empty cell takes the nearest tile above it, and
        // when nothing is left above, new random tiles fill that cell and every empty cell over
        // it.
        for (int col = tiles[0].length - 1; col >= 0; col--) {
            int row = tiles.length - 1;

            // Counts the tiles set moving in this column, so each later one starts slower: 3.6,
            // 3.1, 2.6 cell heights and so on.
            int tick = 0;// 当行填充动画延迟

            while (row >= 0) {
                Tile t = tiles[row][col];
                if (t != null) {
                    row--;
                    continue;
                }

                int rowUp = row - 1;
                while (rowUp >= 0) {
                    Tile tUp = tiles[rowUp][col];
                    if (tUp == null) {
                        rowUp--;
                        continue;
                    }
                    // A vanishing tile stays until it is removed; the gap is filled after that.
                    if (tUp.status == STATUS_ZOOM_IN || tUp.status == STATUS_ZOOM_OUT) {
                        break;
                    }
                    // 修改Tile上彼岸那个row,col
                    tUp.row = row;
                    // The tile keeps its drawn y and falls from there to its new cell, which its
                    // dstRect now marks.
                    tUp.dstRect.set(gameView.getCellRect(row, col));
                    // Only a resting tile gets a new start speed; one already falling keeps its
                    // speed and just targets a lower cell.
                    if (tUp.status == STATUS_READY) {
                        float vy = tUp.dstRect.height();// 图标尺寸等于一个预备行距离
                        // 坠落速度随着次序衰减
                        tUp.vy = vy * (3.6f - (0.5f * tick++));
                    }

                    tiles[rowUp][col] = null;
                    tiles[row][col] = tUp;
                    tUp.status = STATUS_FALLING;
                    break;// 跳出循环,无需补充
                }
                // rowUp below zero means the column held nothing above this gap; a break on a
                // vanishing tile leaves rowUp at zero or more, so no tiles are made over it.
                if (rowUp < 0 && row >= 0) {
                    // 找不到上彼岸,补充
                    int fallRow = row;
                    while (fallRow >= 0) {
                        if (tiles[fallRow][col] != null) {
                            fallRow--;
                            continue;
                        }
                        // Placed in the cell now but started higher: tipLine row+1 gives a start
                        // of (fallRow - row - 1) cell heights, so with a gap at row 3 the new tile
                        // for row 3 starts at -1 and the one for row 0 at -4.
                        Tile _tUp = randomTile(fallRow, col, row + 1);
                        float vy = _tUp.dstRect.height();// 图标尺寸等于一个预备行距离
                        // 坠落速度随着次序衰减
                        _tUp.vy = vy * (3.6f - (0.5f * tick++));
                        tiles[fallRow][col] = _tUp;
                        fallRow--;
                    }
                }
                // Cells above were either just filled or are checked on the next turns of the
                // loop.
                row--;
            }

        }
    }

    /**
     * 填充补充缺失图标(填充自上而下的空的图标)
     *
     * @param col
     */
    private void fill(int col) {

        // Fills every empty cell of the column with a new falling tile. With tipLine equal to the
        // row count, the bottom row starts one cell height above zero and row 0 a full board
        // height above, so the new tiles arrive stacked in order. Start speed drops by half a cell
        // height for each tile made.
        int row = tiles.length - 1;
        int tick = 0;
        while (row >= 0) {
            Tile t = tiles[row][col];
            if (t == null) {

                Tile tn = randomTile(row, col, tiles.length);
                float vy = tn.dstRect.height();// 图标尺寸等于一个预备行距离
                // 坠落速度随着次序衰减
                tn.vy = vy * (3.5f - (0.5f * tick++));
                tiles[row][col] = tn;
            }
            row--;
        }
    }

    /**
     * 新建一个Tile
     *
     * @param row     位置行
     * @param col     位置列
     * @param tipLine 坠落参考对象对于的行
     * @return
     */
    public Tile randomTile(int row, int col, int tipLine) {
        // Builds a FALLING tile of random type for the cell at (row, col); its y is (row -
        // tipLine) cell heights and both speeds are zero, so callers set vy.
        Rect cellRect = gameView.getCellRect(row, col);
        int newBubbleBitmapType = BubbleTypes.randomType(random);
        Tile t = new Tile(cellRect, Textures.getBubbleBitmap(newBubbleBitmapType));
        t.row = row;
        t.col = col;
        t.x = t.dstRect.left;
        t.y = (row - tipLine)
                * gameView.getCellRect(0, 0).height();
        t.vy = 0f;
        t.vx = 0f;
        t.type = newBubbleBitmapType;
        t.isIntegration = false;
        t.status = STATUS_FALLING;
        return t;
    }

    /**
     * 垂直移动图标, 再移动空列 @var emptyCol 记录空列
     *
     * @return 以位为单位, 记录对应位的列是否为空
     */
    protected int onTileRemovedClassic() {

        // Pass one drops tiles down in every column and records columns left empty in a bitmask;
        // pass two slides non-empty columns right into empty ones, leaving the empty columns at
        // the low indexes. Bit n stands for column n, which limits the mask to the 32 columns an
        // int holds.
        int col = tiles[0].length - 1;
        int emptyCol = 0;
        while (col >= 0) {
            int row = tiles.length - 1;
            int tick = 0;
            while (row > 0) {// row - 1如果为负数,数组越界
                Tile t = tiles[row][col];
                if (t != null) {
                    row--;
                    continue;
                }
                int rowUp = row - 1;
                while (rowUp >= 0) {
                    Tile tUp = tiles[rowUp][col];
                    if (tUp == null) {
                        rowUp--;
                        continue;
                    }
                    // A vanishing tile stays until it is removed; the gap is filled after that.
                    if (tUp.status == STATUS_ZOOM_IN || tUp.status == STATUS_ZOOM_OUT) {
                        break;
                    }
                    // 修改Tile上个图标的row, col
                    tUp.row = row;
                    tUp.dstRect.set(gameView.getCellRect(row, col));
                    if (tUp.status == STATUS_READY) { // 准备中的节点需要计算碰撞时间以及初始速度
                        float vy = tUp.dstRect.height();// 图标尺寸等于一个预备行距离
                        // 坠落速度随着次序衰减
                        tUp.vy = vy * (3.6f - (0.5f * tick++));
                    }

                    tUp.status = STATUS_FALLING;
                    tiles[rowUp][col] = null;
                    tiles[row][col] = tUp;

                    break;
                }
                // Only the bottom cell decides emptiness: it was empty and no tile existed above
                // it, so the whole column is empty.
                if (rowUp < 0 && row == tiles.length - 1) {
                    emptyCol |= 1 << col;
                }

                row--;
            }

            col--;
        }

        if (emptyCol != 0) {// 存在空列，需要向左移动,向右为下标加大
            // Horizontal start speed is measured in cell widths: the first column moved gets 3.2
            // widths, each later one 0.6 less.
            float vx = gameView.getCellRect(0, 0).width();// 图标尺寸等于一个预备行距离
            col = tiles[0].length - 1;
            int tick = 0;
            // Walks right to left; an empty column takes the nearest non-empty column to its left,
            // which then counts as empty, so gaps move left. Example with 5 columns and mask
            // 01010: column 2 moves to 3, giving 00110, then column 0 moves to 2, giving 00011.
            while (col > 0) {
                if ((emptyCol & (1 << col)) == (1 << col)) {// 当前列为空
                    int colLeft = col - 1;
                    while (colLeft >= 0) {
                        if (((1 << colLeft) & emptyCol) != 0) {// 左加列仍为空,继续向左遍历
                            colLeft--;
                            continue;
                        }
                        moveColumn(colLeft, col, (3.2f - (0.6f * tick++)) * vx);// 移动
                        emptyCol |= 1 << colLeft;
                        emptyCol &= ~(1 << col);
                        break;
                    }
                }

                col--;
            }
        }

        return emptyCol;

    }

    /**
     * 列动画移动
     *
     * @param from      原列
     * @param to        目标列
     * @param velocityX 水平初速度
     */
    private void moveColumn(int from, int to, float velocityX) {
        // Moves every tile of column from into column to at once in the grid, while the drawing
        // slides: x keeps the old left edge and onUpdate advances it until it reaches the new
        // cell. The target column must be empty, since its cells are overwritten.
        for (int row = 0; row < tiles.length; row++) {
            Tile t = tiles[row][from];
            if (t == null) {
                continue;
            }
            // 1.设置整体移动已经响应属性
            t.col = to;
            // Read before dstRect changes, so the slide starts from the old cell's left edge.
            t.x = t.dstRect.left;
            t.dstRect.set(gameView.getCellRect(row, to));
            t.vx = velocityX;
            tiles[row][from] = null;
            tiles[row][to] = t;
            t.isIntegration = true;
        }
    }

    /**
     * 检测当前图标，是否还存在连续相同的图标,上下左右遍历
     *
     * @return
     */
    private boolean hasMoreMoves() {

        // Comparing each tile only with its upper and left neighbours still covers every adjacent
        // pair once, from the pair's lower or right member. Tile status is not checked here.
        for (int row = tiles.length - 1; row >= 0; row--) {
            for (int col = tiles[0].length - 1; col >= 0; col--) {
                Tile t = tiles[row][col];
                if (t == null) {
                    continue;
                }
                if (row - 1 >= 0) {
                    Tile tU = tiles[row - 1][col];
                    if (tU != null && tU.type == t.type) {// 向上获取图标，类型一致
                        return true;
                    }
                }
                if (col - 1 >= 0) {
                    Tile tL = tiles[row][col - 1];
                    if (tL != null && tL.type == t.type) {// 向左获取图标，类型一致
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 下落速度递增方式
     * 因为开始所有图标都处于准备状态, 所以需要一个initPrepareAnimation
     *
     * @param delta
     */
    private boolean onPrepareAnimation(float delta) {
        // Returns true while some row was just started or still has a tile above its cell; update
        // switches to running once it returns false.
        boolean t = false;
        for (int row = tiles.length - 1; row >= 0; row--) {
            // Rows are scanned bottom-up and column 0 stands for the whole row. The first row
            // still in PREPARE is started and the scan stops, so rows start one per frame from the
            // bottom, and rows above it do not move in that frame.
            Tile t0 = tiles[row][0];
            if (t0 != null && t0.status == STATUS_PREPARE) {// 如果左遍历第一个对象准备好, 那么其他对象都将准备
                // 进入垂直坠落
                for (int col = 0; col < tiles[0].length; col++) {
                    Tile _t0 = tiles[row][col];
                    if (_t0 == null) {
                        continue;
                    }
                    _t0.status = STATUS_FALLING;
                }
                t = true;
                break;
            } else if (t0 != null && t0.status == STATUS_FALLING) {
                // 处于坠落, 处理坠落
                for (int col = 0; col < tiles[0].length; col++) {
                    Tile _t = tiles[row][col];
                    if (_t == null) {
                        continue;
                    }
                    _t.y += _t.vy * delta;
                    if (_t.y > _t.dstRect.top) {
                        _t.y = _t.dstRect.top;
                        _t.vx = 0f;
                        _t.vy = 0f;
                        _t.status = STATUS_READY;
                    } else {
                        // 改变vy,则向下跌落速度递增
                        _t.vy += acceleraterVertical * delta * 3.6f;
                        t = true;
                    }
                }
            }
        }
        return t;
    }

    /**
     * 显示当前图标
     *
     * @param canvas
     */
    protected void draw(Canvas canvas) {
        // 对整体图案区域做剪切，背景显示
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        // Every bitmap is clipped to the board rectangle, so tiles starting above the board stay
        // hidden until they fall into it.
        canvas.clipRect(clipRect);
        if (BubbleApplication.game_status == GAME_STATUS_PREPARING) {// 出场动画
            drawPrepareAnimation(canvas);
        } else {
            for (int row = 0; row < tiles.length; row++) {
                for (int col = 0; col < tiles[0].length; col++) {
                    Tile t = tiles[row][col];
                    // PREPARE tiles are still at their start height and are not shown once the
                    // game is running.
                    if (t == null || t.status == STATUS_PREPARE) { // 准备状态,不显示图标
                        continue;
                    }
                    Bitmap b = t.bitmap;
                    if (b != null) {// 缩放动画中通过canvas的drawBitmap缩放
                        // Vanishing tiles are stretched from srcRect into their animated dstRect;
                        // others are drawn unscaled at their own x and y.
                        if (t.status == STATUS_ZOOM_OUT
                                || t.status == STATUS_ZOOM_IN) {
                            canvas.drawBitmap(t.bitmap, t.srcRect,
                                    t.dstRect, null);
                        } else {
                            canvas.drawBitmap(b, t.x, t.y, null);
                        }
                    }
                }
            }
        }
        // Pairs with the save above and drops the clip.
        canvas.restore();
    }

    /**
     * Tiles already falling or resting are drawn at their position; PREPARE tiles are drawn only
     * once they are below the top of the first cell, so rows waiting to start stay out of view.
     */
    private void drawPrepareAnimation(Canvas canvas) {
        // 再第一行做出现预准备判断
        Rect r00 = gameView.getCellRect(0, 0);
        for (int row = 0; row < tiles.length; row++) {
            for (int col = 0; col < tiles[0].length; col++) {
                Tile t = tiles[row][col];
                if (t == null) {
                    continue;
                }
                Bitmap b = t.bitmap;
                if (b == null) {
                    continue;
                }
                if (t.status != STATUS_PREPARE) { // 当前状态为非准备
                    canvas.drawBitmap(b, t.x, t.y, null);
                    continue;
                }
                if (t.status == STATUS_ZOOM_OUT
                        || t.status == STATUS_ZOOM_IN) {
                    canvas.drawBitmap(t.bitmap, t.srcRect, t.dstRect, null);
                    continue;
                }
                // 准备状态, 进入第一行以下才显示
                if (t.y > r00.top) {
                    canvas.drawBitmap(b, t.x, t.y, null);
                }
            }
        }
    }

    /**
     * 存储游戏过程
     */
    public void save() {

        // Snapshots the board as a grid of types with 0 for empty and pushes it onto the shared
        // history stack; reload reads 0 as empty, so a tile type of 0 would come back as an empty
        // cell.
        int[][] record = new int[tiles.length][tiles[0].length];
        for (int row = 0; row < tiles.length; row++) {
            for (int col = 0; col < tiles[0].length; col++) {
                Tile t = tiles[row][col];
                if (t == null) {
                    record[row][col] = 0;
                } else {
                    record[row][col] = t.type;
                }
            }
        }
        BubbleApplication.history.push(record);

    }

    /**
     * 加载游戏
     */
    public void reload() {
        // Restores the latest snapshot and removes it from the history; with an empty history
        // nothing changes. The snapshot must match the board's dimensions, because it is indexed
        // with the board's rows and columns.
        if (BubbleApplication.history.size() > 0) {
            int[][] record = BubbleApplication.history.pop();
            for (int row = 0; row < tiles.length; row++) {
                for (int col = 0; col < tiles[0].length; col++) {
                    if (record[row][col] == 0) {
                        tiles[row][col] = null;
                    } else {
                        Tile t = tiles[row][col];
                        if (t == null) {
                            // A cell empty now but filled in the snapshot gets a new resting tile
                            // of the recorded type.
                            Rect cellRect = gameView.getCellRect(row, col);
                            Tile newTile = new Tile(cellRect,
                                    Textures.getBubbleBitmap(record[row][col]));
                            newTile.row = row;
                            newTile.col = col;
                            newTile.type = record[row][col];
                            newTile.status = STATUS_READY;

                            tiles[row][col] = newTile;

                        } else {
                            // Cells whose type differs, or whose tile is not at rest (such as a
                            // vanishing one), are rebuilt. A matching tile at rest is kept, and
                            // rebuilt tiles start as READY.
                            if (t.type != record[row][col] || t.status != STATUS_READY) {
                                Rect cellRect = gameView.getCellRect(row, col);
                                Tile newTile = new Tile(cellRect,
                                        Textures.getBubbleBitmap(record[row][col]));
                                newTile.row = row;
                                newTile.col = col;
                                newTile.type = record[row][col];
                                newTile.status = STATUS_READY;

                                tiles[row][col] = newTile;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 判断某个图标是否可选（只要它的上一下左右图标的类型一致就可选）
     *
     * @param row
     * @param col
     * @return
     */
    public boolean isTileSelectable(int row, int col) {
        // Out-of-range cells, empty cells and tiles not at rest are never selectable.
        if (row < 0 || row >= tiles.length || col < 0 || col >= tiles[0].length) {
            return false;
        }
        boolean b = false;
        Tile t = tiles[row][col];
        if (t == null || t.status != STATUS_READY) {
            return b;
        }
        // True when at least one orthogonal neighbour rests and shares the type; neighbours are
        // found through the tile's own row and col fields.
        if (t.col - 1 >= 0) {// 左
            b |= (tiles[t.row][t.col - 1] != null && tiles[t.row][t.col - 1].status == STATUS_READY && t.type == tiles[t.row][t.col - 1].type);
        }
        if (t.col + 1 < tiles[0].length) {// 右
            b |= (tiles[t.row][t.col + 1] != null && tiles[t.row][t.col + 1].status == STATUS_READY && t.type == tiles[t.row][t.col + 1].type);
        }
        if (t.row - 1 >= 0) {// 上
            b |= (tiles[t.row - 1][t.col] != null && tiles[t.row - 1][t.col].status == STATUS_READY && t.type == tiles[t.row - 1][t.col].type);
        }
        if (t.row + 1 < tiles.length) {// 下
            b |= (tiles[t.row + 1][t.col] != null && tiles[t.row + 1][t.col].status == STATUS_READY && t.type == tiles[t.row + 1][t.col].type);
        }

        return b;
    }

    /**
     * 获取当前点击位置可消去的连续同类数量
     *
     * @param row
     * @param col
     * @return
     */
    public int getComboNumber(final int row, final int col) {
        // Out-of-range taps return 0 without touching the marks.
        if (row < 0 || row >= tiles.length || col < 0 || col >= tiles[0].length) {
            return 0;
        }
        Tile t_temp = tiles[row][col];
        // 点击位置无可用图标时, 不重新计算, 返回已记录的区域数量
        if (t_temp != null && t_temp.status == STATUS_READY) {
            // Marks are cleared only here, so a tap on an empty or moving tile keeps and counts
            // the previous region.
            clearTempData(); // 暂存数据清理
            // 使用非递归
            Stack<Tile> stack = new Stack<Tile>();
            Tile t;
            stack.push(t_temp);
            while (!stack.isEmpty()) {
                t = stack.pop();
                // Marked when popped, not when pushed, so a tile reached from two neighbours can
                // be pushed twice; marking it again is harmless and the count stays right.
                inRegion[t.row][t.col] = true;
                if (t.col - 1 >= 0) {// 左
                    Tile tt = tiles[t.row][t.col - 1];
                    // Only resting tiles of the same type that are not yet marked join the region.
                    if (tt != null && tt.status == STATUS_READY && tt.type == t.type && !inRegion[t.row][t.col - 1]) {
                        stack.push(tt);
                    }
                }
                if (t.col + 1 < tiles[0].length) {// 右
                    Tile tt = tiles[t.row][t.col + 1];
                    if (tt != null && tt.status == STATUS_READY && tt.type == t.type && !inRegion[t.row][t.col + 1]) {
                        stack.push(tt);
                    }
                }
                if (t.row - 1 >= 0) {// 上
                    Tile tt = tiles[t.row - 1][t.col];
                    if (tt != null && tt.status == STATUS_READY && tt.type == t.type && !inRegion[t.row - 1][t.col]) {
                        stack.push(tt);
                    }
                }
                if (t.row + 1 < tiles.length) {// 下
                    Tile tt = tiles[t.row + 1][t.col];
                    if (tt != null && tt.status == STATUS_READY && tt.type == t.type && !inRegion[t.row + 1][t.col]) {
                        stack.push(tt);
                    }
                }
            }
        }

        // The result is the number of marked cells, including the tapped one; a lone tile gives 1.
        return getClickedSize();

    }

    private void normalClickTile(Tile t) {

        inRegion[t.row][t.col] = true;
        if (t.col - 1 >= 0) {// 左
            Tile tt = tiles[t.row][t.col - 1];
            if (tt != null && tt.status == STATUS_READY && tt.type == t.type && !inRegion[t.row][t.col - 1]) {
                normalClickTile(tt);
            }
        }
        if (t.col + 1 < tiles[0].length) {// 右
            Tile tt = tiles[t.row][t.col + 1];
            if (tt != null && tt.status == STATUS_READY && tt.type == t.type && !inRegion[t.row][t.col + 1]) {
                normalClickTile(tt);
            }
        }
        if (t.row - 1 >= 0) {// 上
            Tile tt = tiles[t.row - 1][t.col];
            if (tt != null && tt.status == STATUS_READY && tt.type == t.type && !inRegion[t.row - 1][t.col]) {
                normalClickTile(tt);
            }
        }
        if (t.row + 1 < tiles.length) {// 下
            Tile tt = tiles[t.row + 1][t.col];
            if (tt != null && tt.status == STATUS_READY && tt.type == t.type && !inRegion[t.row + 1][t.col]) {
                normalClickTile(tt);
            }
        }
    }

    /**
     * 以点击位置为中心, 逐圈向外遍历已标记的区域
     * @param t_temp
     * @return
     */
    private int fastClick(Tile t_temp) {
        int row = t_temp.row;
        int col = t_temp.col;

        boolean b_top = false; // 遍历到顶端置为true
        boolean b_left = false; // 遍历到左侧置为true
        boolean b_bottom = false; // 遍历到底部置为true
        boolean b_right = false;  // 遍历到右侧置为true

        int radius = 1;// 当前遍历的圈半径
        int findAll = 1;// 遍历点击到的数量
        while (!b_top || !b_left || !b_bottom || !b_right) {
            int num = 0;
            int top = row - radius >= 0 ? row - radius : 0;
            int left = col - radius >= 0 ? col - radius : 0;
            int bottom = row + radius >= tiles.length ? tiles.length - 1 : row + radius;
            int right = col + radius >= tiles[0].length ? tiles[0].length - 1 : col + radius;

            // 上边
            if (b_top) {
                if (!b_left && inRegion[top][left]) {
                    if (!inRegion[top + 1][left] && !inRegion[top][left + 1]) {
                        inRegion[top][left] = false;
                    } else {
                        num++;
                    }
                }
            } else {
                for (int i = left; i < right; i++) {
                    if (inRegion[top][i]) {
                        if (!inRegion[top + 1][left] && !inRegion[top][left + 1]) {
                            inRegion[top][i] = false;
                        } else {
                            num++;
                        }
                    }
                }
            }
            // 右边
            if (b_right) {
                if (!b_top && inRegion[top][right]) {
                    if (!inRegion[top + 1][right] && !inRegion[top][right - 1]) {
                        inRegion[top][right] = false;
                    } else {
                        num++;
                    }
                }
            } else {
                for (int i = top; i < bottom; i++) {
                    if (inRegion[i][right]) {
                        if (!inRegion[i + 1][right] && !inRegion[i][right - 1]) {
                            inRegion[i][right] = false;
                        } else {
                            num++;
                        }
                    }
                }
            }
            // 下边
            if (b_bottom) {
                if (!b_right && inRegion[bottom][right]) {
                    if (!inRegion[bottom - 1][right] && !inRegion[bottom][right - 1]) {
                        inRegion[bottom][right] = false;
                    } else {
                        num++;
                    }
                }
            } else {
                for (int i = right; i > right; i--) {
                    if (inRegion[bottom][i]) {
                        if (!inRegion[bottom][right - 1] && !inRegion[bottom - 1][right]) {
                            inRegion[bottom][i] = false;
                        } else {
                            num++;
                        }
                    }
                }
            }
            // 左边
            if (b_left) {
                if (!b_bottom && inRegion[bottom][left]) {
                    if (!inRegion[bottom - 1][left] && !inRegion[bottom][left + 1]) {
                        inRegion[bottom][left] = false;
                    } else {
                        num++;
                    }
                }
            } else {
                for (int i = bottom; i > top; i--) {
                    if (inRegion[i][left]) {
                        if (!inRegion[i - 1][left] && !inRegion[i][left + 1]) {
                            inRegion[i][left] = false;
                        } else {
                            num++;
                        }
                    }
                }
            }
            if (num == 0) {
                break;
            }
            findAll += num;
            b_top = top == 0;
            b_left = left == 0;
            b_bottom = bottom == tiles.length - 1;
            b_right = right == tiles[0].length - 1;
            radius++;
        }
        return findAll;
    }

    /**
     * Sets every mark false; does nothing before the marks exist.
     */
    public void clearTempData() {
        if (inRegion == null) {
            return;
        }
        for (int row = 0; row < tiles.length; row++) {
            for (int col = 0; col < tiles[0].length; col++) {
                inRegion[row][col] = false;
            }
        }
    }

    /**
     * Counts the cells marked in inRegion, which is the size of the last flooded region.
     */
    public int getClickedSize() {
        int s = 0;
        for (int row = 0; row < tiles.length; row++) {
            for (int col = 0; col < tiles[0].length; col++) {
                if (inRegion[row][col]) {
                    s++;
                }
            }
        }
        return s;
    }

    /**
     * 根据坐标获取图标类型
     *
     * @param x 行
     * @param y 列
     * @return
     */
    public int getTileType(int x, int y) {
        // Returns -1 when there is no board or the cell is off the board or empty; otherwise the
        // tile's type. x is the row and y the column.
        int ret = -1;
        if (tiles == null) {
            return ret;
        }
        if (x < 0 || x >= tiles.length || y < 0 || y >= tiles[0].length) {
            return ret;
        }
        Tile t = tiles[x][y];
        if (t == null) {
            return ret;
        } else {
            ret = t.type;
        }

        return ret;
    }

    /**
     * 判定点击坐标,是否为当前长按点击的连续同类区域
     *
     * @param x
     * @param y
     * @return
     */
    public boolean isInLongClickedArea(int x, int y) {
        if (tiles == null || inRegion == null) {
            return false;
        }
        // Reports whether the cell is marked in the most recent region, with x as row and y as
        // column; false with no board or outside it.
        boolean ret = false;
        if (x < 0 || x >= tiles.length || y < 0 || y >= tiles[0].length) {
            return ret;
        }
        ret = inRegion[x][y];
        return ret;
    }




//-----------------------------测试打印---------------------------------------------------------------------

    public void print(){
        // Logs one line of types per row; empty cells are skipped, so later types in a row shift
        // left in the output.
        for (int row = 0; row < tiles.length; row++) {
            StringBuilder sb = new StringBuilder();

            for (int col = 0; col < tiles[0].length; col++) {
                Tile t = tiles[row][col];
                if (t == null) {
                    continue;
                }
                sb.append(t.type).append(' ');
            }
            Log.d("Rintail", "row " + row + " " + sb.toString());
        }
        Log.d("Rintail",	"\n\n");
    }


}
