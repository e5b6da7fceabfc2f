/*
 * Tests for the 7×7 reflex game, driving it through its fields on the JavaFX thread. Before each
 * test `fx` builds a new game and Stage; the helpers read each tile's colour from its image, treat
 * the one uniquely coloured tile as lit, and fire buttons to hit or miss it. The assertions check
 * the messages, tile colours, score text, restart and colour menu that follow from these presses.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Runs the game in a real Stage on the FX thread (Monocle's headless platform, set in pom.xml).
class HCIrpTest {
	/**
	 * Lets test bodies throw checked exceptions, which Runnable cannot, so `fx` can rethrow them.
	 */
	interface Body {
		void run() throws Exception;
	}

	HCIrp app;
	Stage stage;

	@BeforeAll
	static void startFx() {
		// Keeps the FX platform alive when the last stage is hidden in `close`, so later tests can
		// still post work to it.
		Platform.setImplicitExit(false);
		Platform.startup(() -> {
		});
	}

	/**
	 * Runs the body on the FX thread and blocks the test thread until it finishes or 30 seconds
	 * pass.
	 */
	static void fx(Body body) throws Throwable {
		FutureTask<Void> task = new FutureTask<>(() -> {
			body.run();
			return null;
		});
		Platform.runLater(task);
		try {
			task.get(30, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// Unwraps the failure so an assertion error inside the body fails the test as itself.
			throw e.getCause();
		}
	}

	@BeforeEach
	void open() throws Throwable {
		fx(() -> {
			app = new HCIrp();
			stage = new Stage();
			app.start(stage);
		});
	}

	@AfterEach
	void close() throws Throwable {
		fx(stage::hide);
	}

	Color colour(int i, int j) {
		// Takes the top-left pixel of the button's image as the colour of the whole tile.
		return ((ImageView) app.bt[i][j].getGraphic()).getImage().getPixelReader().getColor(0, 0);
	}

	List<Color> tiles() {
		List<Color> all = new ArrayList<>();
		for (int k = 0; k < 49; k++) {
			// Maps k to row k/7 and column k%7, e.g. k=10 gives cell (1,3).
			all.add(colour(k / 7, k % 7));
		}
		return all;
	}

	// The lit cell is the one tile whose colour no other tile has; null when none is lit.
	int[] lit() {
		List<Color> all = tiles();
		for (int k = 0; k < 49; k++) {
			// While all 49 tiles share one colour, no count is 1 and this returns null.
			if (Collections.frequency(all, all.get(k)) == 1) {
				return new int[] { k / 7, k % 7 };
			}
		}
		return null;
	}

	Color litColour() {
		int[] c = lit();
		return colour(c[0], c[1]);
	}

	// Presses the lit cell for 'H' and another cell for 'M'; the start press takes cell 0,0.
	void press(String moves) {
		for (char m : moves.toCharArray()) {
			int[] c = lit();
			if (c == null) {
				app.bt[0][0].fire();
			} else {
				// A miss fires the cell one row below the lit one, wrapping, e.g. lit (6,2) fires
				// (0,2).
				app.bt[(c[0] + (m == 'H' ? 0 : 1)) % 7][c[1]].fire();
			}
		}
	}

	double score() {
		String s = app.smsg.getText();
		// Skips the 4-character label and drops the text's final character, leaving only the
		// number.
		return Double.parseDouble(s.substring(s.indexOf("スコア：") + 4, s.length() - 1));
	}

	@Test
	void startShowsTheEmptyGame() throws Throwable {
		fx(() -> {
			assertEquals("反射神経トレーニング", stage.getTitle());
			assertNotNull(((VBox) stage.getScene().getRoot()).getBackground().getImages().get(0).getImage());
			assertEquals("色変更", app.rmi[0].getParentMenu().getText());
			assertTrue(app.tf.getText() == null || app.tf.getText().isEmpty());
			assertEquals("Are You Ready?", app.cmsg.getText());
			assertEquals(Collections.nCopies(49, Color.BLACK), tiles());
			assertEquals("", app.smsg.getText());
			assertEquals("", app.bt2.getText());
			assertTrue(app.bt2.isDisabled());
		});
	}

	@Test
	void aPressStartsOnlyOnceANameIsTyped() throws Throwable {
		fx(() -> {
			press("H");
			assertEquals("Are You Ready?", app.cmsg.getText());
			assertNull(lit());
			app.tf.setText("Taro");
			press("H");
			assertEquals("1回目", app.cmsg.getText());
			assertEquals(Color.WHITE, litColour());
			assertEquals(48, Collections.frequency(tiles(), Color.BLACK));
		});
	}

	@Test
	void eachPressLightsANewCellAndCountsTheRound() throws Throwable {
		fx(() -> {
			PrintStream console = System.out;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Captures console output so the per-round log line can be checked.
			System.setOut(new PrintStream(out, true, "UTF-8"));
			// Each draw first offers the cell just lit again.
			app.rd = new Random() {
				int draws;

				@Override
				public int nextInt(int bound) {
					return draws++ / 2;
				}
			};
			app.tf.setText("Taro");
			press("H");
			for (int round = 2; round <= 10; round++) {
				int[] before = lit();
				press(round % 2 == 0 ? "H" : "M");
				assertEquals(round + "回目", app.cmsg.getText());
				// Fails if a round relit the cell that was lit before it.
				assertFalse(Arrays.equals(before, lit()));
			}
			// Restores the console before the check so later output goes to the real stream.
			System.setOut(console);
			assertTrue(out.toString("UTF-8").contains("9回目:"));
		});
	}

	@Test
	void theTenthPressShowsTheScoreAndEndsTheGame() throws Throwable {
		fx(() -> {
			app.tf.setText("Taro");
			// One start press, then ten misses: every round is missed, giving 全滅 and a score of at
			// least 30.
			press("HMMMMMMMMMM");
			assertEquals("終了！", app.cmsg.getText());
			assertEquals(Collections.nCopies(49, Color.BLACK), tiles());
			assertTrue(app.smsg.getText().startsWith("プレイヤー名：Taro		全滅！	スコア："));
			assertTrue(score() >= 30);
			assertTrue(stage.getScene().getWidth() >= app.smsg.prefWidth(-1));
			assertEquals("もう一回", app.bt2.getText());
			assertFalse(app.bt2.isDisabled());
			String result = app.smsg.getText();
			// After the tenth round, further presses change neither the message nor the score.
			app.bt[3][3].fire();
			assertEquals("終了！", app.cmsg.getText());
			assertEquals(result, app.smsg.getText());
			assertNull(lit());
		});
	}

	@Test
	void restartBeginsAFreshGame() throws Throwable {
		fx(() -> {
			app.tf.setText("Taro");
			// One hit then nine misses, so the result reports a single hit.
			press("HHMMMMMMMMM");
			assertTrue(app.smsg.getText().contains("	1ヒット！	"));
			assertTrue(score() >= 27);
			app.bt2.fire();
			// Restart shows this message, which differs in case from the one shown at start.
			assertEquals("Are you Ready?", app.cmsg.getText());
			assertEquals("", app.smsg.getText());
			assertEquals("", app.bt2.getText());
			assertTrue(app.bt2.isDisabled());
			assertNull(lit());
			assertEquals(49, app.gp.getChildren().size());
			press("H");
			assertEquals("1回目", app.cmsg.getText());
			press("HHHHHHHHHH");
			assertTrue(app.smsg.getText().contains("	完璧！	"));
			// Ten hits score below the one-hit game above.
			assertTrue(score() < 27);
		});
	}

	@Test
	void aColourChoiceAppliesFromTheNextRound() throws Throwable {
		fx(() -> {
			String[] names = { "黒：白", "白：灰", "灰：マゼンタ" };
			for (int k = 0; k < 3; k++) {
				assertEquals(names[k], app.rmi[k].getText());
				assertNotNull(((ImageView) app.rmi[k].getGraphic()).getImage());
			}
			assertTrue(app.rmi[0].isSelected());
			app.tf.setText("Taro");
			press("H");
			// The choice is made mid-round, so the current tiles keep the old colours until the
			// next press.
			app.rmi[1].setSelected(true);
			assertEquals(48, Collections.frequency(tiles(), Color.BLACK));
			press("H");
			assertEquals(48, Collections.frequency(tiles(), Color.WHITE));
			assertEquals(Color.GRAY, litColour());
			app.rmi[2].setSelected(true);
			press("M");
			assertEquals(48, Collections.frequency(tiles(), Color.GRAY));
			assertEquals(Color.MAGENTA, litColour());
		});
	}
}
