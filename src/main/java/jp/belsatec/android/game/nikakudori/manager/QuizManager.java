/*
 * Builds each of the 10000 continuous-challenge boards from its number alone. A Random seeded with
 * that number shuffles 136 tile kinds, and a deal is kept only when the greedy pair search in
 * Nikakudori can remove every tile.
 */
package jp.belsatec.android.game.nikakudori.manager;

import android.content.Context;

import java.util.Random;

import jp.belsatec.android.game.nikakudori.util.Nikakudori;

/**
 * 連続チャレンジの問題(10000問)。問題はデータで持たず、番号から毎回同じ盤面を作る。
 */
public class QuizManager {
	private static final int HORIZONTAL_PAI_COUNT = 8;
	private static final int VERTICAL_PAI_COUNT = 17;
	/** 34種類の牌を表す文字(Nikakudori.charToPiNumで牌番号になる) */
	private static final byte[] PAI_CHARS = "abcdefghijklmnopqrstuvwxyz01234567".getBytes();

	public QuizManager(Context context) {
	}

	/**
	 * 問題を取得する
	 * @param index 問題番号(0-9999)
	 * @return [x][y]の8x17の盤面。各種類4枚ずつ。
	 */
	public byte[][] getQuiz(int index) {
		Random random = new Random(index);
		int[] kinds = new int[HORIZONTAL_PAI_COUNT * VERTICAL_PAI_COUNT];
		for(int i=0; i<kinds.length; i++) {
			// Kinds run from 0 to 33, four of each: 136 / 4 = 34.
			kinds[i] = i / 4;
		}
		// ヒントの探索で最後まで消せる配牌になるまで配り直す
		do {
			// Fisher-Yates shuffle. A rejected deal is reshuffled from where it stands, using the
			// same seeded stream, so a given number always yields the same board.
			for(int i=kinds.length - 1; i>0; i--) {
				int j = random.nextInt(i + 1);
				int tmp = kinds[i];
				kinds[i] = kinds[j];
				kinds[j] = tmp;
			}
		} while(!isClearable(kinds));

		byte[][] quiz = new byte[HORIZONTAL_PAI_COUNT][VERTICAL_PAI_COUNT];
		for(int i=0; i<kinds.length; i++) {
			// Cells fill row by row, so i = 9 goes to x 1, y 1.
			quiz[i % HORIZONTAL_PAI_COUNT][i / HORIZONTAL_PAI_COUNT] = PAI_CHARS[kinds[i]];
		}
		return quiz;
	}

	/**
	 * getPairが見つけるペアを消していき、すべて消せるか調べる
	 */
	private boolean isClearable(int[] kinds) {
		Nikakudori nikakudori = new Nikakudori(this, 0, 0, 1, 1, HORIZONTAL_PAI_COUNT, VERTICAL_PAI_COUNT);
		for(int i=0; i<kinds.length; i++) {
			// 接続の判定は同じ種類かどうかだけを見るので、種類+1を牌番号の代わりに置く
			nikakudori.setPai(kinds[i] + 1, i % HORIZONTAL_PAI_COUNT, i / HORIZONTAL_PAI_COUNT);
		}
		Nikakudori.PaiPair pair = new Nikakudori.PaiPair();
		int removed = 0;
		while(nikakudori.getPair(pair)) {
			nikakudori.deletePai(pair.x1, pair.y1);
			nikakudori.deletePai(pair.x2, pair.y2);
			removed += 2;
		}
		return removed == kinds.length;
	}
}
