package jp.belsatec.android.game.nikakudori.manager;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import jp.belsatec.android.game.nikakudori.Consts;
import jp.belsatec.android.game.nikakudori.R;

public class SoundManager {

	/**
	 * The pool is built when the class loads, before any Context is given, and again by init after
	 * a release; init must run before any sound is loaded or played.
	 */
	private static SoundManager mSoundManager = new SoundManager();
	
	private Context mContext;

	private SoundPool mSoundPool;

	private int mSoundID_Jingle;
	private int mSoundID_Fail;
	private int mSoundID_Pin;
	private int mSoundID_Pon;
	protected int mSoundID_Chime;
	protected int mSoundID_Shuffle;
	protected int mSoundID_ShuffleEnd;
	protected int mSoundID_Chime3;

	private SoundManager(){
		// SoundPool の初期化
		mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
	}
	
	public static SoundManager getInstance(){
		return mSoundManager;
	}

	public void init(Context context){
		mContext = context;
		if(mSoundPool == null)
			mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		asyncInit();
	}
	
	/**
	 * 効果音をロード
	 */
	private void asyncInit(){

		// 効果音のロード
		mSoundID_Jingle = mSoundPool.load(mContext, R.raw.enter6, 1);
		// SoundPool.load returns at once and decodes in the background, so a sound played right
		// after init may not be heard yet.
		mSoundID_Fail = mSoundPool.load(mContext, R.raw.save, 1);
		mSoundID_Pin = mSoundPool.load(mContext, R.raw.enter10, 1);
		mSoundID_Pon = mSoundPool.load(mContext, R.raw.enter2, 1);
		mSoundID_Chime = mSoundPool.load(mContext, R.raw.clear, 1);
		mSoundID_Shuffle = mSoundPool.load(mContext, R.raw.receipt01, 1);
		mSoundID_ShuffleEnd = mSoundPool.load(mContext, R.raw.kacha, 1);
		mSoundID_Chime3 = mSoundPool.load(mContext, R.raw.right2, 1);
	}
	
	public void soundEffect(Consts.SoundEffect sound){
		int id;

		// どのIDのサウンドか指定
		switch (sound)
		{
		case JINGLE:
			id = mSoundID_Jingle;
			break;
		case FAIL:
			id = mSoundID_Fail;
			break;
		case PIN:
			id = mSoundID_Pin;
			break;
		case PON:
			id = mSoundID_Pon;
			break;
		case CHIME:
			id = mSoundID_Chime;
			break;
		case SHUFFLE:
			id = mSoundID_Shuffle;
			break;
		case SHUFFLE_END:
			id = mSoundID_ShuffleEnd;
			break;
		case CHIME3:
			id = mSoundID_Chime3;
			break;
		default:
			return;
		}
		// Equal left and right volume, priority 1, no loop (0) and normal rate (1.0). After
		// release the pool is null until init runs again, so this call then throws.
		mSoundPool.play(id, 1.0F, 1.0F, 1, 0, 1.0F);//再生
	}

	public void release(){

		// 解放
		if(mSoundPool != null)
			mSoundPool.release();
		// Nulling the pool stops a second release from reaching the released SoundPool.
		mSoundPool = null;
	}

}
