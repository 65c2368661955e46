/*
 * Runs the game's render loop on its own thread and turns touches into taps, long presses and
 * button presses for the GameController. The first surfaceChanged sizes the tiles, scales textures
 * and builds the background bitmap. Building it also lays out the cell rectangles, button
 * rectangles and score position in BubbleApplication. prepareGame then sets up the controller and
 * startGame starts GameThread. Each frame, drawFrame advances the controller and TextDrawer by the
 * elapsed seconds, applies the one pending touch from TouchEventPoster on the game thread, then
 * draws. The UI thread only posts touches and flips the pause flag; pauseLock, pauseGame and
 * drawing keep pausing and surface teardown in step with the loop.
 */
package com.telneria.bubble.engine;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.telneria.bubble.BubbleApplication;
import com.telneria.bubble.GamePreference;
import com.telneria.bubble.MainActivity;
import com.telneria.bubble.R;
import com.telneria.bubble.engine.model.BubbleTypes;
import com.telneria.bubble.engine.model.Grid;
import com.telneria.bubble.engine.model.ScoreNumber;
import com.telneria.bubble.engine.model.Tile;
import com.telneria.bubble.resources.Sound;
import com.telneria.bubble.resources.SoundManager;
import com.telneria.bubble.resources.Textures;

import java.util.Arrays;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Shared scratch rectangle, used as the source rectangle when button bitmaps are drawn into
     * the background.
     */
    private static final Rect tmpRect = new Rect();
    /**
     * Cleared of bitmap filtering and dithering for each frame; smoothFilter adds those flags plus
     * anti-aliasing for the one-time background build.
     */
    private DrawFilter fastDF;
    private DrawFilter smoothFilter;
    /**
     * While false, drawFrame draws nothing; set by surfaceChanged and onVisibilityChanged.
     */
    private boolean mVisibility;
    private GameThread thread;
    private SurfaceHolder surfaceHolder;
    private Context mContext;
    /**
     * Uptime of the previous drawn frame; the difference to the current frame gives the step, in
     * seconds, passed to the controller and the score drawer.
     */
    private long lastUpdateTime;
    private Object pauseLock = new Object();
    /**
     * Written from the UI thread by pauseGame and resumeGame; the game thread reads it under
     * pauseLock before each frame and waits while it is true.
     */
    private boolean pauseGame = false;
    // Set, under pauseLock, while the game thread draws a frame.
    private boolean drawing = false;
    /**
     * False after game over, so drawFrame stops drawing and onSingleTapUp ignores taps until
     * setupGame or continueGame sets it again.
     */
    private boolean isGameRunning;
    /**
     * Guards thread.start, because a Thread may be started only once and a second start throws
     * IllegalThreadStateException.
     */
    private boolean isThreadRunning = false;
    /**
     * Textures are scaled only on the first surfaceChanged for this view, so later size changes
     * reuse the first scale.
     */
    private boolean isBitmapLoaded;
    /**
     * True once surfaceChanged has run; until then setupGame leaves prepareGame to surfaceChanged,
     * because the cell rects and textures do not exist yet.
     */
    private boolean surfaceReady;
    private int windowWidth;
    private int windowHeight;
    /**
     * Cell rectangles indexed [row][col], row 0 at the top; every row has the same length, so
     * column bounds are checked against rects[0].
     */
    private Rect[][] rects;
    /**
     * Set on touch down; moves outside the buttons update the position, which onLongPress uses.
     */
    private long touchDownTime;
    private float touchDownX;
    private float touchDownY;
    private int tileSize;

    private MainActivity parentActivity;
    private GameController gameController;

    private SoundManager soundMgr;
    private boolean soundOn;

    private Paint textPaint;
    private TextDrawer mScoreDrawer;
    private TouchEventPoster mTouchEventPoster;
    /**
     * Gesture state, written by handleEvent on the game thread and read by drawFrame on that same
     * thread.
     */
    private boolean touchingScreen;
    private boolean onLongClicking;
    private boolean menuTouching;
    private boolean undoTouching;
    private boolean buttonPress;
    /**
     * Type of the tile whose long-press popup is shown, or -1 for none; the row and column are -1
     * until a long press lands on a cell.
     */
    private int lastSelectedType;
    private int lastSelectedRow;
    private int lastSelectedCol;

    public GameView(Context context) {
        super(context);

        setFocusable(true);
        setFocusableInTouchMode(true);

        initParameters(context);
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setFocusable(true);
        setFocusableInTouchMode(true);

        initParameters(context);
    }

    /**
     * Shared by both constructors: registers the surface callbacks, builds the draw filters,
     * paints and sound manager, and creates the controller and a GameThread that is started only
     * by startGame.
     */
    private void initParameters(Context context) {
        mContext = context;
        surfaceHolder = getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
        surfaceHolder.addCallback(this);
        fastDF = new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG, 0);
        smoothFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        // The same typeface serves the floating score texts and textPaint.
        Typeface mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/karr.ttf");
        mScoreDrawer = new TextDrawer(mTypeface);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setDither(true);
        textPaint.setTypeface(mTypeface);

        mTouchEventPoster = new TouchEventPoster();

        GamePreference preference = new GamePreference(context);
        // Read once here; setSoundOn changes it later.
        this.soundOn = preference.isSoundOn();
        soundMgr = new SoundManager(mContext);

        gameController = new GameController(this);
        thread = new GameThread();
        isBitmapLoaded = false;
        surfaceReady = false;

        this.isGameRunning = true;
    }

    public void setActivity(MainActivity ba) {
        this.parentActivity = ba;
    }

    private void enableContinue() {
        BubbleApplication.canContinue = true;
    }

    private void disableContinue() {
        BubbleApplication.canContinue = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // A zero size would give a zero tile size, so such calls are ignored.
        if (width <= 0 || height <= 0)
            return;

        windowWidth = width;
        this.surfaceHolder = holder;
        windowHeight = height;
        surfaceHolder.setFormat(format);
        // Textures and background depend on the first window size only.
        if (!isBitmapLoaded) {
            reloadBitmap(width, height);
            isBitmapLoaded = true;
        }

        // The first call with a mode already chosen (game_mode not -1) prepares the game, which
        // itself starts the loop. Any later call, such as after the surface is recreated, only
        // starts or resumes it.
        if (!surfaceReady && BubbleApplication.game_mode != -1) {
            prepareGame();
            surfaceReady = true;
        } else {
            startGame();
        }
        mVisibility = true;
        // Marked ready in both branches, so a later setupGame prepares at once.
        surfaceReady = true;
    }

    private void reloadBitmap(int width, int height) {
        // The shorter side decides the board: if side / 54 exceeds 12 (integer division, so side
        // of 702 or more) 12 tiles fit across, otherwise 10. For example 480 gives 48 px tiles and
        // 1080 gives 90 px.
        int window_length = width > height ? height : width;
        int tile_width = window_length / 54 > 12 ? window_length / 12
                : window_length / 10;
        this.tileSize = tile_width;

        Textures.scaledBubbleResources(tile_width, tile_width);
        // The highlight bitmap is 1.52 times the tile, e.g. a 48 px tile gives a 72 px light, so
        // it spills over the cell.
        Textures.scaleBubbleLightResources((int) (tile_width * 1.52f), (int) (tile_width * 1.52f));

        // Words and digits are scaled against a 480 x 800 reference layout, e.g. a 720 x 1280
        // window scales them by 1.5 and 1.6.
        Textures.scaleWordResources(windowWidth / 480f, windowHeight / 800f);
        Textures.scaleScoreNumberResources(windowWidth / 480f, windowHeight / 800f);

        // The background is built only when missing or recycled; building it also fills
        // BubbleApplication.rects, the button rects and the score text position.
        if (Textures.background == null || Textures.background.isRecycled())
            Textures.background = createBackgroundBitmap(tile_width);

        // Read after the build above; if the background already existed, the rects from that
        // earlier build are reused.
        rects = BubbleApplication.rects;
    }

    public Rect getCellRect(int row, int col) {
        // Returns null for any cell outside the grid instead of throwing.
        if (row < 0 || row >= rects.length)
            return null;
        if (col < 0 || col >= rects[0].length)
            return null;

        return rects[row][col];
    }

    /**
     * Starts a new game of the given mode: scores go to zero, the continue flag is set and the
     * button flags are cleared.
     */
    public void setupGame(int model) {
        BubbleApplication.gameScore = 0;
        BubbleApplication.showingScore = 0;
        BubbleApplication.game_mode = model;
        this.isGameRunning = true;
        menuTouching = false;
        undoTouching = false;
        enableContinue();

        // Only mode 1 gets a budget of 50 steps; the other modes leave stepsLeft as it is.
        if (model == 1) {
            BubbleApplication.stepsLeft = 50;
        }
        // When the surface is not ready yet, surfaceChanged calls prepareGame later.
        if (surfaceReady) {
            prepareGame();
        }
        initTouchEvent();
    }

    /**
     * Resumes the existing game without resetting score, grid or history.
     */
    public void continueGame() {
        this.isGameRunning = true;
        menuTouching = false;
        undoTouching = false;
        if (gameController == null)
            gameController = new GameController(this);

        resumeGame();
        initTouchEvent();
    }

    /**
     * Needs the textures and rects made by surfaceChanged, so it runs only once the surface has a
     * size.
     */
    private void prepareGame() {
        int bubble_length = Textures.getBubbleBitmap(BubbleTypes.TYPE_BLUE).getWidth();
        // Accelerations scale with the bubble size, e.g. a 48 px bubble gives 400 and 600 px per
        // second squared.
        gameController.setAccelerate(bubble_length / 0.12f,
                bubble_length / 0.08f);

        // Score popups rise at one bubble per 0.15 s, e.g. 320 px per second for a 48 px bubble.
        mScoreDrawer.setVelocity(0, bubble_length * -1 / 0.15f);

        // When continuing a saved game, the grid, history and score record are kept.
        if (!BubbleApplication.isContinuing) {
            gameController.setup(rects.length, rects[0].length);
            BubbleApplication.history.clear();
            BubbleApplication.scoreRecord.clear();
            // The starting score sits at the bottom of the record, so undoing the first scoring
            // move restores 0.
            BubbleApplication.scoreRecord.push(0);
        }

        // Each mode's label is right-aligned one cell width from the right edge. Mode 1 also
        // leaves room for two digit widths, where the steps left are drawn at tapmaxValueX.
        if (BubbleApplication.game_mode == 0) {
            BubbleApplication.modelTextX = windowWidth - rects[0][0].width()
                    - Textures.word_classic.getWidth();
        } else if (BubbleApplication.game_mode == 1) {
            BubbleApplication.modelTextX = windowWidth - rects[0][0].width()
                    - Textures.word_tap_max.getWidth() - Textures.scores[0].getWidth() * 2;
            BubbleApplication.tapmaxValueX = windowWidth - rects[0][0].width() - Textures.scores[0].getWidth() * 2;
        } else if (BubbleApplication.game_mode == 2) {
            BubbleApplication.modelTextX = windowWidth - rects[0][0].width()
                    - Textures.word_push_column.getWidth();
        }

        startGame();
    }

    /**
     * Restores the previous grid through the controller and the score that onSingleTapUp pushed
     * before adding the last gain. Steps come back one at a time but never above 50.
     */
    public void undo() {
        if (gameController != null) {
            gameController.reload();
            BubbleApplication.isGameOver = false;
            if (BubbleApplication.scoreRecord.size() > 0)
                BubbleApplication.gameScore = BubbleApplication.scoreRecord.pop();
            if (BubbleApplication.stepsLeft < 50) {
                BubbleApplication.stepsLeft++;
            }
        }
    }

    public void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
    }

    /**
     * Stops drawing and taps, clears the continue flag and hands over to the activity.
     */
    public void onGameOver() {
        this.isGameRunning = false;
        disableContinue();
        parentActivity.gameOver();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Nothing is drawn here; the game starts from surfaceChanged once the surface has a size.
        this.setFocusable(true);
        this.setVisibility(View.VISIBLE);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Pausing first makes the loop block after its current frame instead of starting another.
        pauseGame();
        // The surface is released once this returns, so a frame being drawn is waited for.
        synchronized (pauseLock) {
            while (drawing) {
                try {
                    // An interrupt here leaves the loop, which waits again while a frame is being
                    // drawn.
                    pauseLock.wait();
                } catch (InterruptedException e) {

                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The view leaves its window only when its activity goes, so its game thread ends here.
        thread.interrupt();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Hiding the view pauses the loop; showing it again lets the loop draw.
        this.mVisibility = (visibility == View.VISIBLE);

        if (!mVisibility) {
            pauseGame();
        } else {
            resumeGame();
        }
    }

    /**
     * Starts the thread only once; later calls only resume it.
     */
    public void startGame() {
        if (!isThreadRunning) {
            if (thread != null) {
                isThreadRunning = true;
                thread.start();
            }
        }

        resumeGame();
    }

    public void pauseGame() {
        pauseGame = true;
    }

    public void resumeGame() {
        // Notifies only when paused; the loop re-checks pauseGame under the lock, so a notify that
        // arrives before it waits is not lost.
        if (pauseGame) {
            pauseGame = false;
            synchronized (pauseLock) {
                pauseLock.notify();
            }
        }
    }

    class GameThread extends Thread {
        @Override
        public void run() {

            // Runs until the view leaves its window. Pausing blocks it on pauseLock instead of
            // ending it.
            for (; ; ) {
                long start = SystemClock.uptimeMillis();

                synchronized (pauseLock) {
                    // Set under the lock so surfaceDestroyed sees a frame in progress and waits
                    // for it.
                    drawing = !pauseGame;
                }
                if (drawing) {
                    drawFrame();
                }

                synchronized (pauseLock) {
                    drawing = false;
                    // Wakes surfaceDestroyed, which may be waiting for this frame to end, before
                    // this thread blocks while paused.
                    pauseLock.notifyAll();
                    while (pauseGame) {
                        try {
                            pauseLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }

                }
                // The end time is taken after any pause wait, so a frame that follows a pause gets
                // no extra sleep.
                long end = SystemClock.uptimeMillis();

                long delta = end - start;
                // keep each frame at least 20 ms long
                if (delta < 20L) {
                    try {
                        // Sleeps the rest of the 20 ms, e.g. a frame that took 8 ms sleeps 12 ms,
                        // which caps the loop at 50 frames per second.
                        Thread.sleep(20L - delta);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }
        }
    }

    private void drawFrame() {
        if (!mVisibility)
            return;
        if (!isGameRunning)
            return;
        if (gameController == null)
            return;

        // lockCanvas returns null while no surface is available; the frame is then skipped.
        Canvas canvas = getHolder().lockCanvas();

        if (canvas != null) {
            try {
                if (gameController != null) {

                    long nowFrameTime = SystemClock.uptimeMillis();
                    float elapsedS = (nowFrameTime - lastUpdateTime) / 1000f;
                    lastUpdateTime = SystemClock.uptimeMillis();

                    gameController.update(elapsedS);
                    mScoreDrawer.update(elapsedS);
                    // Touches are applied here on the game thread, so they change controller state
                    // between update and drawing, never in the middle of a frame.
                    mTouchEventPoster.handleEvent();

                    canvas.setDrawFilter(fastDF);// 设置快速绘图标志

                    canvas.drawBitmap(Textures.background, 0, 0, null);// 绘制背景

                    // Draw order is background, tiles, long-press overlay, score and mode label,
                    // then button halos on top.
                    gameController.draw(canvas); // 绘制各元素
                    if (onLongClicking) {
                        if (lastSelectedRow >= 0 && lastSelectedRow < rects.length) {
                            if (lastSelectedCol >= 0 && lastSelectedCol < rects[0].length) {
                                drawLongClickOverlay(canvas);
                            }
                        }
                    }
                    drawScoreAndModel(canvas);
                    if (menuTouching || undoTouching) {
                        drawHalo(canvas);
                    }
                }
            } finally {
                if (canvas != null) {
                    // The canvas is posted in finally so the surface is unlocked even if drawing
                    // throws.
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    private void drawLongClickOverlay(Canvas canvas) {
        if (rects == null || lastSelectedRow < 0 || lastSelectedRow >= rects.length || lastSelectedCol < 0
                || lastSelectedCol >= rects[0].length) {
            return;
        }
        // This local shadows the field; the field holds the type whose popup is already shown, and
        // the comparison below uses it.
        int lastSelectedType = gameController.getTileType(lastSelectedRow, lastSelectedCol);
        if (lastSelectedType == -1) {
            return;
        }
        float alertx = rects[lastSelectedRow][lastSelectedCol].left;
        // The popup sits 1.5 tiles above the pressed cell.
        float alerty = rects[lastSelectedRow][lastSelectedCol].top - tileSize * 1.5f;
        // A new popup is created only when the long press leaves the highlighted area or lands on
        // another type. Otherwise the tiles marked in inRegion with status READY get their
        // highlight bitmap.
        if (gameController != null
                && (!gameController.isInLongClickedArea(lastSelectedRow, lastSelectedCol) || lastSelectedType != this.lastSelectedType)) {
            if (gameController != null) {
                int combo = gameController.getComboNumber(lastSelectedRow, lastSelectedCol);
                int score = getScore(combo);
                this.lastSelectedType = lastSelectedType;
                // In the last column the popup shifts left 1.5 tiles to stay on screen, e.g.
                // column 9 of 10.
                if (lastSelectedCol > rects[0].length - 2)
                    alertx -= tileSize * 1.5f;
                mScoreDrawer.addLongClickScore(alertx, alerty, score, lastSelectedType);
            } else if (this.lastSelectedType != -1) {
                mScoreDrawer.moveLongClick(alertx, alerty);
            }
        } else {
            // inRegion marks the cells of the pressed group; origin_tiles uses the same indices,
            // and each tile's own row and column pick its rect.
            boolean[][] inRegion = gameController.inRegion;
            if (inRegion != null) {
                for (int i = 0; i < inRegion.length; i++) {
                    for (int j = 0; j < inRegion[0].length; j++) {
                        if (inRegion[i][j]) {
                            Tile t = BubbleApplication.origin_tiles[i][j];
                            if (t != null && t.status == GameController.STATUS_READY) {
                                Rect rect = rects[t.row][t.col];
                                Bitmap light_bitmap = Textures.getBubbleLightBitmap(t.type);
                                // The light bitmap is larger than the cell, so this offset is
                                // negative and centres it, e.g. a 72 px light over a 48 px cell
                                // starts 12 px up and left.
                                float tmpx = rect.left
                                        + (rect.width() - light_bitmap
                                        .getWidth()) / 2f;
                                float tmpy = rect.top
                                        + (rect.height() - light_bitmap
                                        .getHeight()) / 2f;
                                if (light_bitmap != null)
                                    canvas.drawBitmap(light_bitmap, tmpx, tmpy,
                                            null);
                            }
                        }
                    }
                }
            }
        }
    }

    private void drawScoreAndModel(Canvas canvas) {
        drawScore(canvas);
        // Mode 1 shows its label plus the steps left, mode 2 its own label, and any other mode the
        // classic label.
        if (BubbleApplication.game_mode == 1) {
            canvas.drawBitmap(Textures.word_tap_max, BubbleApplication.modelTextX,
                    BubbleApplication.scoreTextY, null);
            ScoreNumber.drawNumber(BubbleApplication.stepsLeft,
                    BubbleApplication.tapmaxValueX,
                    BubbleApplication.scoreTextY, canvas, null);
        } else if (BubbleApplication.game_mode == 2) {
            canvas.drawBitmap(Textures.word_push_column, BubbleApplication.modelTextX,
                    BubbleApplication.scoreTextY, null);
        } else {
            canvas.drawBitmap(Textures.word_classic, BubbleApplication.modelTextX,
                    BubbleApplication.scoreTextY, null);
        }
        // Once the long press has ended, a popup still showing is released before the drawer
        // draws.
        if (!onLongClicking) {
            if (mScoreDrawer.longClickScoreShowing) {
                mScoreDrawer.releaseLongClick();
            }
        }
        mScoreDrawer.draw(canvas);
    }

    private void drawScore(Canvas canvas) { // 绘制积分
        // The shown score chases the real one each frame: a gap above 54 closes by a sixth, a gap
        // of 10 to 54 by 9, a smaller gap at once. For example, a 30 point gap goes 9, 9, 9, then
        // 3.
        if (BubbleApplication.showingScore >= BubbleApplication.gameScore) {
            int differ = BubbleApplication.showingScore - BubbleApplication.gameScore;
            if (differ > 54) {
                BubbleApplication.showingScore -= differ / 6;
            } else if (differ > 9) {
                BubbleApplication.showingScore -= 9;
            } else {
                BubbleApplication.showingScore -= differ;
            }
        } else if (BubbleApplication.showingScore < BubbleApplication.gameScore) {
            int differ = BubbleApplication.gameScore - BubbleApplication.showingScore;
            if (differ > 54) {
                BubbleApplication.showingScore += differ / 6;
            } else if (differ > 9) {
                BubbleApplication.showingScore += 9;
            } else {
                BubbleApplication.showingScore += differ;
            }
        }
        ScoreNumber.drawNumber(BubbleApplication.showingScore, BubbleApplication.scoreTextX,
                BubbleApplication.scoreTextY, canvas, null);
    }

    /**
     * The halo bitmap is stretched over whichever button the finger is still on.
     */
    private void drawHalo(Canvas canvas) {
        if (menuTouching) {
            canvas.drawBitmap(Textures.menu_halo, null,
                    BubbleApplication.menuRectf, null);
        }
        if (undoTouching) {
            canvas.drawBitmap(Textures.menu_halo, null, BubbleApplication.undoRectf, null);
        }
    }

    /**
     * dispatch touch event
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs on the UI thread and only posts the event; the game thread handles it in its next
        // frame.
        if (gameController == null || mTouchEventPoster == null)
            return true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Clears long-press state so a new press starts fresh.
                initTouchEvent();
                mTouchEventPoster.postEvent(TouchEventPoster.EVENT_TOUCH_DOWN, event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                mTouchEventPoster.postEvent(TouchEventPoster.EVENT_TOUCH_MOVE, event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                mTouchEventPoster.postEvent(TouchEventPoster.EVENT_TOUCH_UP, event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_CANCEL:
                mTouchEventPoster.postEvent(TouchEventPoster.EVENT_TOUCH_CANCEL, event.getX(), event.getY());
                break;
            // Actions without a case, such as a second finger's down or up, whose action value
            // also carries a pointer index, reset the touch state and are not consumed.
            default:
                initTouchEvent();
                return false;
        }
        return true;
    }

    /**
     * Leaves menuTouching and undoTouching alone; setupGame and continueGame clear those.
     */
    private void initTouchEvent() {
        touchingScreen = false;
        buttonPress = false;
        onLongClicking = false;
        lastSelectedType = -1;
        lastSelectedRow = -1;
        lastSelectedCol = -1;
    }

    private void backToMain() {
        parentActivity.showMainUi();
    }

    /**
     * Runs on the game thread from handleEvent. It returns false only when no game is running, and
     * true whether or not a tile was hit.
     */
    public boolean onSingleTapUp(float x, float y) {
        if (gameController == null || !isGameRunning)
            return false;
        Grid p = getPosiibleClickedPoint(x, y);
        if (p != null) {
            // The type is read before onClick, which acts on the tapped group.
            int type = gameController.getTileType(p.row, p.col);
            int combo = gameController.onClick(p.row, p.col);
            // Only a group of two or more scores, e.g. a combo of 2 scores 19 and a combo of 3
            // scores 48.
            if (combo >= 2) {
                if (soundOn) {
                    soundMgr.playSound(Sound.getSoundByType(type));
                }
                int score = getScore(combo);
                // The score before the gain is pushed so undo can restore it.
                BubbleApplication.scoreRecord.push(BubbleApplication.gameScore);
                BubbleApplication.gameScore += score;
                if (BubbleApplication.game_mode == 1) {
                    BubbleApplication.stepsLeft--;
                    // In mode 1 the step that brings the count to zero ends the game.
                    if (BubbleApplication.stepsLeft <= 0) {
                        onGameOver();
                    }
                }

                float alertx = x;
                float alerty = y - tileSize;
                // In the three rightmost columns the popup moves two tiles left, e.g. columns 7 to
                // 9 of a 10-column grid; the col >= 4 test keeps narrow grids from shifting.
                if (p.col >= 4 && p.col > rects[0].length - 4)
                    alertx -= tileSize * 2;
                mScoreDrawer.addScore(alertx, alerty, score, type);
            }
        }
        return true;
    }

    /**
     * Called on each frame while a press is held, so the selection follows the last position
     * recorded by a move.
     */
    public void onLongPress(float x, float y) {
        Grid p = getPosiibleClickedPoint(x, y);
        if (p != null) {
            if (p.row >= 0 && p.row < rects.length) {
                if (p.col >= 0 && p.col < rects[0].length) {
                    lastSelectedRow = p.row;
                    lastSelectedCol = p.col;
                    onLongClicking = true;
                }
            }
        }
    }

    /**
     * Does nothing unless a long press is active.
     */
    private void releaseLongClick() {
        if (mScoreDrawer != null && onLongClicking) {
            onLongClicking = false;
            mScoreDrawer.releaseLongClick();
        }
    }

    /**
     * decide which tile should be clicked, if clicked area doesn't exactly hit
     * an enable tile, the nearest selectable neighbour is taken instead
     *
     * @param x
     * @param y
     * @return if there is no tile selectable, return null; if the exactly point
     * is an enable tile, return its position; if not, return the position
     * of the nearest selectable neighbour
     */
    private Grid getPosiibleClickedPoint(float x, float y) {
        if (rects == null)
            return null;

        if (gameController == null)
            return null;

        int clickedRow = -1;
        int clickedCol = -1;
        // Below the top of the last row counts as the last row; otherwise the row lies strictly
        // between two row tops. A point above the grid or exactly on a row top leaves -1.
        if (y > rects[rects.length - 1][0].top) {
            clickedRow = rects.length - 1;
        } else {
            for (int i = 1; i < rects.length; i++) {
                if (y > rects[i - 1][0].top && y < rects[i][0].top) {
                    clickedRow = i - 1;
                    break;
                }
            }
        }

        // Left of the grid snaps to column 0 and right of the last column's left edge to the last
        // column; a point exactly on a left edge leaves -1.
        if (x < rects[0][0].left) {
            clickedCol = 0;
        } else if (x > rects[0][rects[0].length - 1].left) {
            clickedCol = rects[0].length - 1;
        } else {
            for (int i = 1; i < rects[0].length; i++) {
                if (x > rects[0][i - 1].left && x < rects[0][i].left) {
                    clickedCol = i - 1;
                    break;
                }
            }
        }

        // A miss on an unselectable cell falls back to its nearest selectable neighbour.
        if (gameController.isTileSelectable(clickedRow, clickedCol)) {
            return new Grid(clickedRow, clickedCol);
        } else {
            return neiborClickable(clickedRow, clickedCol, x, y);
        }
    }

    /**
     * Looks at the four neighbours in the order left, right, up, down, and returns the nearest
     * selectable one whose centre is closer to the touch than 0.9 of a cell width (43.2 px for a
     * 48 px cell). Returns null when there is none.
     */
    private Grid neiborClickable(int row, int col, float x, float y) {
        float[] arr = new float[4];
        // -4 marks a neighbour that is off the grid or too far away; the search below skips any
        // value not above zero.
        Arrays.fill(arr, -4);
        int[] rows = new int[4];
        rows[0] = row;
        rows[1] = row;
        rows[2] = row - 1;
        rows[3] = row + 1;
        int[] cols = new int[4];
        cols[0] = col - 1;
        cols[1] = col + 1;
        cols[2] = col;
        cols[3] = col;

        if (col - 1 >= 0 && row >= 0 && row < rects.length) {
            Rect g = rects[row][col - 1];
            float centerX = (g.left + g.right) / 2f;
            float centerY = (g.top + g.bottom) / 2f;
            float dx = (centerX - x);
            float dy = (centerY - y);
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            if (distance < g.width() * 0.9f) {
                arr[0] = distance;
            }
        }

        if (col + 1 < rects[0].length && row >= 0 && row < rects.length) {
            Rect g = rects[row][col + 1];
            float centerX = (g.left + g.right) / 2f;
            float centerY = (g.top + g.bottom) / 2f;
            float dx = (centerX - x);
            float dy = (centerY - y);
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            if (distance < g.width() * 0.9f) {
                arr[1] = distance;
            }
        }

        if (row - 1 >= 0 && col >= 0 && col < rects[0].length) {
            Rect g = rects[row - 1][col];
            float centerX = (g.left + g.right) / 2f;
            float centerY = (g.top + g.bottom) / 2f;
            float dx = (centerX - x);
            float dy = (centerY - y);
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            if (distance < g.width() * 0.9f) {
                arr[2] = distance;
            }
        }

        if (row + 1 < rects.length && col >= 0 && col < rects[0].length) {
            Rect g = rects[row + 1][col];
            float centerX = (g.left + g.right) / 2f;
            float centerY = (g.top + g.bottom) / 2f;
            float dx = (centerX - x);
            float dy = (centerY - y);
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            if (distance < g.width() * 0.9f) {
                arr[3] = distance;
            }
        }

        // The unsorted copy maps each sorted distance back to its neighbour index.
        float[] original = new float[arr.length];
        for (int i = 0; i < arr.length; i++) {
            original[i] = arr[i];
        }

        // Bubble sort ascending, so nearer neighbours are tried first.
        for (int i = 0; i < arr.length; i++) {
            for (int j = arr.length - 1; j > i; j--) {
                if (arr[j - 1] > arr[j]) {
                    float tmp = arr[j - 1];
                    arr[j - 1] = arr[j];
                    arr[j] = tmp;
                }
            }
        }


        for (int i = 0; i < arr.length; i++) {
            float distance = arr[i];
            if (distance <= 0) {
                continue;
            }

            for (int k = 0; k < original.length; k++) {
                // Distances within 0.01 count as equal, so tied neighbours are tried in the order
                // left, right, up, down.
                if (Math.abs(distance - original[k]) < 0.01f) {
                    if (gameController.isTileSelectable(rows[k], cols[k])) {
                        return new Grid(rows[k], cols[k]);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Composes the full-window background once: stretched backdrop, menu and undo buttons, bottom
     * bar, tiled grid, top bar and score word. As it lays these out, it stores the cell rects,
     * button rects and score text position in BubbleApplication for drawing and hit tests.
     */
    private Bitmap createBackgroundBitmap(int tileSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false keeps the resources at their stored pixel size, since each is scaled here
        // by its own matrix.
        options.inScaled = false;
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Resources res = getResources();
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        Bitmap ret = Bitmap.createBitmap(windowWidth, windowHeight,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(ret);
        canvas.setDrawFilter(smoothFilter);

        Bitmap background = BitmapFactory.decodeResource(res,
                R.drawable.background, options);

        Matrix matrix = new Matrix();
        matrix.setScale(windowWidth * 1.0f / background.getWidth(),
                windowHeight * 1.0f / background.getHeight());

        canvas.drawBitmap(background, matrix, paint);

        // draw bottom buttons
        Bitmap button_menu = BitmapFactory.decodeResource(res,
                R.drawable.menu_normal, options);
        // The buttons are 3/7 of the window width wide and 4/21 of it high, e.g. 205.7 x 91.4 px
        // at 480 wide.
        float button_width = windowWidth * 3f / 7f;
        float button_height = button_width * 4f / 9f;

        RectF menuRectf = new RectF();
        // The buttons sit side by side on the bottom edge with a margin of a sixth of their width,
        // e.g. at 480 wide menu spans 34.3 to 240 and undo 240 to 445.7.
        menuRectf.left = button_width / 6f;
        menuRectf.top = windowHeight - button_height;
        menuRectf.right = menuRectf.left + button_width;
        menuRectf.bottom = windowHeight;
        tmpRect.set(0, 0, button_menu.getWidth(), button_menu.getHeight());
        canvas.drawBitmap(button_menu, tmpRect, menuRectf, paint);
        BubbleApplication.menuRectf = menuRectf;

        Bitmap button_undo = BitmapFactory.decodeResource(res,
                R.drawable.undo_normal, options);
        RectF undoRectf = new RectF();
        undoRectf.left = windowWidth - button_width * 7f / 6f;
        undoRectf.top = windowHeight - button_height;
        undoRectf.right = windowWidth - button_width / 6f;
        undoRectf.bottom = windowHeight;
        tmpRect.set(0, 0, button_undo.getWidth(), button_undo.getHeight());
        canvas.drawBitmap(button_undo, tmpRect, undoRectf, paint);
        BubbleApplication.undoRectf = undoRectf;

        Bitmap bar = BitmapFactory
                .decodeResource(res, R.drawable.bar, options);

        float bar_scale = windowWidth * 1.0f / bar.getWidth();
        // bar_overlay is 14 bar pixels scaled to the window; the bar overlaps by that much what
        // lies above and below it.
        float bar_overlay = 14.0f * bar_scale;
        float bar_height = bar.getHeight() * bar_scale;

        matrix.setScale(bar_scale, bar_scale);
        // The bottom bar ends bar_overlay below the top of the buttons.
        matrix.postTranslate(0, undoRectf.top - bar.getHeight() * bar_scale + bar_overlay);
        canvas.drawBitmap(bar, matrix, paint);

        float bar_mid_height = bar_height - 2.0f * bar_overlay;

        // draw grids
        float gh = undoRectf.top - Textures.word_tap_max.getHeight() - bar_height
                + bar_overlay;
        int m = (int) (gh / tileSize);
        int n = (windowWidth) / tileSize;
        RectF gridRect = new RectF();

        // The grid's bottom lies bar_overlay below the top of the bottom bar.
        gridRect.bottom = undoRectf.top - bar_mid_height;
        gridRect.top = gridRect.bottom - tileSize * m;
        gridRect.left = (windowWidth - n * tileSize) / 2f;
        gridRect.right = gridRect.left + n * tileSize;
        initCellRects(m, n, (int) gridRect.left,
                (int) (gridRect.bottom - tileSize * m), tileSize);

        Bitmap grid = BitmapFactory.decodeResource(res, R.drawable.grid, options);

        // The grid pattern is scaled to two by two cells and repeated by the shader across a
        // grid-sized bitmap, so it starts aligned with the first cell.
        Bitmap gridTile = Bitmap.createScaledBitmap(grid, tileSize * 2, tileSize * 2, true);

        BitmapShader bitmap_shader = new BitmapShader(gridTile,
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        paint.setShader(bitmap_shader);
        Bitmap square = Bitmap.createBitmap((int) gridRect.width(),
                (int) gridRect.height(), Bitmap.Config.ARGB_8888);
        Canvas tmpCanvas = new Canvas(square);
        tmpCanvas.drawPaint(paint);
        tmpCanvas.save();
        canvas.drawBitmap(square, gridRect.left, gridRect.top, null);

        matrix.setScale(bar_scale, bar_scale);
        // The top bar overlaps the grid's top edge by bar_overlay.
        matrix.postTranslate(0,
                gridRect.top - bar_height + bar_overlay);
        canvas.drawBitmap(bar, matrix, null);

        Bitmap score = BitmapFactory.decodeResource(res,
                R.drawable.word_score, options);
        matrix.setScale(windowWidth / 480f, windowHeight / 800f);
        matrix.postTranslate(tileSize, gridRect.top - bar_height + 2.0f * bar_overlay - Textures.word_tap_max.getHeight());
        // Score digits start 81/480 of the window width after one tile, e.g. 48 + 81 = 129 at 480
        // wide; scoreTextY is shared with the mode labels.
        BubbleApplication.scoreTextX = tileSize + windowWidth * 81f / 480f;
        BubbleApplication.scoreTextY = gridRect.top - bar_height + 2.0f * bar_overlay - Textures.word_tap_max.getHeight();
        canvas.drawBitmap(score, matrix, paint);

        // The decoded sources and the grid bitmaps are no longer needed once drawn into ret, which
        // is the only bitmap kept.
        if (grid != null && !grid.isRecycled()) {
            grid.recycle();
        }
        if (gridTile != null && !gridTile.isRecycled()) {
            gridTile.recycle();
        }
        if (square != null && !square.isRecycled()) {
            square.recycle();
        }
        if (background != null && !background.isRecycled()) {
            background.recycle();
        }
        if (button_undo != null && !button_undo.isRecycled()) {
            button_undo.recycle();
        }
        if (button_menu != null && !button_menu.isMutable()) {
            button_menu.recycle();
        }
        if (score != null && !score.isRecycled()) {
            score.recycle();
        }
        if (bar != null && !bar.isRecycled()) {
            bar.recycle();
        }
        return ret;
    }

    /**
     * Builds the grid row-major, cell (i, j) one tile per step from the origin, e.g. a 48 px tile
     * at left 0, top 100 puts (2, 3) at 144, 196 to 192, 244.
     */
    private void initCellRects(int row, int col, int left, int top, int tileSize) {
        BubbleApplication.rects = new Rect[row][col];
        for (int i = 0; i < row; i++) {
            for (int j = 0; j < col; j++) {
                Rect r = new Rect();
                r.left = left + tileSize * j;
                r.top = top + tileSize * i;
                r.right = r.left + tileSize;
                r.bottom = r.top + tileSize;
                BubbleApplication.rects[i][j] = r;
            }
        }
    }

    /**
     * Grows fast with the combo: 2 gives 19, 3 gives 48, 4 gives 99.
     */
    private final static int getScore(int combo) {
        return (combo * 2) * (combo) + combo * combo * combo + 3;// n^3 + 2n^2 + 3
    }

    /**
     * Single-slot mailbox between the UI thread and the game thread. onTouchEvent stores only the
     * latest event, and handleEvent consumes it once per frame on the game thread. An event not
     * yet handled is overwritten by the next one, so a down and an up that arrive within one frame
     * leave only the up. Posting waits while an event is handled, so clearing the slot after it
     * never drops a newer one.
     */
    private class TouchEventPoster {
        /**
         * EVENT_INVALID marks an empty slot.
         */
        private static final int EVENT_INVALID = 0;
        private static final int EVENT_TOUCH_DOWN = 1;
        private static final int EVENT_TOUCH_MOVE = 2;
        private static final int EVENT_TOUCH_UP = 3;
        private static final int EVENT_TOUCH_CANCEL = 4;

        private int mEvent;
        private float mX, mY;

        public TouchEventPoster() {
            mEvent = EVENT_INVALID;
        }

        /**
         * Overwrites any event not yet handled with this one.
         */
        public synchronized void postEvent(int event, float x, float y) {
            mEvent = event;
            mX = x;
            mY = y;
        }

        public synchronized void handleEvent() {
            if (mEvent != EVENT_INVALID) {
                switch (mEvent) {
                    case EVENT_TOUCH_DOWN:
                        // A press starting on the menu button counts as a menu press even if the
                        // undo rect also contains it.
                        touchingScreen = true;
                        touchDownTime = SystemClock.uptimeMillis();
                        touchDownX = mX;
                        touchDownY = mY;
                        if (BubbleApplication.menuRectf != null
                                && BubbleApplication.menuRectf.contains(touchDownX, touchDownY)) {
                            menuTouching = true;
                        } else if (BubbleApplication.undoRectf != null
                                && BubbleApplication.undoRectf.contains(touchDownX, touchDownY)) {
                            undoTouching = true;
                        }
                        buttonPress = menuTouching || undoTouching;
                        break;
                    case EVENT_TOUCH_MOVE:
                        // While a button is pressed, a move only tracks whether the finger is
                        // still over it; once it leaves, the flag stays false and later moves
                        // update the long-press position.
                        if (menuTouching) {
                            menuTouching = BubbleApplication.menuRectf != null
                                    && BubbleApplication.menuRectf.contains(mX, mY);
                        } else if (undoTouching) {
                            undoTouching = BubbleApplication.undoRectf != null
                                    && BubbleApplication.undoRectf.contains(mX, mY);
                        } else {
                            touchDownX = mX;
                            touchDownY = mY;
                        }
                        break;
                    case EVENT_TOUCH_UP:
                        // A button acts only if the release is inside it.
                        if (menuTouching) {
                            if (BubbleApplication.menuRectf != null
                                    && BubbleApplication.menuRectf.contains(mX, mY)) {
                                if (parentActivity != null) {
                                    backToMain();
                                }
                            }
                            menuTouching = false;
                            break;
                        } else if (undoTouching) {
                            if (BubbleApplication.undoRectf != null
                                    && BubbleApplication.undoRectf.contains(mX, mY)) {
                                undo();
                            }
                            undoTouching = false;
                            break;
                        }
                        // A press that started on a button and left it ends here too.
                        if (buttonPress) {
                            break;
                        }
                        // a release outside the buttons ends the gesture below
                    case EVENT_TOUCH_CANCEL:
                        // A cancel ends the gesture the same way as a release outside the buttons:
                        // an active long press releases its popup, otherwise the position counts
                        // as a tap.
                        touchingScreen = false;
                        menuTouching = false;
                        undoTouching = false;
                        if (onLongClicking) {
                            releaseLongClick();
                            onLongClicking = false;
                        } else {
                            onSingleTapUp(mX, mY);
                        }
                        break;
                }
                mEvent = EVENT_INVALID;
            } else {
                // With no new event, a touch held for more than 500 ms that did not start on a
                // button counts as a long press. onLongPress then runs on every frame while the
                // finger stays down, using the position last updated by a move.
                if (touchingScreen) {
                    if (!buttonPress) {
                        long current = SystemClock.uptimeMillis();
                        if (current - touchDownTime > 500) {
                            onLongPress(touchDownX, touchDownY);
                        }
                    }
                }
            }
        }
    }

}
