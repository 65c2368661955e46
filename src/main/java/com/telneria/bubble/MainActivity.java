/*
 * Runs the bubble game's single screen, switching one of five views (loading, main menu, game,
 * game-over dialog, high scores) into place by showing or hiding layouts in the same window. The
 * status field records the current view, and each onShow method hides the other layouts before
 * building its own. Game events and timers reach it through a Handler, so onShowMainUi and
 * onGameOver run on the main thread. High scores are read and written per game mode through
 * GamePreference, and the classic score can be sent to the game center, whose leader board opens
 * as a separate activity.
 */
package com.telneria.bubble;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.doodlemobile.gamecenter.GameCenterActivity;
import com.doodlemobile.gamecenter.ScoreSubmit;
import com.doodlemobile.gamecenter.model.GameCenterPrefences;
import com.telneria.bubble.engine.GameView;

public class MainActivity extends BaseActivity {
	
	/**
	 * Values of status; each onShow method sets the matching one after building its view, and the
	 * deactive methods compare against it to decide whether to clear a layout.
	 */
	private static final int STATUS_MAIN = 0;
	private static final int STATUS_GAME = 1;
	private static final int STATUS_DIALOG = 2;
	private static final int STATUS_HIGH_SCORE = 3;
	private static final int STATUS_LOADING  = 4;
	
	/**
	 * Starts at 0 (STATUS_MAIN) until onCreate calls activeLoading, which sets STATUS_LOADING;
	 * otherwise only the four onShow methods change it.
	 */
	private int status;
	
	private RelativeLayout mainLayout;
	private RelativeLayout dialogLayout;
	private RelativeLayout highscoreLayout;
	
	/**
	 * True while the matching layout holds inflated children; set by the active method and reset
	 * when the deactive method removes the views.
	 */
	private boolean dialogLayoutLoaded = false;
	private boolean mainLayoutLoaded = false;
	private boolean highscoreLayoutLoaded = false;
	/**
	 * Stays true until the timed dismiss runs, so the loading layout is hidden even if status has
	 * already moved on.
	 */
	private boolean loadingShowing = false;

	private Dialog submitProgressDialog;
	
	/**
	 * Message codes for handler; only WHAT_SHOW_MAIN_UI, WHAT_GAME_OVER and WHAT_DISMISS_LOADING
	 * have a case there, and any other code falls to default and does nothing.
	 */
	public static final int WHAT_SHOW_MAIN_UI = 1;
	public static final int WHAT_GAME_OVER = 2;
	
	public static final int WHAT_FEATURE_SCREEN_ON = 3;
	public static final int WHAT_FEATURE_SCREEN_OFF = 4;
	public static final int WHAT_DISMISS_LOADING = 5;
	
	private GameView gameView;
	private View btn_continue = null;
	
	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * every message it handles runs there and may touch views.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_SHOW_MAIN_UI:
				onShowMainUi();
				break;
			case WHAT_GAME_OVER:
				onGameOver();
				break;
			case WHAT_DISMISS_LOADING:
				deactiveLoading();
				break;
			default:
				break;
			}
		};
	};
	
	public boolean getBoolean()
	{
		return false;
	}
	
    /**
     * Shows the loading layout first; the main menu is built only when the delayed dismiss message
     * arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        setupUI();
        activeLoading();
    }
    
    /**
     * A new intent brings back the main menu; if loading is still up, the later dismiss message
     * hides it through loadingShowing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
    	onShowMainUi();
    }
    
    /**
     * Caches the three layouts the screens inflate into; the game and loading layouts are looked
     * up by id each time.
     */
    private void setupUI()
    {
    	mainLayout = findViewById(R.id.layout_main);
    	dialogLayout = findViewById(R.id.dialog);
    	highscoreLayout = findViewById(R.id.layout_highscore);
    }
  
    
    private void activeLoading()
    {
    	findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
    	
    	status = STATUS_LOADING;
    	loadingShowing = true;
    	
    	// All three messages are queued at once with delays in milliseconds, so the loading screen
    	// lasts five seconds unless something shows the menu earlier.
    	handler.sendEmptyMessageDelayed(WHAT_FEATURE_SCREEN_ON, 800);
    	handler.sendEmptyMessageDelayed(WHAT_DISMISS_LOADING, 5000);
    	handler.sendEmptyMessageDelayed(WHAT_FEATURE_SCREEN_OFF, 7000);
    }
    
    private void deactiveLoading()
    {
    	// The flag covers the case where onNewIntent already set status to STATUS_MAIN: status is
    	// no longer loading, yet the loading layout is still visible.
    	if(status == STATUS_LOADING || loadingShowing)
    	{
	    	findViewById(R.id.layout_loading).setVisibility(View.GONE);
    	}
    	// Called before the flag is cleared; onShowMainUi does nothing when the menu is already
    	// showing, so a second dismissal is harmless.
    	onShowMainUi();
    	loadingShowing = false;
    }
    
    private void activeMainUI()
    {
    	// Removing the high score screen cancels the press on its back button, which shows the
    	// main screen from within the call that is removing it: the buttons are then in place.
    	if (mainLayoutLoaded)
    	{
    		return;
    	}
    	mainLayout.setVisibility(View.VISIBLE);
    	LayoutInflater layoutInflater  = getLayoutInflater();
    	layoutInflater.inflate(R.layout.main_ui, mainLayout);
    	
    	mainLayoutLoaded = true;
    	
    	// One halo view is shared by all five mode buttons and is moved onto whichever button is
    	// touched; the sound and leader board buttons share a second one.
    	final View halo = mainLayout.findViewById(R.id.button_halo);
    	final RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)halo.getLayoutParams();
    	
    	 btn_continue = mainLayout.findViewById(R.id.btn_continuious);
    	// Each button handles raw touches: DOWN shows the halo and presses the button, UP runs the
    	// action, MOVE presses it again if it was released, and any other action such as CANCEL
    	// releases it and hides the halo.
    	btn_continue.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					resetHalo(param, halo, R.id.btn_continuious);
					btn_continue.setPressed(true);
					break;
					
				case MotionEvent.ACTION_UP:
					btn_continue.setPressed(false);
					onContinueGame();
					break;
				case MotionEvent.ACTION_MOVE:
					if(!btn_continue.isPressed())
					{
						resetHalo(param, halo, R.id.btn_continuious);
						btn_continue.setPressed(true);
					}
					break;
				default:
					btn_continue.setPressed(false);
					halo.setVisibility(View.INVISIBLE);
					break;
				}
				return true;
			}
		});
    	// The continue button appears only when BubbleApplication.canContinue is true at the
    	// moment the menu is built.
    	btn_continue.setVisibility(BubbleApplication.canContinue ? View.VISIBLE:View.GONE);
    	
    	final View classic = mainLayout.findViewById(R.id.btn_classic);
    	classic.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					resetHalo(param, halo, R.id.btn_classic);
					classic.setPressed(true);
					break;
					
				case MotionEvent.ACTION_UP:
					
					classic.setPressed(false);
					// Mode numbers here match onGameOver's high score choice: 0 classic, 1 for the
					// time limit button, 2 for push column.
					onNewGame(0);
					break;
				case MotionEvent.ACTION_MOVE:
					if(!classic.isPressed())
					{
						resetHalo(param, halo, R.id.btn_classic);
						classic.setPressed(true);
					}
					break;
				default:
					classic.setPressed(false);
					halo.setVisibility(View.INVISIBLE);
					break;
				}
				
				return true;
			}
		});
    	
    	final View time_limit = mainLayout.findViewById(R.id.btn_time_limit);
    	time_limit.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					resetHalo(param, halo, R.id.btn_time_limit);
					time_limit.setPressed(true);
					break;
					
				case MotionEvent.ACTION_UP:
					time_limit.setPressed(false);
					onNewGame(1);
					break;
				case MotionEvent.ACTION_MOVE:
					if(!time_limit.isPressed())
					{
						resetHalo(param, halo, R.id.btn_time_limit);
						time_limit.setPressed(true);
					}
					break;
				default:
					time_limit.setPressed(false);
					halo.setVisibility(View.INVISIBLE);
					break;
				}
				
				return true;
			}
		});
    	
    	final View push_column = mainLayout.findViewById(R.id.btn_push_column);
    	push_column.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					resetHalo(param, halo, R.id.btn_push_column);
					push_column.setPressed(true);
					break;
					
				case MotionEvent.ACTION_UP:
					push_column.setPressed(false);
					onNewGame(2);
					break;
				case MotionEvent.ACTION_MOVE:
					if(!push_column.isPressed())
					{
						resetHalo(param, halo, R.id.btn_push_column);
						push_column.setPressed(true);
					}
					break;
				default:
					push_column.setPressed(false);
					halo.setVisibility(View.INVISIBLE);
					break;
				}
				
				return true;
			}
		});
    	
    	final View highscore = mainLayout.findViewById(R.id.btn_high_score);
    	highscore.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					resetHalo(param, halo, R.id.btn_high_score);
					highscore.setPressed(true);
					break;
					
				case MotionEvent.ACTION_UP:
					highscore.setPressed(false);
					onShowHighScoreUi();
					break;
				case MotionEvent.ACTION_MOVE:
					if(!highscore.isPressed())
					{
						resetHalo(param, halo, R.id.btn_high_score);
						highscore.setPressed(true);
					}
					break;
				default:
					highscore.setPressed(false);
					halo.setVisibility(View.INVISIBLE);
					break;
				}
				
				return true;
			}
		});
    	
    	final View btn_sound_halo = mainLayout.findViewById(R.id.btn_sound);
    	final RelativeLayout.LayoutParams sound_halo_param = (RelativeLayout.LayoutParams) btn_sound_halo.getLayoutParams();
    	btn_sound_halo.setVisibility(View.INVISIBLE);
    	
    	final View btn_leader_board = mainLayout.findViewById(R.id.btn_leader_board);
    	btn_leader_board.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					resetHalo(sound_halo_param, btn_sound_halo, R.id.btn_leader_board);
					btn_leader_board.setPressed(true);
					break;
					
				case MotionEvent.ACTION_UP:
					btn_leader_board.setPressed(false);
					// The halo is not hidden on UP because another activity opens; onResume hides
					// it when the menu comes back.
					showLeaderBoard();
					break;
				case MotionEvent.ACTION_MOVE:
					if(!btn_leader_board.isPressed())
					{
						resetHalo(sound_halo_param, btn_sound_halo, R.id.btn_leader_board);
						btn_leader_board.setPressed(true);
					}
					break;
				default:
					btn_leader_board.setPressed(false);
					btn_sound_halo.setVisibility(View.INVISIBLE);
					break;
				}
				
				return true;
			}
		});
    	
    	// The sound icon starts from the saved preference and is kept in step by onSoundClicked.
    	final GamePreference prefer = new GamePreference(this);
    	final View button_sound = mainLayout.findViewById(R.id.btn_sound_status);
    	if(prefer.isSoundOn())
    	{
    		button_sound.setBackgroundResource(R.drawable.button_sound_enabled);
    	}
    	else
    	{
    		button_sound.setBackgroundResource(R.drawable.button_sound_disabled);
    	}
    	
    	button_sound.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_UP is placed before default so it falls through: toggling sound keeps the
				// menu on screen, so the halo must be hidden here rather than by a screen change.
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					resetHalo(sound_halo_param, btn_sound_halo, R.id.btn_sound_status);
					button_sound.setPressed(true);
					break;
					
				case MotionEvent.ACTION_UP:
					button_sound.setPressed(false);
					onSoundClicked();
					// falls through to hide the halo
				default:
					button_sound.setPressed(false);
					btn_sound_halo.setVisibility(View.INVISIBLE);
					break;
				case MotionEvent.ACTION_MOVE:
					if(!button_sound.isPressed())
					{
						resetHalo(sound_halo_param, btn_sound_halo, R.id.btn_sound_status);
						button_sound.setPressed(true);
					}
					break;
				}
				
				return true;
			}
		});
    	
    	if(BubbleApplication.canContinue)
    	{
    		mainLayout.findViewById(R.id.btn_continuious).setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		mainLayout.findViewById(R.id.btn_continuious).setVisibility(View.GONE);
    	}
    }
    
    /**
     * addRule on the same params replaces the earlier ALIGN_LEFT and ALIGN_TOP anchors, so the
     * halo moves over the button whose id is passed, e.g. from btn_classic to btn_time_limit.
     */
    private void resetHalo(RelativeLayout.LayoutParams param, View halo, int parent)
    {
    	param.addRule(RelativeLayout.ALIGN_LEFT, parent);
		param.addRule(RelativeLayout.ALIGN_TOP, parent);
		halo.setLayoutParams(param);
		halo.setVisibility(View.VISIBLE);
    }
    
    /**
     * Runs before status changes, so status still names the screen being left: only when that
     * screen is the menu are its inflated children removed (to be rebuilt next time); otherwise
     * the layout is just hidden.
     */
    private void deactiveMainUi()
    {
    	if(status == STATUS_MAIN && mainLayoutLoaded && mainLayout != null)
    	{
    		mainLayoutLoaded = false;
    		mainLayout.removeAllViews();
    	}
    	if(mainLayout != null && mainLayout.getVisibility() == View.VISIBLE)
    	{
    		mainLayout.setVisibility(View.GONE);
    	}
    }
    
    /**
     * The GameView is made once and kept, so leaving the game only hides it and its state lasts
     * until a new or continued game.
     */
    private void activeGameUI()
    {
    	if(gameView == null)
    	{
    		RelativeLayout layout = findViewById(R.id.game_view);
    		gameView = new GameView(this);
    		gameView.setActivity(this);
    		layout.addView(gameView);
    	}
    	findViewById(R.id.game_view).setVisibility(View.VISIBLE);
    }
    
    private void deactiveGameUi()
    {   	
    	findViewById(R.id.game_view).setVisibility(View.GONE);
    }

    /**
     * Inflates the dialog afresh every time; onShowDialogUi calls this only when the dialog is not
     * already up, so children are not added twice.
     */
    private void activeDialogView()
    {
    	dialogLayout.setVisibility(View.VISIBLE);
    	LayoutInflater layoutInflater = getLayoutInflater();
    	layoutInflater.inflate(R.layout.dialog, dialogLayout);
    	
    	dialogLayoutLoaded = true;
    	
    	TextView tv_score = dialogLayout.findViewById(R.id.dialog_score);
    	tv_score.setTypeface(textTypeFace);
    	TextView tv_high_score = dialogLayout.findViewById(R.id.dialog_high_score);
    	tv_high_score.setTypeface(textTypeFace);
    	
    	// Looked up on the whole window, which finds the halo only because the dialog layout was
    	// inflated just above.
    	final View dialogHalo = findViewById(R.id.dialog_halo);
    	final RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)dialogHalo.getLayoutParams();
    	
    	final View btn_highscore = dialogLayout.findViewById(R.id.dialog_btn_high_score);
    	btn_highscore.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					resetHalo(param, dialogHalo, R.id.dialog_btn_high_score);
					btn_highscore.setPressed(true);
					break;
				case MotionEvent.ACTION_UP:
					btn_highscore.setPressed(false);
					onShowHighScoreUi();
					break;
				case MotionEvent.ACTION_MOVE:
					if(!btn_highscore.isPressed())
					{
						resetHalo(param, dialogHalo, R.id.dialog_btn_high_score);
						btn_highscore.setPressed(true);
					}
					break;
				default:
					dialogHalo.setVisibility(View.INVISIBLE);
					btn_highscore.setPressed(false);
					break;
				}
				
				return true;
			}
		});
    	
    	final View btn_paly_again = dialogLayout.findViewById(R.id.btn_play_again);
    	btn_paly_again.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					resetHalo(param, dialogHalo, R.id.btn_play_again);
					btn_paly_again.setPressed(true);
					break;
				case MotionEvent.ACTION_UP:
					btn_paly_again.setPressed(false);
					// Play again starts a new game in BubbleApplication.game_mode, the same mode
					// onGameOver used to pick the best score.
					onNewGame(BubbleApplication.game_mode);
					break;
				case MotionEvent.ACTION_MOVE:
					if(!btn_paly_again.isPressed())
					{
						resetHalo(param, dialogHalo, R.id.btn_play_again);
						btn_paly_again.setPressed(true);
					}
					break;
				default:
					dialogHalo.setVisibility(View.INVISIBLE);
					btn_paly_again.setPressed(false);
					break;
				}
				
				return true;
			}
		});
    }
    
    private void deactiveDialogView()
    {
    	if(status == STATUS_DIALOG && dialogLayoutLoaded && dialogLayout != null)
    	{
    		dialogLayout.removeAllViews();
    		dialogLayoutLoaded = false;
    	}

    	if(dialogLayout != null && dialogLayout.getVisibility() == View.VISIBLE)
    	{
    		dialogLayout.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Like the dialog, the high score view is inflated on each visit and removed by
     * deactiveHighScoreView when another screen is shown.
     */
    private void activeHighScoreView()
    {
    	highscoreLayout.setVisibility(View.VISIBLE);
    	LayoutInflater layoutInflater = getLayoutInflater();
    	layoutInflater.inflate(R.layout.highscore, highscoreLayout);
    	
    	highscoreLayoutLoaded = true;
    	Button btn_classic_score = highscoreLayout.findViewById(R.id.highscore_classic);
    	btn_classic_score.setTypeface(textTypeFace);
        
    	Button btn_time_limit_score = highscoreLayout.findViewById(R.id.highscore_time_limit);
    	btn_time_limit_score.setTypeface(textTypeFace);
    	
    	Button btn_push_column_score = highscoreLayout.findViewById(R.id.highscore_push_column);
    	btn_push_column_score.setTypeface(textTypeFace);
    	
    	final View highscore_halo = findViewById(R.id.highscore_halo);
    	final RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)highscore_halo.getLayoutParams();
    	
    	final View highscore_submit_score = findViewById(R.id.highscore_submit_score);
    	highscore_submit_score.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					resetHalo(param, highscore_halo, R.id.highscore_submit_score);
					highscore_submit_score.setPressed(true);
					break;
				case MotionEvent.ACTION_UP:
					highscore_submit_score.setPressed(false);
					onSubmitScore();
					break;
				case MotionEvent.ACTION_MOVE:
					if(!highscore_submit_score.isPressed())
					{
						resetHalo(param, highscore_halo, R.id.highscore_submit_score);
						highscore_submit_score.setPressed(true);
					}
					break;
				default:
					highscore_submit_score.setPressed(false);
					highscore_halo.setVisibility(View.INVISIBLE);
					break;
				}
				
				return true;
			}
		});
    	
    	// Here the halo is a view inside the high score layout, shown while the inset back button
    	// is held.
    	final View back_halo = highscoreLayout.findViewById(R.id.btn_back);
    	back_halo.setVisibility(View.INVISIBLE);
    	
    	final View btn_back = highscoreLayout.findViewById(R.id.btn_back_inset);
    	btn_back.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					back_halo.setVisibility(View.VISIBLE);
					break;
				case MotionEvent.ACTION_MOVE:
					if(back_halo.getVisibility() != View.VISIBLE)
					{
						back_halo.setVisibility(View.VISIBLE);
					}
					break;
				// Every action other than DOWN and MOVE, including UP and CANCEL, hides the halo
				// and returns to the menu.
				default:
					back_halo.setVisibility(View.INVISIBLE);
					onShowMainUi();
					break;
				}
				
				return true;
			}
		});
    	
    	// Scores are read when the view is built, so a new best only appears after the view is
    	// shown again.
    	GamePreference prefer = new GamePreference(this);
    	btn_classic_score.setText("Classic : " + prefer.getHighScore());
    	btn_time_limit_score.setText("Tap limit : " + prefer.getTimeLimitHighScore());
    	btn_push_column_score.setText("Push column : " + prefer.getPushColumnHighscore());
    }
    
    private void deactiveHighScoreView()
    {
    	if(status == STATUS_HIGH_SCORE && highscoreLayoutLoaded  && highscoreLayout != null)
    	{
    		
    		highscoreLayout.removeAllViews();
    		highscoreLayoutLoaded = false;
    	}
    	if(highscoreLayout != null && highscoreLayout.getVisibility() == View.VISIBLE)
    	{
    		highscoreLayout.setVisibility(View.GONE);
    	}
    }

    /**
     * Each onShow method works the same way: skip if already on that screen, hide or clear the
     * other three, build the new one, and only then set status, because the deactive methods test
     * the old status.
     */
    private void onShowMainUi()
    {
    	if(status != STATUS_MAIN)
    	{
	    	deactiveGameUi();
	    	deactiveDialogView();
	    	deactiveHighScoreView();
	    	
	    	activeMainUI();
	    	
	    	status = STATUS_MAIN;
    	}
    }
    
    private void onShowGameUi()
    {
    	if(status != STATUS_GAME)
    	{
	    	deactiveDialogView();
	    	deactiveMainUi();
	    	deactiveHighScoreView();
	    	
	    	activeGameUI();
	    	
	    	status = STATUS_GAME;
    	}
    }
    
    private void onShowDialogUi()
    {
    	if(status != STATUS_DIALOG)
    	{
	    	deactiveMainUi();
	    	deactiveGameUi();
	    	deactiveHighScoreView();
	    	
	    	activeDialogView();
	    	
	    	status = STATUS_DIALOG;
    	}
    }
    
    private void onShowHighScoreUi()
    {
    	if(status != STATUS_HIGH_SCORE)
    	{
	    	deactiveGameUi();
	    	deactiveMainUi();
	    	deactiveDialogView();
	    	
	    	activeHighScoreView();
	    	
	    	status = STATUS_HIGH_SCORE;
    	}
    }
    
    
    /**
     * When getBoolean returns true every key is consumed before the status switch is reached.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	if(getBoolean())
    	{
    		return true;
    	}
    	
    	switch (status) {
		// STATUS_MAIN falls through, so Back on the menu or the loading screen closes the
		// activity.
		case STATUS_MAIN:
			
		case STATUS_LOADING:
			if(keyCode == KeyEvent.KEYCODE_BACK)
			{
				finish();
				return true;
			}
			break;
			
		case STATUS_GAME:
			
			// Back during play pauses the game before returning to the menu, so Continue can
			// resume it.
			if(keyCode == KeyEvent.KEYCODE_BACK)
			{
				if(gameView != null)
				{
					gameView.pauseGame();
				}
				onShowMainUi();
				
				return true;
			}
			break;
			
		case STATUS_DIALOG:
			
		case STATUS_HIGH_SCORE:
			if(keyCode == KeyEvent.KEYCODE_BACK)
			{
				onShowMainUi();
				return true;
			}
			break;
		default:
			break;
		}
    	
		// Keys not handled above return false and are left to the system.
		return false;
	}
    
    /**
     * Inverts the saved sound flag, updates the icon, passes the new value to the game view if one
     * exists, and saves it last.
     */
    private void onSoundClicked()
    {
    	GamePreference prefer = new GamePreference(this);
    	boolean soundOn = prefer.isSoundOn();
    	
    	if(!soundOn)
    	{
    		soundOn = true;
    	}
    	else
    	{
    		soundOn = false;
    	}
    	
    	View soundStatusView = findViewById(R.id.btn_sound_status);
    	if(soundOn)
    	{
    		soundStatusView.setBackgroundResource(R.drawable.button_sound_enabled);
    	}
    	else
    	{
    		soundStatusView.setBackgroundResource(R.drawable.button_sound_disabled);
    	}
    	
    	if(gameView != null)
    	{
    		gameView.setSoundOn(soundOn);
    	}
    	
    	prefer.setSoundOn(soundOn);
    }
    
    /**
     * onShowGameUi must run first: it creates gameView if needed, so the call below does not find
     * it null.
     */
    private void onContinueGame()
    {
    	BubbleApplication.isContinuing = true;
    	
    	onShowGameUi();
    	gameView.continueGame();
    }
    
    private void onNewGame(int model)
    {
    	BubbleApplication.isContinuing = false;
    	
    	onShowGameUi();
    	gameView.setupGame(model);
    }
    
    /**
     * Picks the stored best for the mode that just ended (1 time limit, 2 push column, anything
     * else classic) and replaces it if the new score is higher. For example, mode 1 with a stored
     * 120 and score 150 saves 150 and shows 150 as best; a score of 90 leaves 120.
     */
    private void onGameOver()
    {
    	GamePreference prefer = new GamePreference(this);
    	int score = BubbleApplication.gameScore;
    	int highscore = 0;
    	
    	if(BubbleApplication.game_mode == 1)
    	{
	    	highscore = prefer.getTimeLimitHighScore();
	    	
	    	if(highscore < score)
	    	{
	    		highscore = score;
	    		prefer.setTimeLimitHighScore(highscore);
	    	}
    	}
    	else if(BubbleApplication.game_mode == 2)
    	{
    		highscore = prefer.getPushColumnHighscore();
    		
    		if(highscore < score)
	    	{
	    		highscore = score;
	    		prefer.setPushColumnHighscore(score);
	    	}
    	}
    	else
    	{
	    	highscore = prefer.getHighScore();
	    	
	    	if(highscore < score)
	    	{
	    		highscore = score;
	    		prefer.setHighScore(score);
	    	}
    	}
    	
    	// The dialog is shown before its text is set, because its views exist only after
    	// inflation; if it is already up, the existing views are reused.
    	onShowDialogUi();
    	
    	TextView scoreView = dialogLayout.findViewById(R.id.dialog_score);
    	scoreView.setText("Your score is:  " + score);
    	
    	TextView highScoreView = dialogLayout.findViewById(R.id.dialog_high_score);
    	highScoreView.setText("Your best score is:  " + highscore);
    	
    }
    
    /**
     * Halos left visible by an UP that opened another activity are hidden for the screen now
     * showing.
     */
    @Override
	public void onResume() {
    	super.onResume();
    	
    	switch (status) {
		case STATUS_MAIN:
			if(mainLayout != null)
			{
				View halo = mainLayout.findViewById(R.id.button_halo);
				if(halo != null)
				{
					halo.setVisibility(View.INVISIBLE);
				}
				View sound = mainLayout.findViewById(R.id.btn_sound);
				if(sound != null)
				{
					sound.setVisibility(View.INVISIBLE);
				}
			}
			break;
		case STATUS_DIALOG:
			if(dialogLayout != null)
			{
				View halo = dialogLayout.findViewById(R.id.dialog_halo);
				if(halo != null)
				{
					halo.setVisibility(View.INVISIBLE);
				}
			}
			break;
		case STATUS_HIGH_SCORE:
			if(highscoreLayout != null)
			{
				View halo = highscoreLayout.findViewById(R.id.highscore_halo);
				if(halo != null)
				{
					halo.setVisibility(View.INVISIBLE);
				}
			}
			break;

		default:
			break;
		}
    	
    	// Resumes the game whenever a game view exists, whichever screen is showing.
    	if(gameView != null)
    	{
    		gameView.continueGame();
    	}
    }
    
    @Override
	public void onPause() {
    	
    	super.onPause();
    	if(gameView != null)
    	{
    		gameView.pauseGame();
    	}
    }
    
    /**
     * Public entry points only post a message, so they may be called from outside the main thread
     * and the screen change happens later on it.
     */
    public void showMainUi()
    {
    	handler.sendEmptyMessage(WHAT_SHOW_MAIN_UI);
    }
    
    public void gameOver()
    {
    	handler.sendEmptyMessage(WHAT_GAME_OVER);
    }

    /**
     * Only the classic high score is sent, whatever mode the player last played.
     */
    private void onSubmitScore()
    {
		GamePreference prefer = new GamePreference(this);
		ScoreSubmit scoreSubmit = new ScoreSubmit();
		scoreSubmit.submit(getBaseContext(), prefer.getHighScore());
		submitProgressDialog = createSubimtScoreDialog();
		submitProgressDialog.show();
		
		// Both callbacks dismiss the progress dialog only if it is still showing; since the user
		// can cancel it, a success after cancelling shows the toast but does not open the leader
		// board.
		scoreSubmit.setOnSubmitScoreListener(new ScoreSubmit.onSubmitScoreListener() {

			@Override
			public void onFailed(int errorCode) {
				if(submitProgressDialog.isShowing())
				{
					submitProgressDialog.dismiss();
				}

				Toast.makeText(MainActivity.this, "submit score failed", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess() {
				if(submitProgressDialog.isShowing())
				{
					submitProgressDialog.dismiss();
					showLeaderBoard();
				}
				
				Toast.makeText(MainActivity.this, "submit score success", Toast.LENGTH_SHORT).show();
				
			}
		});
    }
    
    private Dialog createSubimtScoreDialog()
    {
    	ProgressDialog dialog = new ProgressDialog(this);
    	dialog.setTitle("Submit Score");
    	dialog.setMessage("Submitting score");
    	dialog.setCancelable(true);
    	return dialog;
    }
    
    /**
     * The classname extra picks the game center screen: the profile page on its first opening, the
     * leader board after that.
     */
    private void showLeaderBoard()
    {
    	Intent intent = new Intent(this, GameCenterActivity.class);
		if(GameCenterPrefences.getIsFirstOpen())
		{
			intent.putExtra("classname", "com.doodlemobile.gamecenter.ProfileActivity");
		}
		else
		{
			intent.putExtra("classname", "com.doodlemobile.gamecenter.LeaderBoardActivity");
		}
		startActivity(intent);
    }
}
