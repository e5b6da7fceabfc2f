/*
 * Runs a ten-round reaction game on a 7x7 board of image buttons in a JavaFX window. reset() picks
 * a random target cell and rebuilds every button, drawing the target in the highlight colour of
 * the pair chosen in the menu, while black() paints every cell black. One shared handler serves
 * the grid and the restart button: each counted grid click scores the previous round against ii
 * and jj, stamps the time with timer() and builds the next board. After the tenth scored click the
 * score is the sum of the gaps between stamps plus 3 seconds per miss, and only the restart button
 * still acts.
 */
import java.util.Calendar;
import java.util.Random;

import javafx.application.Application;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class HCIrp extends Application {
	public int n = 7; // 盤面の一辺のマス数
	public GridPane gp = new GridPane(); // ウィンドウ・ペインクラス
	MyEventHandler actionhandler = new MyEventHandler();
	/**
	 * Image index per cell: the target gets the highlight index, every other cell the base index.
	 */
	public int field[][] = new int[n][n];
	public Random rd = new Random();
	public Image imgs[] = new Image[4]; // 画像（１次元）
	public ImageView ivs[][] = new ImageView[n][n]; // (2次元）
	public Label cmsg = new Label(); // 状態メッセージ
	public Button bt[][] = new Button[n][n]; // ボタン（２次元）
	public Button bt2 = new Button(""); // Restart用ボタン
	public Label smsg = new Label(); // スコア表示
	public TextField tf = new TextField();
	public RadioMenuItem rmi[] = new RadioMenuItem[3];
	/**
	 * hit is the target as one index 0..48; hh keeps the previous one so reset() can avoid it; ii
	 * and jj are its column and row.
	 */
	public int hit;
	public int hh;
	public int ii;
	public int jj;
	/**
	 * -1 before the first reset(), 0 while the black board waits for the start click, 1 to 10
	 * during rounds, 11 once finished or while the name field is null.
	 */
	public int counter = -1;
	public int cor = 0;
	public int incor = 0;
	/**
	 * ci[k] is 0 for a hit and 1 for a miss in round k+1; the 1 also multiplies the 3-second
	 * penalty.
	 */
	public int ci[] = new int[10];
	/**
	 * Set to 1 when a game ends, so later clicks cannot turn counter 11 back into 0 before a
	 * restart.
	 */
	public int ccounter = 0;
	public Calendar cal;
	public double hour, minute, second, mil;
	/**
	 * calib[k] is the k-th counted click in seconds since midnight; eleven stamps give the ten
	 * gaps in rap.
	 */
	public double calib[] = new double[11];
	public double rap[] = new double[10];
	public double score = 0;

	@Override
	public void start(Stage stage) throws Exception {
		MenuBar mbr = new MenuBar();
		Menu mn = new Menu("色変更");
		rmi[0] = new RadioMenuItem("黒：白");
		rmi[1] = new RadioMenuItem("白：灰");
		rmi[2] = new RadioMenuItem("灰：マゼンタ");
		rmi[0].setSelected(true);
		ToggleGroup tg = new ToggleGroup();
		rmi[0].setToggleGroup(tg);
		rmi[1].setToggleGroup(tg);
		rmi[2].setToggleGroup(tg);
		rmi[0].setGraphic(new ImageView("黒：白.png"));
		rmi[1].setGraphic(new ImageView("白：灰.png"));
		rmi[2].setGraphic(new ImageView("灰：マゼンタ.png"));

		// ナンバー表記に画像データをセット
		imgs[0] = new Image("黒.png");
		imgs[1] = new Image("白.png");
		imgs[2] = new Image("灰.png");
		imgs[3] = new Image("マゼンタ.png");

		// フォントの宣言
		Font font = new Font(20);

		// メッセージラベルの設定
		cmsg = new Label("Are You Ready?");
		cmsg.setTextFill(Color.WHITE);
		cmsg.setFont(font);
		smsg.setFont(font);

		// ゲームの開始
		reset();

		// ナンバー表記制御(黒)
		black();

		// While the name is null the handler sets counter to 11, so grid clicks are ignored until
		// a name is typed.
		tf.setText(null);
		bt2.setDisable(true);

		// ボタンオプション
		bt2.setId("100");
		// Id 100 cannot clash with grid ids, which run from 0 to 66 as i*10+j.
		bt2.addEventHandler(ActionEvent.ANY, actionhandler);

		// メニューバー提示
		ObservableList mb = mbr.getMenus();
		ObservableList mlist = mn.getItems();
		mb.add(mn);
		mlist.addAll(rmi);

		// ウィンドウイベントの提示順
		BorderPane root = new BorderPane();
		root.setTop(mbr);

		VBox vbox = new VBox();
		ObservableList node = vbox.getChildren();
		node.add(root);
		node.add(tf);
		node.add(cmsg);
		node.add(gp);
		node.add(smsg);
		node.add(bt2);

		vbox.setPadding(new Insets(7.5));

		// ウィンドウサイズの変更を禁止
		stage.resizableProperty().setValue(Boolean.FALSE);

		// 背景画像の提示
		BackgroundImage bgi = new BackgroundImage(
				new Image("sky.jpg", 0, 0, true, true),
				BackgroundRepeat.REPEAT, BackgroundRepeat.NO_REPEAT,
				BackgroundPosition.DEFAULT, BackgroundSize.DEFAULT);
		Background bg = new Background(bgi);
		vbox.setBackground(bg);

		// シーンクラスにペインクラスを埋める！！
		Scene scene = new Scene(vbox);
		stage.setScene(scene);

		// ステージにウィンドウクラスを埋め提示！！
		stage.setTitle("反射神経トレーニング");
		stage.show();
	}

	// メソッド　乱数生成と盤面の作成
	private void reset() {
		// 乱数生成（直前と同じマスは避ける）
		do {
			// hh holds the previous target. It is 0 at launch and after restart, so cell 0 is
			// never the first target.
			hit = rd.nextInt(n * n);
		} while (hh == hit);

		// With n = 7, hit 23 gives ii = 3 and jj = 2, so the target button's id is "32".
		ii = hit / n;
		jj = hit % n;
		gp.getChildren().clear();
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				int defcol = 0;
				int hitcol = 1;
				// The selected pair maps to base/highlight indices in imgs of 0/1, 1/2 or 2/3; a
				// menu change shows at the next reset().
				if (rmi[0].isSelected() == true) {
					defcol = 0;
					hitcol = 1;
				} else if (rmi[1].isSelected() == true) {
					defcol = 1;
					hitcol = 2;
				} else {
					defcol = 2;
					hitcol = 3;
				}

				field[i][j] = defcol;
				if (ii == i && jj == j) {
					field[i][j] = hitcol;
				}
				ivs[i][j] = new ImageView(imgs[field[i][j]]);
				ivs[i][j].setFitWidth(50);
				ivs[i][j].setFitHeight(50);
				bt[i][j] = new Button();
				bt[i][j].setId("" + (i * 10 + j));
				bt[i][j].addEventHandler(ActionEvent.ANY, actionhandler);
				bt[i][j].setGraphic(ivs[i][j]);
				// GridPane.add takes column then row, so i is the column and j the row.
				gp.add(bt[i][j], i, j);
			}
		}
		// The call in start() takes counter from -1 to 0; each later call opens the next round.
		counter++;
	}

	// メソッド　時間計測
	public void timer() {
		Calendar now = Calendar.getInstance();
		hour = now.get(Calendar.HOUR_OF_DAY);
		minute = now.get(Calendar.MINUTE);
		second = now.get(Calendar.SECOND);
		mil = now.get(Calendar.MILLISECOND);
		// For example 13:05:07.250 gives 47107.25.
		calib[counter] = hour * 3600 + minute * 60 + second + mil / 1000;
		System.out.println(counter + "回目:" + calib[counter]);
	}

	// メソッド　ナンバー表記制御（黒）
	public void black() {
		// ナンバー表記制御(黒)
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				ivs[i][j] = new ImageView(imgs[0]);
				ivs[i][j].setFitWidth(50);
				ivs[i][j].setFitHeight(50);
				// Only images change; field and the target remain, so the start click at counter 0
				// hits a hidden target and is not scored.
				bt[i][j].setGraphic(ivs[i][j]);
			}
		}
	}

	public static void main(String[] args) {
		launch(args);
	}

	private class MyEventHandler implements EventHandler<ActionEvent> {

		@Override
		public void handle(ActionEvent ae) {
			String pname = tf.getText();
			// Only before a game has ended does the name choose between starting (0) and blocking
			// (11).
			if ((counter == 0 || counter == 11) && ccounter == 0) {
				if (pname == null) {
					counter = 11;
				} else {
					counter = 0;
				}
			}
			System.out.println(pname);
			Button b = (Button) ae.getTarget();
			int ch = Integer.parseInt(b.getId());

			if (counter != 11) {
				System.out.println("" + counter);
				// 押下処理
				if (counter != 0) {
					// The visible board was built when counter reached its current value, so ii
					// and jj judge this click.
					if (ch == ii * 10 + jj) {
						cor++;
						ci[counter - 1] = 0;
					} else {
						incor++;
						ci[counter - 1] = 1;
					}
				}

				// タイマーを回す
				timer();

				// 次のラウンドへ進むか、結果を表示する
				if (counter < 10) {
					// Saving hh before reset() keeps the next target off the current cell.
					hh = hit;
					reset();
					cmsg.setText(counter + "回目");
				} else if (counter == 10) {
					cmsg.setText("終了！");
					black();
					for (int i = 0; i < 10; i++) {
						if (ci[i] == 0) {
							System.out.println("正解！");
						} else if (ci[i] == 1) {
							System.out.println("不正解！");
						}
						// Adding 86400 before the modulo keeps a gap positive across midnight:
						// 86399.5 then 0.3 gives 0.8.
						rap[i] = (calib[i + 1] - calib[i] + 86400) % 86400;
						System.out.println("rap：" + rap[i]);
						// For example, gaps summing to 9.5 seconds with two misses give 15.5.
						score = score + rap[i] + 3 * ci[i];
					}

					String komoji = null;
					if (cor == 10) {
						komoji = "	完璧！";
					} else if (cor == 0) {
						komoji = "	全滅！";
					} else {
						komoji = "	" + String.format("%d", cor) + "ヒット！";
					}

					System.out.println("スコア：" + score);
					smsg.setText( "プレイヤー名：" + tf.getText() + "	" + komoji + "	スコア：" + String.format("%.3f", score) + "秒");
					// The user cannot resize the stage, so it is resized here to fit the longer
					// score text.
					smsg.getScene().getWindow().sizeToScene();

					bt2.setText("もう一回");
					bt2.setDisable(false);

					// counter 11 with ccounter 1 makes later grid clicks skip all round logic.
					counter++;
					ccounter++;
				}
			}

			// リスタート構文
			if (ch == 100) {
				bt2.setDisable(true);
				bt2.setText("");
				counter = -1;
				ccounter = 0;
				score = 0;
				// reset() takes counter back to 0 and picks a target that black() then hides until
				// the start click; hh is cleared only afterwards.
				reset();
				black();
				hh = 0;
				cor = 0;
				incor = 0;
				cmsg.setText("Are you Ready?");
				smsg.setText("");
				System.out.println("Are you Ready?");
			}
		}

	}

}
