/*
 * Holds a tile-matching board and decides whether two equal tiles can be joined by a path of at
 * most three straight segments over empty cells. The inner Board keeps a grid one cell larger than
 * the playing area on every side, so paths may run around the outside. The outer class's public
 * methods take 0-based coordinates and add 1 before touching that grid. Boards are filled from a
 * quiz, with one byte per tile decoded by charToPiNum, or at random in groups of four, and are
 * then shuffled. Each connection check writes one shared ConnectTurnList with the turn points of
 * the last path found.
 */
package jp.belsatec.android.game.nikakudori.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.belsatec.android.game.nikakudori.manager.QuizManager;

/**
 * 盤面
 */
public class Nikakudori {
	private static final String TAG = "Nikakudori";
	private static final boolean LOG = false;
	
	/**
	 * Value of a cell with no tile; the border ring is filled with it when built.
	 */
	private static final int EMPTY = 0;
	
	private QuizManager mQuizManager;

	/** 水平方向の牌数 */
	private int mHorizontalPaiCount;
	/** 垂直方向の牌数 */
	private int mVerticalPaiCount;
	
	private Random mRandom = new Random();
	
	/**
	 * 盤面をつかさどるBoardクラスをもっている
	 */
	private Board board;
	
	public Nikakudori(QuizManager manager, int boardXoffset, int boardYoffset, int cellHeight, int cellWidth, int horizontalCount, int verticalCount) {
		this.mQuizManager = manager;
		this.mHorizontalPaiCount = horizontalCount;
		this.mVerticalPaiCount = verticalCount;
		board = new Board(mHorizontalPaiCount, mVerticalPaiCount, boardXoffset, boardYoffset, cellHeight, cellWidth);
	}
	
	/**
	 * 盤面を作る
	 * @param stageNo ステージ番号(1-10000)
	 */
	public void makeBoard(int stageNo) {
		
		// Stage numbers outside 1 to 10000 leave the board unchanged; stage n reads quiz index
		// n-1.
		if(stageNo < 1) {
			return;
		}
		
		if(stageNo > 10000){
			return;
		}
		
		byte[][] stageData = mQuizManager.getQuiz(stageNo - 1);
		
		for(int y=0; y<mVerticalPaiCount; y++){
			for(int x=0; x<mHorizontalPaiCount; x++){
				// Quiz data is indexed [x][y] over 0-based cells; the +1 skips the border ring.
				board.board[x + 1][y + 1].pai = charToPiNum(stageData[x][y]);
			}
		}
	}
	
	/**
	 * ランダムで盤面をつくる
	 * 
	 */
	public void makeBoardRandom() {

		int cells = mHorizontalPaiCount * mVerticalPaiCount;
		//MEMO:麻雀は全部で136枚
		if(cells == 136) {
			// A 136-cell board is taken from a random quiz instead; this branch fills a fixed
			// 8-wide, 17-high area, so it relies on the board having that shape.
			int stageNo = mRandom.nextInt(10000);
			byte[][] stageData = mQuizManager.getQuiz(stageNo);
			
			for(int y=0; y<17; y++){
				for(int x=0; x<8; x++){
					board.board[x + 1][y + 1].pai = charToPiNum(stageData[x][y]);
				}
			}
		} else {
			// Otherwise cells/4 distinct kinds are used, each placed four times: 6x6 gives 9 kinds
			// and 36 tiles, while 5x5 gives 6 kinds and 24 tiles, leaving one cell EMPTY.
			int pairs = cells / 4;
			int[] pai = new int[pairs];
			
			for(int i=0; i<pai.length; i++){
				// Redraws until the kind differs from every earlier pick, so no kind fills more
				// than one group of four.
				for(;;){
					int p = getRandomPai();
					boolean isContained = false;
					for(int j=0; j<i; j++){
						if(pai[j] == p) {
							isContained = true;
						}
					}
					if(!isContained){
						pai[i] = p;
						break;
					}
				}
			}
			
			// Lays out four copies of each kind in order; the shuffle below scatters them.
			int[] pair = new int[pairs * 4];
			for(int i=0, j=0; j<pai.length; j++){
				pair[i++] = pai[j];
				pair[i++] = pai[j];
				pair[i++] = pai[j];
				pair[i++] = pai[j];
			}

			int src_p = 0;
			for(int y=0; y<mVerticalPaiCount; y++){
				for(int x=0; x<mHorizontalPaiCount; x++){
					// Fills row by row; cells past the end of the tile list stay EMPTY.
					board.board[x + 1][y + 1].pai = src_p < pair.length ? pair[src_p++] : EMPTY;
				}
			}
		}
		
		// 1000 random swaps among occupied cells, so empty cells keep their places.
		board.shuffle(1000);
	}
	
	/**
	 * ランダムな牌(11-19, 21-29, 31-39, 41-47のいずれか)を取得
	 */
	private int getRandomPai(){
		// The suit 1 to 4 is drawn with equal chance, then a rank 1 to 9, or 1 to 7 for suit 4; su
		// 2 and num 4 give 25.
		int su = mRandom.nextInt(4) + 1;
		int num;
		if(su == 4){
			num = mRandom.nextInt(7);
		} else {
			num = mRandom.nextInt(9);
		}
		return su * 10 + (num + 1);
	}
	
	/**
	 * CSV形式盤面データを取得する
	 */
	public String[] getBoardStringCSV(){
		return board.getBoardStringCSV();
	}

	/**
	 * CSV形式盤面データを設定する
	 * @param boardData
	 */
	public void setBoardStringCSV(String[] boardData){
		board.setBoardStringCSV(boardData);
	}
	
	public String[] getBoardString() {
		return board.getBoardString();
	}
	
	public Board getBoard() {
		return board;
	}

	public boolean checkTouch(int touchX, int touchY, TouchResult result) {
		return board.checkTouch(touchX, touchY, result);
	}

	/**
	 * 2つの牌が座標上で接続可能かチェックする（同じ牌かはチェックしない）
	 * @param x1 牌１のx座標
	 * @param y1 牌１のy座標
	 * @param x2 牌２のx座標
	 * @param y2 牌２のy座標
	 * @return 接続できるならtrue
	 */
	public boolean isConnected(int x1, int y1, int x2, int y2) {
		// Shifts to the bordered grid. The row check runs first because it resets the turn list,
		// which the column check does not.
		int pai1x = x1 + 1;
		int pai1y = y1 + 1;
		int pai2x = x2 + 1;
		int pai2y = y2 + 1;

		if(board.isConnectedX(pai1x, pai1y, pai2x, pai2y)) {
			return true;
		} else if(board.isConnectedY(pai1x, pai1y, pai2x, pai2y)) {
			return true;
		} else {
			return false;
		}
	}
	
	public void deletePai(int x, int y){
		board.deletePai(x + 1, y + 1);
	}

	public void setPai(int pai, int x, int y){
		board.setPai(pai, x + 1, y + 1);
	}

	/**
	 * PaiPairクラスに同じ牌があるかの情報を入れる(ない場合は-1を入れる)
	 * 戻り値が呼び出し元で判断できる
	 * @param paiPair
	 */
	public boolean getPair(PaiPair paiPair) {
		// Scans in row-major order and returns the first tile that has a reachable equal partner,
		// paired with that partner's first match in the same order; on success the shared turn
		// list describes the path found.
		for(int y=1; y<=mVerticalPaiCount; y++){
			for(int x=1; x<=mHorizontalPaiCount; x++){
				if(board.board[x][y].pai != EMPTY){
					
					int number = board.board[x][y].pai;
					
					for(int y2=1; y2<=mVerticalPaiCount; y2++){
						for(int x2=1; x2<=mHorizontalPaiCount; x2++){
							if(x == x2 && y == y2) continue;
							if(board.board[x2][y2].pai == number) {
								boolean conX = board.isConnectedX(x, y, x2, y2);
								boolean conY = false;
								// The column check runs only when the row check fails, so a
								// row-check path is not overwritten.
								if(!conX) {
									conY = board.isConnectedY(x, y, x2, y2);
								}
								if(conX || conY) {
									paiPair.x1 = x-1;
									paiPair.y1 = y-1;
									paiPair.x2 = x2-1;
									paiPair.y2 = y2-1;
									return true;
								}
							}
						}
					}
				}
			}
		}
		paiPair.x1 = -1;
		paiPair.y1 = -1;
		paiPair.x2 = -1;
		paiPair.y2 = -1;
		return false;
	}
	
	public Board.ConnectTurnList getConnectTurnList() {
		return board.getConnectTurnList();
	}
	
	public void shake() {
		board.shake();
	}

	/**
	 * 0-based playing-area cells, or all -1 when getPair finds nothing.
	 */
	public static class PaiPair {
		public int x1;
		public int y1;
		public int x2;
		public int y2;
	}

	/**
	 * Set by checkTouch to a 0-based cell and its tile, or to pai 0 at (-1,-1) when the touch
	 * misses.
	 */
	public static class TouchResult {
		public int pai;
		public int x;
		public int y;
	}
	
	/**
	 * 盤面の広さ
	 */
	public class Board{

		/***************************************************
		 * 盤面viewのcellの幅(手動設定)
		 ***************************************************
		 */
		private int mCellWidth;
		private int mCellHeight;

		/***************************************************
		 * 盤面viewの位置(手動設定)
		 ***************************************************
		 */
		private int mXoffset;
		private int mYoffset;

		/***************************************************
		 * 盤面の広さ
		 ***************************************************
		 */
		/**
		 * 水平方向の牌数
		 */
		public int board_h_count;

		/**
		 * 垂直方向の牌数
		 */
		public int board_v_count;
		
		public int emptycount;
		
		/**
		 * 盤面
		 */
		public Cell board[][];
		
		public Board(int horizontal_pai_count, int virtical_pai_count, int x_offset, int y_offset, int cellHeight, int cellWidth){
			
			mCellWidth = cellWidth;
			mCellHeight = cellHeight;
			
			mXoffset = x_offset;
			mYoffset = y_offset;
			
			board_h_count = horizontal_pai_count;
			board_v_count = virtical_pai_count;
			// Two extra rows and columns form an empty ring around the tiles so a path can leave
			// the playing area and come back; cells are indexed [x][y].
			board = new Cell[board_h_count + 2/*ぐるっと1周*/][board_v_count + 2/*ぐるっと1周*/];
			emptycount = board_h_count * board_v_count;

			/* 問題領域をEMPTY(0)で初期化 */
			for(int i=1; i<board.length - 1; i++){
				for(int j=1; j<board[i].length - 1; j++){
					board[i][j] = new Cell();
					board[i][j].pai = EMPTY;
				}
			}
			
			/* 左右列をEMPTYで初期化 */
			for(int i=0; i<board.length; i+=board.length - 1){
				for(int j=0; j<board[i].length; j++){
					board[i][j] = new Cell();
					board[i][j].pai = EMPTY;
				}
			}
			
			/* 上下段をEMPTYで初期化 */
			for(int j=0; j<board[0].length; j+=board[0].length - 1){
				for(int i=0; i<board.length; i++){
					board[i][j] = new Cell();
					board[i][j].pai = EMPTY;
				}
			}
		}
		
		/**
		 * 盤面を行ごとの文字列で取得する
		 */
		public String[] getBoardString(){
			
			// Each row is built as a space plus a two-wide number per cell, e.g. " 11  0 25".
			String[] boardString = new String[board_v_count];
			
			for(int i=1; i<=board_v_count; i++){
				String str = "";
				for(int j=1; j<=board_h_count; j++){
					str += String.format(" %2d", board[j][i].pai);
				}
				boardString[i-1] = str;
			}
			return boardString;
		}

		/**
		 * CSV形式盤面データを取得する
		 */
		public String[] getBoardStringCSV(){
			
			// Each row gives board_h_count comma-separated values, top to bottom, without the
			// border, e.g. "11,0,25".
			String[] boardString = new String[board_v_count];
			
			for(int i=1; i<=board_v_count; i++){
				StringBuilder sb = new StringBuilder();
				sb.append(board[1][i].pai);
				for(int j=2; j<=board_h_count; j++){
					sb.append(",");
					sb.append(board[j][i].pai);
				}
				boardString[i-1] = sb.toString();
			}
			return boardString;
		}

		/**
		 * CSV形式盤面データを設定する
		 * @param boardData
		 */
		public void setBoardStringCSV(String[] boardData){

			// Expects at least board_v_count rows with at least board_h_count integers each; fewer
			// fields or non-numeric text throw.
			for(int i=1; i<=board_v_count; i++){
				String[] lines = boardData[i - 1].split(",");
				for(int j=1; j<=board_h_count; j++){
					board[j][i].pai = Integer.parseInt(lines[j - 1]);
				}
			}
		}
		
		/**
		 * タッチ座標から牌の情報を取得する
		 * @param touchX
		 * @param touchY
		 */
		public boolean checkTouch(int touchX, int touchY, TouchResult result) {
			
			/* いろいろ初期化 */
			result.pai = 0;
			result.x = -1;
			result.y = -1;
			
			// Touches left of or above the board are rejected before dividing, because integer
			// division rounds toward zero and a small negative offset would otherwise land in cell
			// 0.
			if(touchX < mXoffset){
				return false;
			}
			if(touchY < mYoffset){
				return false;
			}

			//盤面の相対位置を計算して牌の情報を返す
			int pos_x = (touchX - mXoffset) / mCellWidth;
			int pos_y = (touchY - mYoffset) / mCellHeight;
			
			if(pos_x >= board_h_count){
				return false;
			}
			if(pos_y >= board_v_count){
				return false;
			}
			
			result.pai = board[pos_x + 1][pos_y + 1].pai;
			result.x = pos_x;
			result.y = pos_y;
			
			return true;
		}

		/**
		 * Looks for a path that runs along each tile's row to a shared column, then along that
		 * column between the two rows.
		 */
		private boolean isConnectedX(int pai1x, int pai1y, int pai2x, int pai2y) {
			
			/* ターン座標を初期化する */
			mConnectTurnList.set(-1,-1,-1,-1);
			
			/* 各直線を検査していく */
			int pai1_left = pai1x;
			// Widens each tile's reach over empty cells, so pai1_left becomes the leftmost and
			// pai1x the rightmost reachable column; the bounds stop at border columns 0 and h+1.
			while(pai1_left > 0 && board[pai1_left -1][pai1y].pai == EMPTY) {
				pai1_left--;
			}
			while(pai1x < mHorizontalPaiCount + 1 && board[pai1x + 1][pai1y].pai == EMPTY) {
				pai1x++;
			}
			
			int pai2_left = pai2x;
			while(pai2_left > 0 && board[pai2_left -1][pai2y].pai == EMPTY) {
				pai2_left--;
			}
			while(pai2x < mHorizontalPaiCount + 1 && board[pai2x + 1][pai2y].pai == EMPTY) {
				pai2x++;
			}
			
			/* ２点が接続可能かどうかを判定する */
			int y;

			/* 接続可能なx軸座標があるか検査する */
			int connectable_min_x;

			/* 接続可能なx軸座標の最小値を得る */
			if(pai1_left > pai2_left) {
				connectable_min_x = pai1_left;
			} else {
				connectable_min_x = pai2_left;
			}

			/* 接続可能なx軸座標の最大値を得る */
			if(pai1x > pai2x) {
				pai1x = pai2x;
			}

			/* 接続可能なx軸座標がない */
			if(pai1x < connectable_min_x){
				return false;
			}

			/* y軸左側の数値を小さい数値にする */
			int min_y;
			int max_y;

			if(pai1y < pai2y){
				min_y = pai1y;
				max_y = pai2y;
			} else {
				min_y = pai2y;
				max_y = pai1y;
			}

			/* 各接続可能xに対して、接続可能なy軸座標があるか検査する */
			for(int cx = connectable_min_x; cx <= pai1x; cx++){
				for(y = min_y + 1; y < max_y; y++){
					if(board[cx][y].pai != EMPTY){
						break;
					}
				}
				//すべて空(EMPTY)なら接続可能
				if(y >= max_y){
					// Stores the column's top and bottom ends, not which tile is which.
					mConnectTurnList.set(cx, min_y, cx, max_y);
					return true;
				}
			}

			return false;
		}
		
		/**
		 * Works as the row check with rows and columns swapped. It does not reset the turn list,
		 * so on failure the list keeps the -1 values the row check left.
		 */
		private boolean isConnectedY(int pai1x, int pai1y, int pai2x, int pai2y) {
			
			//上下の検索
			int pai1_top = pai1y;
			while(pai1_top > 0 && board[pai1x][pai1_top -1].pai == EMPTY)
				pai1_top--;
			while(pai1y < mVerticalPaiCount + 1 && board[pai1x][pai1y + 1].pai == EMPTY)
				pai1y++;
			
			int pai2_top = pai2y;
			while(pai2_top > 0 && board[pai2x][pai2_top -1].pai == EMPTY)
				pai2_top--;
			while(pai2y < mVerticalPaiCount + 1 && board[pai2x][pai2y + 1].pai == EMPTY)
				pai2y++;
			
			int x;
			int connectable_min_y;
			if(pai1_top > pai2_top)
				connectable_min_y = pai1_top;
			else
				connectable_min_y = pai2_top;
			
			if(pai1y > pai2y)
				pai1y = pai2y;
			if(pai1y < connectable_min_y)
				return false;

			int min_x, max_x;
			if(pai1x < pai2x){
				min_x = pai1x;
				max_x = pai2x;
			} else {
				min_x = pai2x;
				max_x = pai1x;
			}

			for(int cy = connectable_min_y; cy <= pai1y; cy++){
				for(x = min_x + 1; x < max_x; x++){
					if(board[x][cy].pai != EMPTY){
						break;
					}
				}
				//すべて空(EMPTY)なら接続可能
				if(x >= max_x){
					mConnectTurnList.set(min_x, cy, max_x, cy);
					return true;
				}
			}

			return false;
		}

		/**
		 * ２点が接続しているか判定する
		 * ２点が同じ
		 * 左右方向
		 * 上下方向
		 * 直線上に何もない
		 * @param p1
		 * @param p2
		 */
		public boolean isConnected(Point p1, Point p2) {
			// Works in bordered-grid coordinates and returns true when the cells strictly between
			// two points on one column or row are empty, including identical points; points on
			// neither return false.
			if(p1.x == p2.x) {
				int min = 0, max = 0;
				if(p1.y < p2.y) {
					min = p1.y;
					max = p2.y;
				} else {
					min = p2.y;
					max = p1.y;
				}
				for(int y=min+1; y<max; y++){
					if(board[p1.x][y].pai != EMPTY){
						return false;
					}
				}
				return true;
			}
			if(p1.y == p2.y) {
				int min = 0, max = 0;
				if(p1.x < p2.x) {
					min = p1.x;
					max = p2.x;
				} else {
					min = p2.x;
					max = p1.x;
				}
				for(int x=min+1; x<max; x++){
					if(board[x][p1.y].pai != EMPTY){
						return false;
					}
				}
				return true;
			}
			return false;
		}
		
		/**
		 * 牌を消す
		 */
		public void deletePai(int pos_x, int pos_y){
			board[pos_x][pos_y].pai = EMPTY;
		}
		
		/**
		 * 牌をセットする
		 */
		public void setPai(int pai, int pos_x, int pos_y){
			board[pos_x][pos_y].pai = pai;
		}

		/**
		 * One instance shared by every check and overwritten by each, so read it right after the
		 * check it should describe.
		 */
		private ConnectTurnList mConnectTurnList = new ConnectTurnList();
		public class ConnectTurnList{
			public int x1;
			public int y1;
			public int x2;
			public int y2;
			public void set(int x1, int y1, int x2, int y2) {
				this.x1 = x1;
				this.y1 = y1;
				this.x2 = x2;
				this.y2 = y2;
			}
		}

		public ConnectTurnList getConnectTurnList() {
			return mConnectTurnList;
		}
		
		/**
		 * A lighter shuffle of 200 swaps, against 1000 when a board is made.
		 */
		public void shake() {
			shuffle(200);
		}
		
		public void shuffle(int n) {
			List<Cell> list = new ArrayList<>();
			for(int i=1; i<board.length - 1; i++){
				for(int j=1; j<board[i].length - 1; j++){
					if(board[i][j].pai != EMPTY) {
						list.add(board[i][j]);
					}
				}
			}
			
			// An empty list would make Random.nextInt(0) throw, hence the early return.
			if(list.size() == 0) {
				return;
			}
			
			// Only tile values move between occupied cells; a draw where s equals e changes
			// nothing.
			for(int i=0; i<n; i++){
				int s = mRandom.nextInt(list.size());
				int e = mRandom.nextInt(list.size());
				
				int tmp = list.get(s).pai;
				list.get(s).pai = list.get(e).pai;
				list.get(e).pai = tmp;
			}
		}
	}
	
	/**
	 * 盤面の広さ内におかれたセルの情報
	 */
	public class Cell{
		public int pai;
	}

	public class Point{
		int x,y;
		public Point(int x, int y){
			this.x = x;
			this.y = y;
		}
		public void set(int x, int y){
			this.x = x;
			this.y = y;
		}
	}
	
	/**
	 * Letters from 'a' count from offset 0 and digits continue from 26; every nine offsets move to
	 * the next tens suit, starting at 10. So 'a' gives 11 and 'j' gives 21, while '0' is offset
	 * 26, which reduces to 26-9-9 = 8 in suit 30 and gives 39. A negative offset returns 0, i.e.
	 * EMPTY.
	 */
	private int charToPiNum(byte c) {
		int offset;
		if (c <= '9') {
			//数字(英字の後に続く)
			offset = c - '0' + 26;
		} else {
			//英字 - 小文字
			offset = c - 'a';
		}

		// 9種類ごとに次の種類(10の位)へ進める
		int suit = 10;
		while (offset >= 0) {
			if (offset < 9) {
				return offset + 1 + suit;
			}
			offset -= 9;
			suit += 10;
		}

		return 0;
	}
}
