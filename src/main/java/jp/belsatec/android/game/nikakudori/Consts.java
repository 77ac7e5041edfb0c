/*
 * Lists the game modes handed to GameActivity and the sound effects the game can play.
 */
package jp.belsatec.android.game.nikakudori;

/**
 * 定数
 */
public class Consts {
	/** ゲームモード(GameActivityへ"GAME_MODE_KEY"で渡す) */
	public enum GameMode {
		DEMO_MODE,
		RANDOM_HALF,
		RANDOM_FULL,
		CONTINUOUS
	}

	/** 効果音 */
	public enum SoundEffect {
		JINGLE,
		FAIL,
		PIN,
		PON,
		CHIME,
		SHUFFLE,
		SHUFFLE_END,
		CHIME3
	}
}
