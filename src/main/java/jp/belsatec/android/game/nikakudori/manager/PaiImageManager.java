/*
 * Keeps one shared set of tile bitmaps, decoded from resources and scaled to the size the table
 * draws them at. Callers set the context first, then build the upright and sideways sets.
 * setHalfModeFlag picks which set getImageNum returns, and release drops both sets, so they must
 * be built again before use.
 */
package jp.belsatec.android.game.nikakudori.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import jp.belsatec.android.game.nikakudori.R;

/**
 * 牌の画像(34種類)を表示する大きさで用意する
 */
public class PaiImageManager {
	private static PaiImageManager mPaiImageManager = new PaiImageManager();

	/** 11-19, 21-29, 31-39, 41-47の順 */
	private static final int[] PAI_IMAGE_IDS = {
		R.drawable.pai_11, R.drawable.pai_12, R.drawable.pai_13, R.drawable.pai_14, R.drawable.pai_15,
		R.drawable.pai_16, R.drawable.pai_17, R.drawable.pai_18, R.drawable.pai_19,
		R.drawable.pai_21, R.drawable.pai_22, R.drawable.pai_23, R.drawable.pai_24, R.drawable.pai_25,
		R.drawable.pai_26, R.drawable.pai_27, R.drawable.pai_28, R.drawable.pai_29,
		R.drawable.pai_31, R.drawable.pai_32, R.drawable.pai_33, R.drawable.pai_34, R.drawable.pai_35,
		R.drawable.pai_36, R.drawable.pai_37, R.drawable.pai_38, R.drawable.pai_39,
		R.drawable.pai_41, R.drawable.pai_42, R.drawable.pai_43, R.drawable.pai_44, R.drawable.pai_45,
		R.drawable.pai_46, R.drawable.pai_47,
	};

	private Context mContext;
	/** 縦向き(ハーフモード) */
	private Bitmap[] mPaiImageTate;
	/** 横向き(全牌モード) */
	private Bitmap[] mPaiImageYoko;
	private boolean mHalfModeFlag;

	private PaiImageManager() {
	}

	public static PaiImageManager getInstance() {
		return mPaiImageManager;
	}

	public void setContext(Context context) {
		// Activityを保持しないようにアプリケーションのContextを持つ
		mContext = context.getApplicationContext();
	}

	/**
	 * 縦向きの牌画像を作る(幅w、高さh)
	 */
	public void makePaiImageTate(int w, int h) {
		mPaiImageTate = makePaiImage(w, h, null);
	}

	/**
	 * 横向き(90度回転)の牌画像を作る(幅h、高さw)
	 */
	public void makePaiImageYoko(int w, int h) {
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		mPaiImageYoko = makePaiImage(h, w, matrix);
	}

	/**
	 * Each resource is decoded, rotated when a matrix is given, then scaled to the exact target
	 * size, so the sideways set ends up h wide and w tall.
	 */
	private Bitmap[] makePaiImage(int width, int height, Matrix matrix) {
		Bitmap[] images = new Bitmap[PAI_IMAGE_IDS.length];
		for(int i=0; i<images.length; i++) {
			// setContext must have run first, or mContext is null here.
			Bitmap src = BitmapFactory.decodeResource(mContext.getResources(), PAI_IMAGE_IDS[i]);
			if(matrix != null)
				src = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
			images[i] = Bitmap.createScaledBitmap(src, width, height, true);
		}
		return images;
	}

	public void setHalfModeFlag(boolean halfmodeflag) {
		mHalfModeFlag = halfmodeflag;
	}

	/**
	 * 牌番号(十の位が種類、一の位が数)の画像を返す。空白(0)や牌でない番号はnull。
	 */
	public Bitmap getImageNum(int pai) {
		// Half mode uses the upright set and any other mode the sideways one; a set that was never
		// built yields null.
		Bitmap[] images = mHalfModeFlag ? mPaiImageTate : mPaiImageYoko;
		int suit = pai / 10;
		int rank = pai % 10;
		if(images == null || suit < 1 || suit > 4 || rank < 1 || rank > (suit == 4 ? 7 : 9))
			return null;
		// Each suit takes nine slots even though suit 4 uses only seven. Tile 47 gives (4-1)*9+7-1
		// = 33, the last of the 34 images, while 48 or 0 return null above.
		return images[(suit - 1) * 9 + rank - 1];
	}

	public void release() {
		mPaiImageTate = null;
		mPaiImageYoko = null;
	}
}
