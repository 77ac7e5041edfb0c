/*
 * Holds the id, top-left position and tap listener that subclasses such as ButtonComponent use to
 * place themselves and report taps by id.
 */
package jp.belsatec.android.game.nikakudori.component;

/**
 * キャンバスに描画する部品の基底クラス
 */
public abstract class ComponentBase {
	public interface OnTapListner {
		void onTap(int buttonid);
	}

	protected int mId;
	protected int mX;
	protected int mY;
	protected OnTapListner mOnTapListner;

	public ComponentBase(int id) {
		mId = id;
	}

	public void setOnTapListner(OnTapListner listner) {
		mOnTapListner = listner;
	}

	/**
	 * 左上の位置を設定する
	 */
	public void setLocate(int x, int y) {
		mX = x;
		mY = y;
	}
}
