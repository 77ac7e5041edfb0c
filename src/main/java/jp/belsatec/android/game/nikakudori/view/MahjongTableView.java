/*
 * Runs a tile-matching board game on a SurfaceView. Surface callbacks size the tiles and the
 * background, build a Nikakudori board, and start or restore a game. Touches go either to the
 * UNDO, RESET and HINT buttons or through the gesture detector to onDown, which selects tiles and
 * hands a connected pair of the same kind to matchProc. Every frame is drawn by locking the
 * holder's canvas in doDraw, which is called from the UI thread and from worker threads: setup
 * after a resize, the pair fly-together animation, and the start and shake animation. Those
 * threads share the selection fields, the undo stack, the animation slots and the board. Game
 * state goes to shared preferences and private files in saveGame and is read back in startGame.
 */
package jp.belsatec.android.game.nikakudori.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Random;
import java.util.Stack;

import jp.belsatec.android.game.nikakudori.Consts;
import jp.belsatec.android.game.nikakudori.R;
import jp.belsatec.android.game.nikakudori.component.ButtonComponent;
import jp.belsatec.android.game.nikakudori.component.ComponentBase;
import jp.belsatec.android.game.nikakudori.manager.PaiImageManager;
import jp.belsatec.android.game.nikakudori.manager.QuizManager;
import jp.belsatec.android.game.nikakudori.manager.SoundManager;
import jp.belsatec.android.game.nikakudori.util.Nikakudori;

/**
 * Acts as its own surface, touch, gesture and button-tap listener; of the gesture callbacks only
 * onDown does any work, and the others return false or do nothing.
 */
public class MahjongTableView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener,
		GestureDetector.OnGestureListener, ComponentBase.OnTapListner {
	/**
	 * Called from matchProc's worker thread once the last pair is gone, so the callback does not
	 * run on the UI thread.
	 */
	public interface OnGameEndListner {
		public void onGameEnd();
	}
	
	private static final boolean LOCAL_LOGV=false;
	private final static String TAG = MahjongTableView.class.getSimpleName();

	/**
	 * Board size in tiles for each mode: full mode is 8 by 17 = 136 tiles, or 68 pairs, and half
	 * mode is 8 by 9 = 72 tiles, or 36 pairs; setHalfModeFlag derives mAllPairs from these.
	 */
	private static final int HALF_MODE_HORIZONTAL_PAI_COUNT = 8;
	private static final int HALF_MODE_VERTICAL_PAI_COUNT = 9;//縦に9枚
	private static final int FULL_MODE_HORIZONTAL_PAI_COUNT = 8;
	private static final int FULL_MODE_VERTICAL_PAI_COUNT = 17;

	/**
	 * IDs handed to each ButtonComponent and switched on in onTap.
	 */
	private static final int BUTTON_ID_UNDO = 1;
	private static final int BUTTON_ID_RESET = 2;
	private static final int BUTTON_ID_HINT = 3;

	private static final int SHAKE_RATIO = 10;
	/**
	 * Overlay colors with alpha 0x80, so the rectangles drawn over tiles stay half transparent.
	 */
	private static final int PAI_COLOR_SELECT1 = 0x80ffff20;
	private static final int PAI_COLOR_SELECT2 = 0x80ffff20;
	private static final int PAI_COLOR_EXPLO = 0x80ff2020;
	private static final int PAI_COLOR_HINT = 0x8020ff20;


    /**
     * Active tile step sizes, copied from the full or half values in setHalfModeFlag; every
     * drawing formula here advances screen x by mPaiHeight per column and screen y by mPaiWidth
     * per row.
     */
    private int mPaiWidth;
	private int mPaiHeight;
	private int mPaiWidthFull;
	private int mPaiHeightFull;
	private int mPaiWidthHalf;
	private int mPaiHeightHalf;
	private int mVerticalPaiCount;
	private int mHorizontalPaiCount;
	/**
	 * Grid from mNikakudori with a one-cell border: the tile at selection coordinates (x,y) is
	 * board[x+1][y+1], which is why the drawing loops skip the first and last index.
	 */
	private Nikakudori.Board mBoard;
	private Nikakudori mNikakudori;
	private SurfaceHolder mSurfaceHolder;
	private Thread mThread;
	private boolean mSurfaceActive=false;
	private long mWaitTime=500;
	private boolean mGameStarted=false;
	/**
	 * One entry per removed pair, oldest at the bottom; when its size equals mAllPairs the board
	 * is cleared, and it is what the undo files store.
	 */
	private Stack<UndoInfo> mUndoStack=new Stack<UndoInfo>();
	private SharedPreferences mPref;
	private Context mContext;
	private GestureDetector mGestureDetector;
	/**
	 * Zero-based tile coordinates without the border, with -1 meaning nothing is selected; the
	 * second pair is set only while onDown checks a pair.
	 */
	private int mSelectedPai1X;
	private int mSelectedPai1Y;
	private int mSelectedPai2X;
	private int mSelectedPai2Y;
	private int mWidth;
	private int mHeight;
	private Bitmap mBitmapBack;
	private Paint mSelectedPaint;
	/**
	 * True while matchProc's animation thread runs, so onDown ignores taps that would change the
	 * selection that thread reads; the thread clears it.
	 */
	private boolean mTapDisable=false;
	private int mXoffset;
	private int mYoffset;

	/**
	 * Reused rectangles for the connecting path; realDraw stops at the first null entry, so
	 * nulling element 0 hides the whole path.
	 */
	private Rect mConnectRect1=new Rect();
	private Rect mConnectRect2=new Rect();
	private Rect mConnectRect3=new Rect();
	private Rect[] mConnectRects=new Rect[3];
	/**
	 * Result of the last checkPair: true when no removable pair exists, which shows the deadlock
	 * message.
	 */
	private boolean mDeadlock=false;
	/**
	 * Reused output holder for checkTouch, so a touch does not allocate.
	 */
	private Nikakudori.TouchResult mTouchResult=new Nikakudori.TouchResult();
	/**
	 * Pair filled by getPair in checkPair and painted by the hint; hint drawing skips it while x1
	 * is -1.
	 */
	private Nikakudori.PaiPair mPair=new Nikakudori.PaiPair();
	/**
	 * Set by HINT and cleared by realDraw after one frame, so the hint lasts only until the next
	 * redraw.
	 */
	private boolean mHintFlag;
	private Nikakudori.Board.ConnectTurnList mConnectTurnList;
	/**
	 * Pairs needed to clear the board; starts at the full-mode 68 and is recomputed in
	 * setHalfModeFlag.
	 */
	private int mAllPairs=68;//全ペア数
	private boolean mHalfModeFlag=false;
	private String mDeadlockMessage;
	private String mShakeShuffleMessage;
	
	/**
	 * Private file names for the saved undo history of each mode; the random board itself goes to
	 * BOARD_DATA.
	 */
	private static final String CONTGAME_UNDO_FILENAME="CONT_UNDO_HISTORY";
	private static final String RANDOMGAME_UNDO_FILENAME="RAND_UNDO_HISTORY";

	private ButtonComponent mButtonUndo;
	private ButtonComponent mButtonReset;
	private ButtonComponent mButtonHint;
	/**
	 * Deal number 1 to 10000 in continuous mode, passed to makeBoard and written at the head of
	 * the undo file to tie a history to its deal.
	 */
	private int mCurrentGame;
	private Paint mPaintGameNo;

	private Consts.GameMode mGameMode;
	private PaiImageManager mPaiImageManager;
	private Paint mPaintMessage;
	private String mMessage;
	private QuizManager mQuizManager;
	private boolean mSoundEffectOn;
	private SoundManager mSoundManager;
	/**
	 * True while ShakeAnimationThread moves tiles; realDraw then draws the animation slots instead
	 * of the board, and onDown ignores taps.
	 */
	private boolean mShakeAnimationStart;
	/**
	 * Count of valid entries in mRandomPaiLocationInfo for the current board.
	 */
	int mRandomPaiLocationInfoLength;
	/**
	 * Non-null while an animation thread runs; startRandomAnimation starts a new one only when
	 * this is null, and the thread nulls it to stop.
	 */
	private Thread mShakeThread=null;
	private OnGameEndListner mOnGameEndListner;
	
	public MahjongTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}


	/**
	 * Builds the paints, buttons, strings and animation slots that do not depend on screen size;
	 * sizes come later from surfaceChangeInit. It starts in DEMO_MODE, where only the background
	 * is drawn and touches are swallowed until setGameMode changes the mode.
	 */
	public void init(Context context) {
		mContext=context;
		mSoundManager=SoundManager.getInstance();
		mPref=PreferenceManager.getDefaultSharedPreferences(context);
		
		//SurfaceViewの初期化
		mSurfaceHolder=getHolder();
		mSurfaceHolder.addCallback(this);
		setOnTouchListener(this);
		mGestureDetector=new GestureDetector(context,this);

		mSelectedPaint=new Paint();
		mSelectedPaint.setAntiAlias(true);
		mSelectedPaint.setColor(0x6000ffff);
		
		Typeface fontType=Typeface.createFromAsset(context.getAssets(),
				"sfchb.ttf");
		mPaintGameNo=new Paint();
		mPaintGameNo.setAntiAlias(true);
		mPaintGameNo.setTypeface(fontType);
		
		mPaintMessage=new Paint();
		mPaintMessage.setAntiAlias(true);
		mPaintMessage.setTypeface(fontType);
		// The sound preference is read once here; soundEffect checks this copy.
		mSoundEffectOn=mPref.getBoolean("PREF_SETTINGS_SE_ON", true);
		
		setClickable(true);//クリックを有効にする。

		mButtonUndo = new ButtonComponent(BUTTON_ID_UNDO,"UNDO",20);
		mButtonReset = new ButtonComponent(BUTTON_ID_RESET, "RESET",20);
		mButtonHint = new ButtonComponent(BUTTON_ID_HINT, "HINT",20);
		mButtonUndo.setOnTapListner(this);
		mButtonReset.setOnTapListner(this);
		mButtonHint.setOnTapListner(this);
		
		mDeadlockMessage=mContext.getString(R.string.lbl_game_deadlock);
		mShakeShuffleMessage=mContext.getString(R.string.lbl_game_shake_shuffle);
		mMessage=mContext.getString(R.string.lbl_shuffle);
		mGameMode=Consts.GameMode.DEMO_MODE;
		mRandomPaiLocationInfoLength=0;
		// Sized for the full board, 17*8 = 136 slots, which also covers the 72 cells of half mode.
		mRandomPaiLocationInfo=new PaiAnimeLocationInfo[FULL_MODE_VERTICAL_PAI_COUNT*FULL_MODE_HORIZONTAL_PAI_COUNT];
		for(int i=0;i<mRandomPaiLocationInfo.length;i++)
			mRandomPaiLocationInfo[i]=new PaiAnimeLocationInfo();
		// Two slots for the pair being removed; a pai value of 0 in either slot means no removal
		// animation is running.
		mMatchPaiLocationInfo=new PaiAnimeLocationInfo[2];
		mMatchPaiLocationInfo[0]=new PaiAnimeLocationInfo();
		mMatchPaiLocationInfo[1]=new PaiAnimeLocationInfo();
		mQuizManager=new QuizManager(getContext());
	}


	/**
	 * Returns false while setHalfModeFlag has not yet built mNikakudori; otherwise plays the
	 * jingle and starts the game.
	 */
	public boolean gameStart(boolean start) {
		if(mNikakudori==null)
			return false;
		else {
			soundEffect(Consts.SoundEffect.JINGLE);
			startGame(start);
			return true;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * lockCanvas returns null while the surface is not ready, in which case nothing is drawn; the
	 * canvas is always posted back, even when drawing throws.
	 */
	public void doDraw() {
		Canvas c=mSurfaceHolder.lockCanvas();
		if(c==null)
			return;
		try {
			realDraw(c);
		} finally {
			mSurfaceHolder.unlockCanvasAndPost(c);
		}
	}

	/**
	 * Draws in layers: background, mode and deal number, tiles or animation slots, selection,
	 * path, hint, the flying pair, buttons, then either the shuffle message or the deadlock
	 * message.
	 */
	private void realDraw(Canvas canvas) {
		Bitmap bmp;

		canvas.drawBitmap(mBitmapBack,0,0,null);
		if(mGameMode==Consts.GameMode.DEMO_MODE) {
			drawDemo(canvas);
			return;
		}

		// In a game mode only the background shows until startGame sets mGameStarted.
		if(!mGameStarted)
			return ;

		//モード表示
		String modeStr=(mGameMode==Consts.GameMode.CONTINUOUS)
				?String.format("Continuous mode"):String.format("Random mode");
		mPaintGameNo.setColor(0xffff00ff);
		canvas.drawText(modeStr,mPaiWidth/2,mPaintGameNo.getTextSize(),mPaintGameNo);
		if(mGameMode==Consts.GameMode.CONTINUOUS) {
			//ゲームNo.表示
			String strGameno=String.format(" #%d/%d",mCurrentGame,10000);
			int textlen=(int) mPaintGameNo.measureText(strGameno);
			mPaintGameNo.setColor(0xff0000ff);
			// Right-aligned: the measured text width plus half a tile is subtracted from the view
			// width.
			canvas.drawText(strGameno,mWidth-textlen-mPaiWidth/2,mPaintGameNo.getTextSize(),mPaintGameNo);
		}
		
		//盤面の描画
		if(mShakeAnimationStart) {
			//シェイク中(ランダムモード)のとき
			synchronized(mRandomPaiLocationInfo) {
				// Only the first mRandomPaiLocationInfoLength slots belong to the current board;
				// slots whose value yields no bitmap are not drawn.
				for(int i=0;i<mRandomPaiLocationInfoLength;i++) {
					int x=mRandomPaiLocationInfo[i].x;
					int y=mRandomPaiLocationInfo[i].y;
					int pai=mRandomPaiLocationInfo[i].pai;
					bmp=mPaiImageManager.getImageNum(pai);
					if(bmp!=null)
						canvas.drawBitmap(bmp,x,y,null);
				}
			}
		} else {
			// Locked on mNikakudori so that shake() cannot rearrange the board in the middle of a
			// frame.
			synchronized(mNikakudori) {
				// Board index 1 is drawn at the offset itself, so (boardx-1) turns the bordered
				// index back into a screen column.
				for(int boardx=1;boardx<mBoard.board.length-1;boardx++) {
					for(int boardy=1;boardy<mBoard.board[0].length-1;boardy++) {
						int pai=mBoard.board[boardx][boardy].pai;
						bmp=mPaiImageManager.getImageNum(pai);
						if(bmp!=null)
							canvas.drawBitmap(bmp,mXoffset+(boardx-1)*mPaiHeight,
								mYoffset+(boardy-1)*mPaiWidth,null);
					}
				}
			}
		}
		
		// Selection coordinates have no border, so column x spans from mXoffset+x*mPaiHeight for
		// one step; with 53-pixel steps, x=2 starts 106 pixels right of mXoffset.
		if((mSelectedPai1X!=-1)&&(mSelectedPai1Y!=-1)) {
			//選択している牌の表示
			mSelectedPaint.setColor(PAI_COLOR_SELECT1);
			canvas.drawRect(mXoffset+mSelectedPai1X*mPaiHeight,mYoffset+mSelectedPai1Y*mPaiWidth,
					mXoffset+(mSelectedPai1X+1)*mPaiHeight,mYoffset+(mSelectedPai1Y+1)*mPaiWidth,mSelectedPaint);
			if((mSelectedPai2X!=-1)&&(mSelectedPai2Y!=-1)) {
				mSelectedPaint.setColor(PAI_COLOR_SELECT2);
				canvas.drawRect(mXoffset+mSelectedPai2X*mPaiHeight,mYoffset+mSelectedPai2Y*mPaiWidth,
						mXoffset+(mSelectedPai2X+1)*mPaiHeight,mYoffset+(mSelectedPai2Y+1)*mPaiWidth,mSelectedPaint);
			}
		}
		//接続を示す長方形の描画
		for(int i=0;i<mConnectRects.length;i++) {
			if(mConnectRects[i]==null)
				break;
			Rect r=mConnectRects[i];
			canvas.drawRect(r,mSelectedPaint);
		}
		
		//ヒントの表示
		if(mHintFlag) {
			if(mPair.x1!=-1) {
				int px=mPair.x1;
				int py=mPair.y1;
				mSelectedPaint.setColor(PAI_COLOR_HINT);
				canvas.drawRect(mXoffset+px*mPaiHeight,mYoffset+py*mPaiWidth,
						mXoffset+(px+1)*mPaiHeight,mYoffset+(py+1)*mPaiWidth,mSelectedPaint);
				px=mPair.x2;
				py=mPair.y2;
				canvas.drawRect(mXoffset+px*mPaiHeight,mYoffset+py*mPaiWidth,
						mXoffset+(px+1)*mPaiHeight,mYoffset+(py+1)*mPaiWidth,mSelectedPaint);
			}
			// Cleared after one frame, so the next doDraw without a new HINT tap erases the hint.
			mHintFlag=false;
		}

		//マッチしたときの牌を画面から飛ばす演出
		if((mMatchPaiLocationInfo[0].pai!=0)&&(mMatchPaiLocationInfo[1].pai!=0)) {
			bmp=mPaiImageManager.getImageNum(mMatchPaiLocationInfo[0].pai);
			if(bmp!=null) {
				mSelectedPaint.setColor(PAI_COLOR_EXPLO);
				canvas.drawBitmap(bmp,mMatchPaiLocationInfo[0].x,mMatchPaiLocationInfo[0].y,null);
				canvas.drawRect(mMatchPaiLocationInfo[0].x,mMatchPaiLocationInfo[0].y,
						mMatchPaiLocationInfo[0].x+mPaiHeight,mMatchPaiLocationInfo[0].y+mPaiWidth,mSelectedPaint);
				canvas.drawBitmap(bmp,mMatchPaiLocationInfo[1].x,mMatchPaiLocationInfo[1].y,null);
				canvas.drawRect(mMatchPaiLocationInfo[1].x,mMatchPaiLocationInfo[1].y,
						mMatchPaiLocationInfo[1].x+mPaiHeight,
						mMatchPaiLocationInfo[1].y+mPaiWidth,mSelectedPaint);
			}
		}

		drawUndoButton(canvas);
		
		//シャッフル中のメッセージ表示
		if(mShakeAnimationStart) {
			// The shuffle or start message takes priority, so the deadlock message is not shown
			// during an animation.
			drawShuffleMessage(canvas);
			return;
		}

		//デッドロック情報の表示
		if(mDeadlock) {
			drawDeadlockMessage(canvas);
		}
		return;
	}

	//ゲーム中のデモ
	private void drawDemo(Canvas canvas) {
	}


	/**
	 * Centered horizontally; drawn twice, first as a 5-pixel green stroke offset by one pixel,
	 * then as a red fill, to give outlined text.
	 */
	private void drawShuffleMessage(Canvas canvas) {
		mPaintMessage.setTextSize(mPaiHeight*2);
		float textLen=mPaintMessage.measureText(mMessage);
		float startX=(mWidth-textLen)/2;
		float startY=mHeight/2-mPaiWidth;
		mPaintMessage.setColor(0xff00ff00);
		mPaintMessage.setStrokeWidth(5);
		mPaintMessage.setStyle(Paint.Style.STROKE);
		canvas.drawText(mMessage, startX+1, startY+1, mPaintMessage);
		mPaintMessage.setColor(0xffff0000);
		mPaintMessage.setStrokeWidth(0);
		mPaintMessage.setStyle(Paint.Style.FILL);
		canvas.drawText(mMessage, startX, startY, mPaintMessage);
	}

	
	/**
	 * The shake hint is added only in the random modes, because shake() acts only there.
	 */
	private void drawDeadlockMessage(Canvas canvas) {
		Paint paint=mPaintMessage;
		paint.setTextSize(mPaiWidth*1.5f);
		float textLen=paint.measureText(mDeadlockMessage);
		float startX=(mWidth-textLen)/2;
		float startY=mHeight/2-mPaiWidth;
		paint.setColor(0xff000000);
		canvas.drawText(mDeadlockMessage, startX+1, startY+1, paint);
		paint.setColor(0xffff0000);
		canvas.drawText(mDeadlockMessage, startX, startY, paint);
		//シャッフルメッセージ
		if((mGameMode==Consts.GameMode.RANDOM_FULL)||(mGameMode==Consts.GameMode.RANDOM_HALF)) {
			paint.setTextSize(mPaiHeight);
			textLen=paint.measureText(mShakeShuffleMessage);
			startX=(mWidth-textLen)/2;
			startY=mHeight/2+mPaiWidth*2;
			paint.setColor(0xffff0000);
			paint.setStrokeWidth(3);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawText(mShakeShuffleMessage, startX+1, startY+1, paint);
			paint.setColor(0xff00ff00);
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawText(mShakeShuffleMessage, startX, startY, paint);
		}
	}

	private void drawUndoButton(Canvas canvas) {
			mButtonUndo.draw(canvas);
			mButtonReset.draw(canvas);
			mButtonHint.draw(canvas);
	}

	/**
	 * Derives the tile sizes from the surface at a 5:7 ratio, capped so that nine tiles fit
	 * across. For an 800x480 surface in full mode, the width is 800/20=40 and the height is 56,
	 * but 56*9=504>480, so the height becomes 480/9=53 and the width 53*5/7=37. In half mode the
	 * height is 800/11=72 and the width 51, and 51*9=459 fits. Both size sets are handed to the
	 * image manager.
	 */
	private void calcPaiSize() {
		//全画面モード用
		mPaiWidthFull=(mHeight/20);
		mPaiHeightFull=mPaiWidthFull*7/5;
		if(mPaiHeightFull*9>mWidth) {
			//牌の数が9個未満になる場合は縦に合わせない
			mPaiHeightFull=mWidth/9;
			mPaiWidthFull=mPaiHeightFull*5/7;
		}
		mPaiImageManager.makePaiImageYoko(mPaiWidthFull,mPaiHeightFull);

		//ハーフモード用
		mPaiHeightHalf=(mHeight/11);
		mPaiWidthHalf=mPaiHeightHalf*5/7;
		if(mPaiWidthHalf*9>mWidth) {
			//牌の数が9個未満になる場合は縦に合わせない
			mPaiWidthHalf=mWidth/9;
			mPaiHeightHalf=mPaiWidthHalf*7/5;
		}		
		mPaiImageManager.makePaiImageTate(mPaiWidthHalf,mPaiHeightHalf);
	}

	/**
	 * A new size rebuilds the background, scaled from the drawable, and runs surfaceChangeInit on
	 * a worker thread; the same size only restarts the current game from its saved state.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		mSurfaceActive=true;
		if((mWidth!=width)||(mHeight!=height)) {
			mWidth=width;
			mHeight=height;
			//背景の作成
			mBitmapBack=Bitmap.createBitmap(mWidth,mHeight,Bitmap.Config.ARGB_8888);
			Bitmap srcBmp=BitmapFactory.decodeResource(getResources(), R.drawable.ki);
			Rect srcRect=new Rect(0,0,srcBmp.getWidth(),srcBmp.getHeight());
			Canvas c=new Canvas(mBitmapBack);
			c.drawBitmap(srcBmp,srcRect,new Rect(0,0,mWidth,mHeight),null);
			// The source is no longer needed once it has been scaled into mBitmapBack.
			srcBmp.recycle();
			doDraw();//背景を描画する。
			Runnable r=new Runnable(){
				@Override
				public void run() {
					doDraw();
					surfaceChangeInit();

					// Skipped when gameStart inside surfaceChangeInit has already started a game;
					// surfaceCreated and surfaceDestroyed reset the flag.
					if(!mGameStarted)
						startGame(false);
				}
			};
			new Thread(r).start();
			
			
		} else {
			//コンフィグレーションが変わっただけ
			startGame(false);
		}
		doDraw();//背景を描画する。
	}


	/**
	 * Declared here but filled in init, before any surface callback reads them.
	 */
	PaiAnimeLocationInfo[] mRandomPaiLocationInfo;
	PaiAnimeLocationInfo[] mMatchPaiLocationInfo;

	/**
	 * calcPaiSize must come before setHalfModeFlag, which reads the tile sizes and builds a new
	 * board, and that must come before gameStart, which does nothing while there is no board.
	 * A game already on this view is saved first and restored on the new board, not dealt anew.
	 */
	private void surfaceChangeInit() {
		// Read before setHalfModeFlag assigns mNikakudori: null means first setup, so the board is
		// dealt fresh with the fly-in animation.
		boolean newgame=mNikakudori==null;
		saveGame();
		mPaiImageManager=PaiImageManager.getInstance();
		calcPaiSize();

		// Button and label text scale with the full-mode tile width; a width of 37 gives 35-pixel
		// button text.
		int textSize=mPaiWidthFull-2;
		mButtonUndo.setTextSize(textSize);
		mButtonReset.setTextSize(textSize);
		mButtonHint.setTextSize(textSize);
		mPaintGameNo.setTextSize(mPaiWidthFull*2/3);
		if(mGameMode==Consts.GameMode.RANDOM_HALF) {
			//ゲームモードのセット
			setHalfModeFlag(true);
		} else {
			//ゲームモードのセット
			setHalfModeFlag(false);
		}
		gameStart(newgame);
		
	}
	
	/**
	 * Clearing these flags lets the next surfaceChanged worker start a game.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceActive=false;
		mGameStarted=false;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceActive=false;
		mGameStarted=false;
	}
	
	/**
	 * Demo mode swallows every touch. Otherwise the buttons get the first chance, and only events
	 * they do not claim reach the gesture detector.
	 */
	@Override
    public boolean onTouch(View v, MotionEvent event) {
		if(mGameMode==Consts.GameMode.DEMO_MODE) {
			return true;
		}

		if(buttonProc(event))
			return true;
		
        return mGestureDetector.onTouchEvent(event);
    }
	
	/**
	 * Selection runs on touch-down. The first non-blank tile selects; tapping it again cancels; a
	 * second non-blank tile of the same kind that connects is removed; any other non-blank tile
	 * becomes the new first selection. Blank cells and taps outside the board change nothing.
	 */
	@Override
	public boolean onDown(MotionEvent ev) {
		if(mNikakudori==null)
			return true;
		if(mTapDisable||mShakeAnimationStart)
			return true;
		mSelectedPai2X=-1;
		mSelectedPai2Y=-1;
		// checkTouch turns pixel coordinates into tile coordinates in mTouchResult; false means
		// the touch is outside the board, and returning false there passes on the event.
		if(!mNikakudori.checkTouch((int)ev.getX(), (int)ev.getY(), mTouchResult))
			return false;//牌外
		if(mSelectedPai1X==-1) {
			//最初の牌を選択していない段階のとき
			if(mBoard.board[mTouchResult.x+1][mTouchResult.y+1].pai!=0) {
				//空白牌を選択した場合も牌選択状態とはしない
				mSelectedPai1X=mTouchResult.x;
				mSelectedPai1Y=mTouchResult.y;
				soundEffect(Consts.SoundEffect.PIN);
			}
		} else {
			if((mSelectedPai1X==mTouchResult.x)&&(mSelectedPai1Y==mTouchResult.y)) {
				//同じ場所を指定したときはキャンセル
				mSelectedPai1X=-1;
				mSelectedPai1Y=-1;
				
			} else {
				//ペアを選択
				if(mBoard.board[mTouchResult.x+1][mTouchResult.y+1].pai==0) {
					//空白選択時には手を付けない
				} else {
					mSelectedPai2X=mTouchResult.x;
					mSelectedPai2Y=mTouchResult.y;
					if(mBoard.board[mSelectedPai1X+1][mSelectedPai1Y+1].pai
							==mBoard.board[mSelectedPai2X+1][mSelectedPai2Y+1].pai) {
						//牌の種類が同じ
						if(mNikakudori.isConnected(mSelectedPai1X, mSelectedPai1Y, mSelectedPai2X, mSelectedPai2Y)) {
							//同じ種類の牌が接続した
							mTapDisable=true;//アニメーション中はタップを無効にする
							// matchProc reads the selection on another thread, so mTapDisable is
							// set first to keep onDown from changing it in the meantime.
							matchProc();
						} else {
							//2番目の方が選択変更
							soundEffect(Consts.SoundEffect.PIN);
							mSelectedPai1X=mSelectedPai2X;
							mSelectedPai1Y=mSelectedPai2Y;
							mSelectedPai2X=-1;
							mSelectedPai2Y=-1;
						}
					} else {
						if(mBoard.board[mTouchResult.x+1][mTouchResult.y+1].pai!=0) {
							//空白選択時には手を付けない
							soundEffect(Consts.SoundEffect.PIN);
							//種類の異なる牌を選択した場合は2番目の方で置き換え
							mSelectedPai1X=mSelectedPai2X;
							mSelectedPai1Y=mSelectedPai2Y;
							mSelectedPai2X=-1;
							mSelectedPai2Y=-1;
					}
					}
				}
			}
		}
		doDraw();
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	//選択した2牌の接続経路を示す長方形を作成する
	private void makeConnectRect() {
		// Endpoints are shifted +1 into the bordered coordinates of the turn list. If the two turn
		// points share a column, a is the endpoint with the smaller y; if they share a row, a is
		// the one with the smaller x. a joins the first turn point and b the second. Any other
		// shape is logged and leaves element 0 null, so no path is drawn.
		mConnectTurnList = mBoard.getConnectTurnList();
		mConnectRects[0]=null;
		int ax;
		int ay;
		int bx;
		int by;

		if(mConnectTurnList.x1==mConnectTurnList.x2) {
			//同一Xでの接続
			if(mSelectedPai1Y<mSelectedPai2Y){
				ax=mSelectedPai1X+1;
				ay=mSelectedPai1Y+1;
				bx=mSelectedPai2X+1;
				by=mSelectedPai2Y+1;
			} else {
				bx=mSelectedPai1X+1;
				by=mSelectedPai1Y+1;
				ax=mSelectedPai2X+1;
				ay=mSelectedPai2Y+1;
			}
		} else if(mConnectTurnList.y1==mConnectTurnList.y2) {
			//同一Yでの接続
			if(mSelectedPai1X<mSelectedPai2X){
				ax=mSelectedPai1X+1;
				ay=mSelectedPai1Y+1;
				bx=mSelectedPai2X+1;
				by=mSelectedPai2Y+1;
			} else {
				bx=mSelectedPai1X+1;
				by=mSelectedPai1Y+1;
				ax=mSelectedPai2X+1;
				ay=mSelectedPai2Y+1;
			}
		} else {
			Log.e(TAG,"makeConnectRect illigal error");
			return;
		}
		setConnectRect(ax,ay,mConnectTurnList.x1,mConnectTurnList.y1,mConnectRect1);
		setConnectRect(mConnectTurnList.x1,mConnectTurnList.y1,mConnectTurnList.x2,mConnectTurnList.y2,mConnectRect2);
		setConnectRect(bx,by,mConnectTurnList.x2,mConnectTurnList.y2,mConnectRect3);
		mConnectRects[0]=mConnectRect1;
		mConnectRects[1]=mConnectRect2;
		mConnectRects[2]=mConnectRect3;
	}
	
	//x1,y1からx2,y2までを結ぶ長方形をrectに設定する。
	private void setConnectRect(int x1, int y1, int x2, int y2,Rect rect) {
		int temp;
		if(x1==x2) {
			//同じ列
			if(y1>=y2){
				temp=y1;
				y1=y2;
				y2=temp;
			}
			rect.set(mXoffset+(x1-1)*mPaiHeight,mYoffset+y1*mPaiWidth,
					mXoffset+(x1-1)*mPaiHeight+mPaiHeight,mYoffset+(y2-1)*mPaiWidth);
		} else if(y1==y2) {
			//同じ行
			if(x1>=x2){
				temp=x1;
				x1=x2;
				x2=temp;
			}
			rect.set(mXoffset+x1*mPaiHeight,mYoffset+(y1-1)*mPaiWidth,
					mXoffset+(x2-1)*mPaiHeight,mYoffset+(y1-1)*mPaiWidth+mPaiWidth);
		} else {
			//パラメータのエラー
			Log.e(TAG,"setConnectRect Parameter ERROR");
			Log.e(TAG,"setConnectRect Parameter x1:"+x1);
			Log.e(TAG,"setConnectRect Parameter y1:"+y1);
			Log.e(TAG,"setConnectRect Parameter x2:"+x2);
			Log.e(TAG,"setConnectRect Parameter y2:"+y2);
		}
	}

	
	//牌が同じ種類であり、かつ接続した場合
	private void matchProc() {
		Runnable r=new Runnable() {
			
			@Override
			public void run() {
				try {
					mConnectRects[0]=null;
					//Undoの記録
					UndoInfo undoInfo=new UndoInfo(mBoard.board[mSelectedPai1X+1][mSelectedPai1Y+1].pai,
							mSelectedPai1X,mSelectedPai1Y,mSelectedPai2X,mSelectedPai2Y);
					// The push comes before deletion so that the stack size counts the pairs
					// removed.
					mUndoStack.push(undoInfo);
					//消える牌の使用データを取得
					mMatchPaiLocationInfo[0].pai=mBoard.board[mSelectedPai1X+1][mSelectedPai1Y+1].pai;
					mMatchPaiLocationInfo[0].x=mXoffset+mSelectedPai1X*mPaiHeight;
					mMatchPaiLocationInfo[0].y=mYoffset+mSelectedPai1Y*mPaiWidth;
					mMatchPaiLocationInfo[1].pai=mBoard.board[mSelectedPai2X+1][mSelectedPai2Y+1].pai;
					mMatchPaiLocationInfo[1].x=mXoffset+mSelectedPai2X*mPaiHeight;
					mMatchPaiLocationInfo[1].y=mYoffset+mSelectedPai2Y*mPaiWidth;
					//アニメーション用に牌を消す
					mNikakudori.deletePai(mSelectedPai1X, mSelectedPai1Y);
					mNikakudori.deletePai(mSelectedPai2X, mSelectedPai2Y);
					mSelectedPai1X=-1;
					mSelectedPai1Y=-1;
					mSelectedPai2X=-1;
					mSelectedPai2Y=-1;
					doDraw();
					//アニメーション
					while(!((mMatchPaiLocationInfo[0].x==mMatchPaiLocationInfo[1].x)
							&&(mMatchPaiLocationInfo[0].y==mMatchPaiLocationInfo[1].y))) {
						// Each frame moves each tile a quarter of the gap, halving it, and snaps
						// both to the midpoint once a quarter is 5 or less. A 200-pixel gap goes
						// to 100, 50, 26 and 14, then 14/4=3 snaps. There is no sleep between
						// frames.
						int dx=(mMatchPaiLocationInfo[0].x-mMatchPaiLocationInfo[1].x)/4;
						if(Math.abs(dx)>5) {
							mMatchPaiLocationInfo[0].x-=dx;
							mMatchPaiLocationInfo[1].x+=dx;
						} else {
							//近づいたら中間位置に揃える
							int avex=(mMatchPaiLocationInfo[1].x+mMatchPaiLocationInfo[0].x)/2;
							mMatchPaiLocationInfo[0].x=avex;
							mMatchPaiLocationInfo[1].x=avex;							
						}
						int dy=(mMatchPaiLocationInfo[0].y-mMatchPaiLocationInfo[1].y)/4;
						if(Math.abs(dy)>5) {
							mMatchPaiLocationInfo[0].y-=dy;
							mMatchPaiLocationInfo[1].y+=dy;
						} else {
							//近づいたら中間位置に揃える
							int avey=(mMatchPaiLocationInfo[1].y+mMatchPaiLocationInfo[0].y)/2;
							mMatchPaiLocationInfo[0].y=avey;
							mMatchPaiLocationInfo[1].y=avey;
						}
						doDraw();
					}
					soundEffect(Consts.SoundEffect.PIN);
					// Zeroing the kinds ends the overlay in realDraw.
					mMatchPaiLocationInfo[0].pai=0;
					mMatchPaiLocationInfo[1].pai=0;
					Thread.sleep(50);
					doDraw();
							
					// All pairs removed. Continuous mode stores the cleared deal, with 10000
					// stored as 0, so startGame's +1 wraps to deal 1; without a listener there is
					// no chime or clear message.
					if(mAllPairs==mUndoStack.size()) {
						if(mGameMode==Consts.GameMode.CONTINUOUS) {
							SharedPreferences.Editor editor=mPref.edit();
							//次回に開始するゲームNoを記録する。最終ゲームの次は1に戻る。
							editor.putInt("CLEARED_GAME_NUMBER",
									(mCurrentGame==10000)?0:mCurrentGame);
							editor.commit();
						}
						if(mOnGameEndListner!=null) {
							soundEffect(Consts.SoundEffect.CHIME);
							mMessage=mContext.getString(R.string.lbl_game_clear);
							mOnGameEndListner.onGameEnd();
						}
					} else
						checkPair();
					// The clear path skips checkPair, so mDeadlock keeps its last value.
					mTapDisable=false;//アニメーション終了			
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				doDraw();
			}
		};
		new Thread(r).start();
	}
	
	/**
	 * Fills mPair with a removable pair for the hint; when none exists, it flags a deadlock and
	 * plays the failure sound.
	 */
	private void checkPair() {
		if(mNikakudori.getPair(mPair))
			mDeadlock=false;
		else {
			mDeadlock=true;
			soundEffect(Consts.SoundEffect.FAIL);
		}
	}

	/**
	 * Both tiles get the same kind back, since only matching kinds are ever removed; the deadlock
	 * state is then rechecked against the restored board.
	 */
	private void undoProc() {
		if(mUndoStack.size()<=0)
			return;

		UndoInfo undoInfo= mUndoStack.pop();
		mNikakudori.setPai(undoInfo.pai, undoInfo.x1, undoInfo.y1);
		mNikakudori.setPai(undoInfo.pai, undoInfo.x2, undoInfo.y2);
		checkPair();
	}
	
	/**
	 * With no moves made there is nothing to reset. Otherwise a confirmation dialog appears, and
	 * its OK button runs resetGame on the UI thread.
	 */
	private void resetProc() {
		if(mUndoStack.size()<=0)
			return;

		AlertDialog.Builder areusure=new AlertDialog.Builder(mContext);
		areusure.setTitle(mContext.getString(R.string.lbl_game_reset));
		areusure.setMessage(mContext.getString(R.string.lbl_game_reset_confirm));
		areusure.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				resetGame();
				doDraw();
			}
		});
		areusure.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		areusure.setCancelable(true);
		AlertDialog dialog=areusure.create();
		dialog.show();
	}
	
	/**
	 * Offers the event to UNDO, then HINT, then RESET, stopping at the first that returns true; it
	 * redraws on every event so button states stay current.
	 */
	private boolean buttonProc(MotionEvent event) {
		boolean procFlag=false;
		procFlag=mButtonUndo.onTouch(event);
		if(!procFlag)
			procFlag=mButtonHint.onTouch(event);
		if(!procFlag)
			procFlag=mButtonReset.onTouch(event);
		doDraw();
		return procFlag;
	}

	public void setOnGameEndListner(OnGameEndListner onGameEndListner) {
		mOnGameEndListner=onGameEndListner;
	}

	/**
	 * Clears the selection and undo state and builds the board: continuous mode from the deal
	 * number plus the saved history, random mode from BOARD_DATA when restoring or a new deal
	 * otherwise. It then restores the saved selection, checks for a deadlock unless the board is
	 * cleared, and either animates a new deal or draws directly.
	 */
	public void startGame(boolean newgame) {
		if(mGameMode==Consts.GameMode.DEMO_MODE)
			return;

		mGameStarted=true;
		mUndoStack.clear();
		mSelectedPai1X=-1;
		mSelectedPai1Y=-1;
		mSelectedPai2X=-1;
		mSelectedPai2Y=-1;
		if(mGameMode==Consts.GameMode.CONTINUOUS) {
			//前回終了時に記録した、次回に開始するゲームNoを読み出す。
			mCurrentGame=mPref.getInt("CLEARED_GAME_NUMBER",-1)+1;
			if(mCurrentGame<1)
				mCurrentGame=1;//1～と振っているので始まりを１にする。

			mNikakudori.makeBoard(mCurrentGame);
			// Removes the pairs already taken in this deal; a file written for a different deal
			// number is ignored.
			undoDataRestore(CONTGAME_UNDO_FILENAME);
		} else {			
			//ランダムモード
			if(!newgame) {
				//画面回転時
				String[] boardCSV=null;
				try {
					// Reads the whole file in one go, using available() for its size, and splits
					// it into the CSV lines saveGame wrote.
					FileInputStream in=getContext().openFileInput("BOARD_DATA");
					byte[] buff=new byte[in.available()];
					in.read(buff);
					String readstr=new String(buff);
					String[] lines=readstr.split("\n");
					in.close();
					boardCSV=lines;
				} catch(FileNotFoundException e) {
					Log.w(TAG,"startGame ERROR:"+e.toString());
				} catch(IOException e) {
					Log.w(TAG,"startGame ERROR:"+e.toString());
				}
				// With no readable saved board, a new random deal is made.
				if(boardCSV ==null||boardCSV.length<=0) {
					//保存データがないときは新しくゲームを作る。
					mUndoStack.clear();
					mNikakudori.makeBoardRandom();
				} else {
					mNikakudori.setBoardStringCSV(boardCSV);					
					undoDataRestore(RANDOMGAME_UNDO_FILENAME);
				}
			} else {
					mUndoStack.clear();
					mNikakudori.makeBoardRandom();
			}
		}
		// The saved selection is restored only when the game number saved with it equals
		// mCurrentGame.
		if(mPref.getInt("CURRENT_GAME_NUMBER",-1)==mCurrentGame) {
			mSelectedPai1X=mPref.getInt("SELECTED1_X",-1);
			mSelectedPai1Y=mPref.getInt("SELECTED1_Y",-1);
			mSelectedPai2X=mPref.getInt("SELECTED2_X",-1);
			mSelectedPai2Y=mPref.getInt("SELECTED2_Y",-1);
		}
		if(mUndoStack.size()<mAllPairs)
			checkPair();
		// New deals fly the tiles in from outside the screen; restored games appear at once.
		if(newgame)
			startRandomAnimation(false);
		else
			//アニメーションなし
			doDraw();
	}

	private void soundEffect(Consts.SoundEffect se) {
		if(mSoundEffectOn)
			mSoundManager.soundEffect(se);
	}
	
	/**
	 * Every button plays PON. HINT only sets a flag, which realDraw consumes using the pair from
	 * the last checkPair.
	 */
	@Override
	public void onTap(int buttonid) {
		soundEffect(Consts.SoundEffect.PON);

		switch(buttonid) {
		case BUTTON_ID_UNDO:
			//Undo
			undoProc();
			break;
		case BUTTON_ID_RESET:
			resetProc();
			//Reset
			break;
		case BUTTON_ID_HINT:
			//ヒント
			mHintFlag=true;
			break;
		}
	}


	/**
	 * Stores the game number and selection in preferences. Continuous mode saves only the undo
	 * history, because makeBoard rebuilds the deal from its number; random mode also writes the
	 * board as CSV lines to BOARD_DATA.
	 */
	private void saveGame() {
		if(mGameMode==Consts.GameMode.DEMO_MODE)
			return;

		if(mNikakudori==null)
			return;

		SharedPreferences.Editor editor=mPref.edit();
		editor.putInt("CURRENT_GAME_NUMBER", mCurrentGame);
		editor.putInt("SELECTED1_X", mSelectedPai1X);
		editor.putInt("SELECTED1_Y", mSelectedPai1Y);
		editor.putInt("SELECTED2_X", mSelectedPai2X);
		editor.putInt("SELECTED2_Y", mSelectedPai2Y);
		editor.commit();
		if(mGameMode==Consts.GameMode.CONTINUOUS) {
			//連続ゲーム
			//Undoデータの保存
			undoDataSave(CONTGAME_UNDO_FILENAME);
		} else {
			//ランダムゲーム
			//盤面データの保存
			try {
				FileOutputStream out=getContext().openFileOutput("BOARD_DATA",Context.MODE_PRIVATE);
				PrintWriter pw=new PrintWriter(new OutputStreamWriter(out,"UTF-8"));
				String[] boardStr=mNikakudori.getBoardStringCSV();
				for(int i=0;i<boardStr.length;i++ ) {
					pw.append(String.format("%s\n",boardStr[i]));
				}
				pw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			//Undoデータの保存
			undoDataSave(RANDOMGAME_UNDO_FILENAME);
		}
	}

	/**
	 * Writes the deal number on the first line, then one "pai,x1,y1,x2,y2" line per pair, oldest
	 * first, for example "3" followed by "12,0,1,4,1".
	 */
	private void undoDataSave(String undofilename) {
		try {
			FileOutputStream outUndo=getContext().openFileOutput(undofilename,Context.MODE_PRIVATE);
			PrintWriter pwUndo=new PrintWriter(new OutputStreamWriter(outUndo,"UTF-8"));
			pwUndo.append(String.format("%d\n", mCurrentGame));
			for(int i=0;i<mUndoStack.size();i++) {
				UndoInfo u=mUndoStack.get(i);
				pwUndo.append(String.format("%d,%d,%d,%d,%d\n", u.pai,u.x1,u.y1,u.x2,u.y2));
			}
			pwUndo.close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Must run after the board is dealt, because it deletes each recorded pair from it. The stack
	 * is cleared first, so a deal-number mismatch leaves an empty history and returns false. Any
	 * exception, such as a missing file or a bad line, is logged and keeps the entries read so
	 * far.
	 */
	public boolean undoDataRestore(String undofilename) {
		try(FileInputStream inUndo=getContext().openFileInput(undofilename);
			BufferedReader brUndo=new BufferedReader(new InputStreamReader(inUndo,"UTF-8"))) {
			//以前に保存したUndoデータをクリア
			mUndoStack.clear();
			String linestr=brUndo.readLine();
			int gamenumber=Integer.parseInt(linestr);//１行目ゲームNo
			if(gamenumber!=mCurrentGame)
				return false;
			// Pushed in file order, so the oldest pair stays at the bottom, as it was saved.
			while( (linestr=brUndo.readLine()) != null ) {
				String[] undoStr=linestr.split(",");
				int pai=Integer.parseInt(undoStr[0]);
				int ux1=Integer.parseInt(undoStr[1]);
				int uy1=Integer.parseInt(undoStr[2]);
				int ux2=Integer.parseInt(undoStr[3]);
				int uy2=Integer.parseInt(undoStr[4]);
				UndoInfo ui=new UndoInfo(pai,ux1,uy1,ux2,uy2);
				mUndoStack.push(ui);
				mNikakudori.deletePai(ux1, uy1);
				mNikakudori.deletePai(ux2, uy2);
			}
		} catch (IOException e) {
			e.printStackTrace();			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;

	}

	/**
	 * Random modes only: the board is shuffled under the same lock realDraw uses, then the tiles
	 * fly in from random points on screen.
	 */
	public void shake() {
		if((mGameMode==Consts.GameMode.RANDOM_FULL)||(mGameMode==Consts.GameMode.RANDOM_HALF)) {
			synchronized(mNikakudori) {
				mNikakudori.shake();
			}
			startRandomAnimation(true);
		}
	}

	/**
	 * Clearing the flag makes a running animation thread exit on its next pass.
	 */
	public void onPause() {
		mShakeAnimationStart=false;
		saveGame();
	}

	/**
	 * Without an active surface, the next surfaceChanged starts the game instead.
	 */
	public void onResume() {
		if(mSurfaceActive)
			startGame(false);
	}
	
	public void release() {
		if(mBitmapBack!=null) {
			mBitmapBack.recycle();
			mBitmapBack=null;
		}
	}
	

	/**
	 * Pops every entry, newest first, putting each pair back until the full deal is restored; the
	 * deadlock state is rechecked after each step.
	 */
	public void resetGame() {
		while(mUndoStack.size()>0) {
			UndoInfo undoInfo=mUndoStack.pop();
			mNikakudori.setPai(undoInfo.pai, undoInfo.x1, undoInfo.y1);
			mNikakudori.setPai(undoInfo.pai, undoInfo.x2, undoInfo.y2);
			checkPair();
		}
	}

	/**
	 * One removed pair. Both tiles share pai, and the coordinates are zero-based tile coordinates
	 * without the border.
	 */
	private class UndoInfo {
		int pai;
		int x1,x2,y1,y2;//牌の位置
		public UndoInfo(int pai, int x1, int y1, int x2, int y2) {
			super();
			this.pai = pai;
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
		}
	}
	
	/**
	 * One animated tile: x and y are where it is drawn now, srcX and srcY are the board pixel it
	 * moves toward, and boardX and boardY are its bordered indexes.
	 */
	class PaiAnimeLocationInfo {
		int pai;
		int x;
		int y;
		int srcX;
		int srcY;
		int boardX;
		int boardY;
	}
	
	/**
	 * true starts tiles at random points with the shuffle message and sound; false starts them
	 * outside the edges with the start message. A thread that is already running is reused, and it
	 * picks up the new targets on its next pass.
	 */
	private void startRandomAnimation(boolean shaker) {
		mSelectedPai1X=-1;
		mSelectedPai1Y=-1;
		mSelectedPai2X=-1;
		mSelectedPai2Y=-1;

		if(shaker) {
			mMessage=mContext.getString(R.string.lbl_shuffle);
			setRandomPaiLocation();
			soundEffect(Consts.SoundEffect.SHUFFLE);
		} else {
			mMessage=mContext.getString(R.string.lbl_gamestart);
			setRandomPaiLocationOutside();
		}
		mShakeAnimationStart=true;
		if(mShakeThread==null)  {
			mShakeThread=new Thread(new ShakeAnimationThread());
			mShakeThread.start();
		}
	}
	
	/**
	 * Fills one slot per inner board cell, blanks included, with the target drawn from the board
	 * layout and a random start anywhere within the surface.
	 */
	private void setRandomPaiLocation() {
		synchronized(mRandomPaiLocationInfo) {
			Random rnd=new Random();
			int index=0;
			for(int boardx=1;boardx<mBoard.board.length-1;boardx++) {
				for(int boardy=1;boardy<mBoard.board[0].length-1;boardy++) {
					int pai=mBoard.board[boardx][boardy].pai;
					mRandomPaiLocationInfo[index].boardX=boardx;
					mRandomPaiLocationInfo[index].boardY=boardy;
					mRandomPaiLocationInfo[index].pai=pai;
					mRandomPaiLocationInfo[index].srcX=mXoffset+(boardx-1)*mPaiHeight;
					mRandomPaiLocationInfo[index].srcY=mYoffset+(boardy-1)*mPaiWidth;
					mRandomPaiLocationInfo[index].x=rnd.nextInt(mWidth);	
					mRandomPaiLocationInfo[index].y=rnd.nextInt(mHeight);
					//配列の長さを算出
					index++;
				}
			}
			mRandomPaiLocationInfoLength=index;
		}
	}

	/**
	 * Each tile starts one tile size beyond an edge, fully hidden: a coin picks the top or bottom
	 * edge with a random x, or the left or right edge with a random y, and a second coin picks
	 * which of the two.
	 */
	private void setRandomPaiLocationOutside() {
		synchronized(mRandomPaiLocationInfo) {
			Random rnd=new Random();
			int index=0;
			for(int boardx=1;boardx<mBoard.board.length-1;boardx++) {
				for(int boardy=1;boardy<mBoard.board[0].length-1;boardy++) {
					int pai=mBoard.board[boardx][boardy].pai;
					mRandomPaiLocationInfo[index].boardX=boardx;
					mRandomPaiLocationInfo[index].boardY=boardy;
					mRandomPaiLocationInfo[index].pai=pai;
					mRandomPaiLocationInfo[index].srcX=mXoffset+(boardx-1)*mPaiHeight;
					mRandomPaiLocationInfo[index].srcY=mYoffset+(boardy-1)*mPaiWidth;
					if(rnd.nextInt(2)>0) {
						//X軸
						mRandomPaiLocationInfo[index].x=rnd.nextInt(mWidth);	
						if(rnd.nextInt(2)>0) {
							//上から
							mRandomPaiLocationInfo[index].y=-mPaiWidth;
						} else {
							mRandomPaiLocationInfo[index].y=mHeight+mPaiWidth;
						}
						
					} else {
						//Y軸
						mRandomPaiLocationInfo[index].y=rnd.nextInt(mHeight);
						if(rnd.nextInt(2)>0) {
							mRandomPaiLocationInfo[index].x=-mPaiHeight;	
						} else {
							mRandomPaiLocationInfo[index].x=mWidth+mPaiHeight;
						}
					}
					//配列の長さを算出
					index++;
				}
			}
			mRandomPaiLocationInfoLength=index;
		}
	}

	/**
	 * Each pass moves every slot a tenth of its remaining distance, at least one pixel, and snaps
	 * it home once within 4 pixels. A 100-pixel gap moves 10, then 9, and so on. When a pass finds
	 * every slot within 4 pixels, the loop ends, and the thread plays the end sound and checks for
	 * a deadlock.
	 */
	private class ShakeAnimationThread implements Runnable {

		@Override
		public void run() {
			while(mShakeThread!=null) {
				// Leaving through this path, as onPause causes, skips the end sound and checkPair.
				if(!mShakeAnimationStart) {
					mShakeThread=null;
					return;
				}
				synchronized(mRandomPaiLocationInfo) {
					boolean endRequest=true;
					for(int i=0;i<mRandomPaiLocationInfoLength;i++) {
						//X座標のアニメーション
						if(mRandomPaiLocationInfo[i].x!=mRandomPaiLocationInfo[i].srcX) {
							int dx=Math.abs(mRandomPaiLocationInfo[i].srcX-mRandomPaiLocationInfo[i].x);
							if(dx>4) {
								endRequest=false;
								dx=dx/10;
								if(dx==0)dx=1;
								if(mRandomPaiLocationInfo[i].srcX<mRandomPaiLocationInfo[i].x)
									dx=-dx;
								mRandomPaiLocationInfo[i].x+=dx;
							} else {
								mRandomPaiLocationInfo[i].x=mRandomPaiLocationInfo[i].srcX;
							}
						}
						//Y座標のアニメーション
						if(mRandomPaiLocationInfo[i].y!=mRandomPaiLocationInfo[i].srcY) {
							int dy=0;
							int sy;
							if(Math.abs(mRandomPaiLocationInfo[i].y-mRandomPaiLocationInfo[i].srcY)>4) {
								endRequest=false;
								sy=mRandomPaiLocationInfo[i].srcY-mRandomPaiLocationInfo[i].y;
								dy=(sy<0)?-1:1;
								int tempy=sy/10;
								if(tempy!=0)
									dy=tempy;
								mRandomPaiLocationInfo[i].y+=dy;
							} else {
								mRandomPaiLocationInfo[i].y=mRandomPaiLocationInfo[i].srcY;
							}
						}
					}
					// endRequest stays true only when no slot needed more than a snap during this
					// pass.
					if(endRequest) {
						mShakeThread=null;
						mShakeAnimationStart=false;
						break;
					}
				}
				doDraw();
			}
			//シェイクアニメーションが終了したときの処理
			soundEffect(Consts.SoundEffect.SHUFFLE_END);
			checkPair();
			doDraw();
		}

	}

	/**
	 * Redraws every mWaitTime milliseconds while mGameStarted is true, and keeps looping until
	 * mThread is null.
	 */
	private class GameThread implements Runnable {
		
		@Override
		public void run() {
			while(mThread!=null) {
				if(mGameStarted) {
					doDraw();
				}
				try {
					Thread.sleep(mWaitTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}
	/**
	 * Only stores the mode and redraws; the board layout for the mode is built on the next
	 * surfaceChangeInit.
	 */
	public void setGameMode(Consts.GameMode gamemode) {
		mGameMode=gamemode;
		doDraw();
	}

	public boolean isHalfModeFlag() {
		return mHalfModeFlag;
	}

	/**
	 * Needs calcPaiSize to have run first. Half mode swaps the stored width and height, places the
	 * grid one full tile width from the top, and centers it. For 480 pixels and a 53-pixel full
	 * step, mXoffset=(480-424)/2=28. It then sets the pair count, places the buttons, and replaces
	 * mNikakudori with a new board.
	 */
	public void setHalfModeFlag(boolean halfmodeflag) {
		mHalfModeFlag = halfmodeflag;
		mPaiImageManager.setHalfModeFlag(halfmodeflag);
		
		if(halfmodeflag) {
			mPaiWidth=mPaiHeightHalf;
			mPaiHeight=mPaiWidthHalf;
			mXoffset=(mWidth-mPaiHeight*HALF_MODE_HORIZONTAL_PAI_COUNT)/2;
			mYoffset=mPaiWidthFull;
			//縦横の個数
			mHorizontalPaiCount=HALF_MODE_HORIZONTAL_PAI_COUNT;
			mVerticalPaiCount=HALF_MODE_VERTICAL_PAI_COUNT;
		} else {
			//全丁
			mPaiWidth=mPaiWidthFull;
			mPaiHeight=mPaiHeightFull;
			mXoffset=(mWidth-mPaiHeight*FULL_MODE_HORIZONTAL_PAI_COUNT)/2;
			mYoffset=mPaiWidth;
			mHorizontalPaiCount=FULL_MODE_HORIZONTAL_PAI_COUNT;
			mVerticalPaiCount=FULL_MODE_VERTICAL_PAI_COUNT;
		}
		// Full mode gives 8*17/2 = 68 pairs and half mode 8*9/2 = 36.
		mAllPairs=mHorizontalPaiCount*mVerticalPaiCount/2;
		
		//ボタンの配置を計算する。
		RectF rectUndo=mButtonUndo.getRect();
		// spaceTop is the bottom of the last row. The buttons sit halfway down the remaining
		// height, using rectUndo.bottom for that button's height: with 37*17+37 = 666 on an
		// 800-pixel surface and a bottom of 40, the gap is (800-666-40)/2 = 47.
		int spaceTop=mYoffset+mPaiWidth*mVerticalPaiCount;
		int spaceHeight=(int)(mHeight-spaceTop-rectUndo.bottom)/2;
		int spaceLeft=8;
		mButtonUndo.setLocate(spaceLeft, spaceTop+spaceHeight);
		RectF rectHint=mButtonHint.getRect();
		
		RectF rectReset=mButtonReset.getRect();
		// RESET is centered using its right edge; HINT is placed 8 pixels from the right edge,
		// mirroring UNDO's 8-pixel left margin.
		int spaceCenter=(int)(mWidth-rectReset.right)/2;
		mButtonReset.setLocate(spaceCenter, spaceTop+spaceHeight);
		int spaceRight=(int)(mWidth-rectHint.right-8);
		mButtonHint.setLocate(spaceRight, spaceTop+spaceHeight);

		// Each call builds a new game object, dropping the old board; surfaceChangeInit therefore
		// saves the game before calling this.
		mNikakudori=new Nikakudori(mQuizManager, mXoffset, mYoffset, mPaiWidth, mPaiHeight,
				mHorizontalPaiCount, mVerticalPaiCount);
		mBoard=mNikakudori.getBoard();
	}


	public boolean getSurfaceActive() {
		return mSurfaceActive;
	}
	
	/**
	 * 保存したランダムゲーム(盤面とUndo履歴)を消す
	 */
	public void randomGameDataClear() {
		getContext().deleteFile("BOARD_DATA");
		getContext().deleteFile(RANDOMGAME_UNDO_FILENAME);
	}

	
}
