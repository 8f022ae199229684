/*
 * Each test starts a fresh emulator with GameDriver.launch and plays the game as a player would,
 * by tapping layers and counting frames. It then checks layer properties read back from the screen
 * and save records read with GameDriver.record. Most level tests enter Level1 through the
 * tutorial, then win it, crash it or let it jam by timing when the red light is released. A few
 * tests watch effects outside the frame loop, such as emulator messages, captured standard output,
 * the current Displayable or the MIDlet's state after exit. Because no frame drives those effects,
 * the tests poll for them with short sleeps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * One test for each job of the game, played through the running MIDlet.
 */
public class GameJobsTest
{
	@Test
	public void firstLaunchShowsTheMenuWithTheStartingStock() throws Exception
	{
		GameDriver g = GameDriver.launch();
		assertEquals("SplashPage", g.page());
		assertEquals(100, g.getInt("TotalScore", "text"));
		assertEquals(3, g.getInt("AirStrikeNumber", "text"));
		assertEquals(3, g.getInt("SpeedUpNumber", "text"));
		assertEquals(3, g.getInt("SlowDownNumber", "text"));
		// Records 1 to 4 hold the coins and the speed-up, slow-down and air-strike counts, in that
		// order, as the power-up test confirms by watching each one drop after use.
		assertEquals(100, GameDriver.record(1));
		assertEquals(3, GameDriver.record(2));
		assertEquals(3, GameDriver.record(3));
		assertEquals(3, GameDriver.record(4));

		// the whole "100" is drawn: dark pixels reach past where "10" would end
		Image shot = Image.createImage(400, 240);
		// Paints one frame into an offscreen image of the 400x240 size the driver gives the
		// device. It then copies a strip 60 pixels wide and one font line high from the score
		// layer's top-left corner; with a scan length of 60, i % 60 is a pixel's column.
		g.screen.paint(shot.getGraphics());
		int x = g.getInt("TotalScore", "x");
		int y = g.getInt("TotalScore", "y");
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		int[] pixels = new int[60 * font.getHeight()];
		shot.getRGB(pixels, 0, 60, x, y, 60, font.getHeight());
		int right = -1;
		for (int i = 0; i < pixels.length; ++i)
		{
			// A pixel counts as dark when its low byte, the blue channel, is under 80. right keeps
			// the furthest dark column, or stays -1 if there is none. If only "10" were drawn in
			// this font, no dark column would reach its width.
			if ((pixels[i] & 0xff) < 80)
			{
				right = Math.max(right, i % 60);
			}
		}
		assertTrue("drawn up to " + right, right >= font.stringWidth("10"));
	}

	@Test
	public void menuArrowsOpenAndCloseTheMenu() throws Exception
	{
		GameDriver g = GameDriver.launch();
		assertFalse(g.visible("ButtonStore"));
		g.tap("TopMenuArrowDown");
		// Opening the drop-down menu moves SplashPage from state 0 to 1, which shows the store
		// button in place of the down arrow.
		assertEquals(1, g.getInt("SplashPage", "state"));
		assertTrue(g.visible("ButtonStore"));
		assertFalse(g.visible("TopMenuArrowDown"));
		g.tap("ButtonMenuArrowUp");
		assertEquals(0, g.getInt("SplashPage", "state"));
		assertFalse(g.visible("ButtonStore"));
		assertTrue(g.visible("TopMenuArrowDown"));
	}

	@Test
	public void soundButtonTurnsSoundOffAndOn() throws Exception
	{
		GameDriver g = GameDriver.launch();
		g.tap("TopMenuArrowDown");
		g.tap("ButtonSound");
		// Each tap flips the sound button: state 0 with frame 1 is off, and state 1 with frame 0
		// is on.
		assertEquals(0, g.getInt("ButtonSound", "state"));
		assertEquals(1, g.getInt("ButtonSound", "frame"));
		g.tap("ButtonSound");
		assertEquals(1, g.getInt("ButtonSound", "state"));
		assertEquals(0, g.getInt("ButtonSound", "frame"));
	}

	@Test
	public void howToPlayWalksFivePagesAndReturns() throws Exception
	{
		GameDriver g = GameDriver.launch();
		g.tap("TopMenuArrowDown");
		g.tap("ButtonHowToPlay");
		assertTrue(g.waitPage("HowToPlayPage", 60));
		// Four Next taps walk pages 1 to 5; on the last page neither Next nor Play is shown, so
		// Back is the way out.
		for (int i = 1; i <= 5; ++i)
		{
			assertTrue("page " + i, g.visible("HowToPlay" + i));
			if (i < 5)
			{
				g.tap("ButtonNext");
			}
		}
		assertFalse(g.visible("ButtonNext"));
		assertFalse(g.visible("ButtonPlay"));
		g.tap("ButtonBack");
		assertTrue(g.waitPage("SplashPage", 60));

		// ButtonHelp is a second way in and opens the tutorial again at its first page.
		g.tap("ButtonHelp");
		assertTrue(g.waitPage("HowToPlayPage", 60));
		assertTrue(g.visible("HowToPlay1"));
	}

	@Test
	public void aboutOpensAndOkReturns() throws Exception
	{
		GameDriver g = GameDriver.launch();
		// The about page opens and closes within a tap's own five frames, so no waitPage is
		// needed.
		g.tap("ButtonAbout");
		assertEquals("AboutUsPage", g.page());
		g.tap("ButtonOk");
		assertEquals("SplashPage", g.page());
	}

	@Test
	public void chaptersAndLevelPagesNavigate() throws Exception
	{
		GameDriver g = GameDriver.launch();
		g.tap("BGSplash");
		assertTrue(g.waitPage("ChaptersPage", 60));
		g.tap("ButtonLA");
		assertEquals("LevelsPage1", g.page());
		// Level box frame 0 is locked and frame 1 is unlocked with no stars. On a first launch
		// only level 1 is open, so tapping box 2 leaves the page unchanged even 30 frames later.
		assertEquals(1, g.getInt("LevelBox1", "frame"));
		assertEquals(0, g.getInt("LevelBox2", "frame"));
		g.tap("ButtonRightArrow");
		assertEquals("LevelsPage2", g.page());
		g.tap("ButtonLeftArrow");
		assertEquals("LevelsPage1", g.page());
		g.tap("LevelBox2");
		g.tick(30);
		assertEquals("LevelsPage1", g.page());
		g.tap("ButtonBack");
		assertEquals("ChaptersPage", g.page());
	}

	@Test
	public void levelOneGoesThroughTheTutorialAndStarts() throws Exception
	{
		GameDriver g = GameDriver.launch();
		g.enterLevel1();
		assertEquals(0, g.getInt("Level1", "state"));
		assertTrue(g.visible("ButtonStart"));
		assertEquals(2, g.getInt("TextTarget", "text"));
		g.tap("ButtonStart");
		assertEquals(1, g.getInt("Level1", "state"));
		assertFalse(g.visible("ButtonStart"));
	}

	@Test
	public void levelIsWon() throws Exception
	{
		GameDriver g = GameDriver.launch();
		g.enterLevel1();
		g.tap("ButtonStart");
		// The first car to reach the red light at breaker B1 waits there alone.
		assertEquals(1, g.waitQueue("B1", 400).size());
		// Releases the light 22 passes after an AI car enters, then turns it red again 11 frames
		// later once both cars are through, the same steps winLevel1 takes.
		g.releaseAfterAi(22);
		g.tick(11);
		g.tap("RedLightLeft");
		// State 6 is the win popup shown before WinPage. A user car forced past the left edge
		// while the popup shows must not change the result.
		assertTrue(g.waitState("Level1", 6, 600));
		// a car that passes the screen's edge under the win popup changes nothing
		String late = (String)g.cars("User").get(0);
		g.set(late, "x", -45);
		g.set(late, "state", 1);
		assertTrue(g.waitPage("WinPage", 30));

		int score = g.getInt("LevelScore", "text");
		// Stars follow the score: 12 or more gives 3, 6 to 11 gives 2, and less gives 1. A score
		// of 10, for example, gives TotalStar frame 1, record 6 holding 2, LevelBox1 frame 3 and
		// 110 coins.
		int stars = score >= 12 ? 3 : score >= 6 ? 2 : 1;
		assertEquals(0, g.getInt("TextTarget", "text"));
		assertEquals(stars - 1, g.getInt("TotalStar", "frame"));
		assertEquals(100 + score, g.getInt("TotalScore", "text"));
		assertEquals(100 + score, GameDriver.record(1));
		assertEquals(stars, GameDriver.record(6));
		// Record 7 is level 2's unlock slot, the one unlockAll writes as 2 * 2 + 3, so level 2's
		// box turns from frame 0 to 1.
		assertEquals(1, GameDriver.record(7));
		assertEquals(1, g.getInt("LevelBox2", "frame"));
		assertEquals(stars + 1, g.getInt("LevelBox1", "frame"));
	}

	@Test
	public void crashOffersKeepPlayingAndStartOver() throws Exception
	{
		GameDriver g = GameDriver.launch();
		g.enterLevel1();
		g.crashLevel1();
		// PopText frame 2 is the crash popup. Keeping play takes the 100 starting coins down to 0,
		// on screen and in record 1, and returns the level to state 1.
		assertEquals(2, g.getInt("PopText", "frame"));
		assertTrue(g.visible("ButtonKeepPlaying"));
		g.tap("ButtonKeepPlaying");
		assertEquals(1, g.getInt("Level1", "state"));
		assertEquals(0, g.getInt("TotalScore", "text"));
		assertEquals(0, GameDriver.record(1));
		assertFalse(g.visible("ButtonKeepPlaying"));

		// With no coins left, a second Keep Playing leads to NotEnoughCoinsPage, whose Ok reloads
		// Level1 at its intro state 0.
		g.crashLevel1();
		g.tap("ButtonKeepPlaying");
		assertEquals("NotEnoughCoinsPage", g.page());
		g.tap("ButtonOk");
		assertTrue(g.waitPage("Level1", 60));
		assertEquals(0, g.getInt("Level1", "state"));

		g.crashLevel1();
		g.tap("ButtonStartOver");
		assertTrue(g.waitPage("Level1", 60));
		assertEquals(0, g.getInt("Level1", "state"));
	}

	@Test
	public void laneHeldRedJams() throws Exception
	{
		GameDriver g = GameDriver.launch();
		g.enterLevel1();
		g.tap("ButtonStart");
		// When the light is never released, cars fill lane B1 until the level jams into state 5,
		// whose popup uses PopText frame 3 and shows Start Over.
		assertTrue(g.waitState("Level1", 5, 1500));
		assertEquals(3, g.getInt("PopText", "frame"));
		assertTrue(g.visible("ButtonStartOver"));
	}

	@Test
	public void pauseMenuButtons() throws Exception
	{
		GameDriver g = GameDriver.launch();
		g.enterLevel1();
		g.tap("ButtonStart");
		g.tap("ButtonPause");
		// Pause moves the level from state 1 to 2 and Resume moves it back; the popup's buttons
		// show in state 2 and hide again in state 1.
		assertEquals(2, g.getInt("Level1", "state"));
		assertTrue(g.visible("ButtonResume"));
		g.tap("ButtonResume");
		assertEquals(1, g.getInt("Level1", "state"));
		assertFalse(g.visible("ButtonResume"));

		Display display = Display.getDisplay(g.game);
		// Showing another Displayable, here the screen's form, pauses the level without any frame
		// being run. The test therefore waits with real sleeps for up to two seconds, and one
		// frame after the screen returns the pause popup is drawn.
		display.setCurrent(g.screen.form);
		for (int i = 0; i < 100 && g.getInt("Level1", "state") != 2; ++i)
		{
			Thread.sleep(20);
		}
		assertEquals(2, g.getInt("Level1", "state"));
		display.setCurrent(g.screen);
		g.tick(1);
		assertTrue(g.visible("ButtonResume"));

		// Restart reloads the level at its intro and Home goes back to the splash page. Levels
		// opens the first level page, whose Back button leads to the chapters.
		g.tap("ButtonRestart");
		assertTrue(g.waitPage("Level1", 60));
		assertEquals(0, g.getInt("Level1", "state"));
		g.tap("ButtonStart");
		g.tap("ButtonPause");
		g.tap("ButtonHome");
		assertTrue(g.waitPage("SplashPage", 60));

		g.enterLevel1();
		g.tap("ButtonStart");
		g.tap("ButtonPause");
		g.tap("ButtonLevels");
		assertTrue(g.waitPage("LevelsPage1", 60));
		assertTrue(g.visible("ButtonBack"));
		g.tap("ButtonBack");
		assertTrue(g.waitPage("ChaptersPage", 60));
	}

	@Test
	public void powerUps() throws Exception
	{
		GameDriver g = GameDriver.launch();
		g.enterLevel1();
		g.tap("ButtonStart");

		g.tap("ButtonSpeedUp");
		// A power-up button first asks for confirmation in state 3. No returns to play without
		// spending one, so the count stays at 3.
		assertEquals(3, g.getInt("Level1", "state"));
		assertTrue(g.visible("ButtonNo"));
		g.tap("ButtonNo");
		assertEquals(1, g.getInt("Level1", "state"));
		assertFalse(g.visible("ButtonNo"));
		assertEquals(3, g.getInt("SpeedUpNumber", "text"));

		// Picks an AI car that has come onto the screen, with y above 0, as the one the air strike
		// is expected to remove.
		String target = null;
		for (int i = 0; i < 400 && target == null; ++i)
		{
			g.tick(1);
			for (Object car : g.cars("AI"))
			{
				if (g.getInt((String)car, "y") > 0)
				{
					target = (String)car;
				}
			}
		}
		g.tap("ButtonAirStrike");
		g.tap("ButtonYes");
		// Yes starts the strike in state 7 with Jet1 flying down. The loop records whether Blast1
		// shows in any frame until the level is back in state 1; by then the target is inactive
		// and the count, shown and in record 4, is down to 2.
		assertEquals(7, g.getInt("Level1", "state"));
		assertTrue(g.visible("Jet1"));
		assertEquals("Down", g.getString("Jet1", "sequence"));
		boolean blast = false;
		for (int i = 0; i < 200 && g.getInt("Level1", "state") == 7; ++i)
		{
			g.tick(1);
			blast |= g.visible("Blast1");
		}
		assertEquals(1, g.getInt("Level1", "state"));
		assertTrue(blast);
		assertEquals(0, g.getInt(target, "active"));
		assertFalse(g.visible("Jet1"));
		assertEquals(2, g.getInt("AirStrikeNumber", "text"));
		assertEquals(2, GameDriver.record(4));

		g.tap("ButtonSpeedUp");
		g.tap("ButtonYes");
		assertEquals(2, GameDriver.record(2));
		boolean boosted = false;
		// While PowerUps.Boost is 1, some moving user car must play a boost animation whose first
		// step moves 10 pixels left. Once the flag drops to 0, no user car is left in the boost
		// sequence.
		for (int i = 0; i < 1000 && g.getInt("PowerUps", "Boost") == 1; ++i)
		{
			g.tick(1);
			for (Object car : g.cars("User"))
			{
				boosted |= g.getInt((String)car, "state") == 1 && g.getInt((String)car + ".animation", "boost[0].dx") == -10;
			}
		}
		assertTrue(boosted);
		assertEquals(0, g.getInt("PowerUps", "Boost"));
		for (Object car : g.cars("User"))
		{
			assertFalse("boost".equals(g.getString((String)car, "sequence")));
		}

		g.tap("ButtonSlowDown");
		g.tap("ButtonYes");
		assertEquals(2, GameDriver.record(3));
		boolean slowed = false;
		for (int i = 0; i < 400 && g.getInt("PowerUps", "Slowdown") == 1; ++i)
		{
			g.tick(1);
			for (Object car : g.cars("AI"))
			{
				// Slowdown gives AI cars the slow sequence, whose first step moves 2 pixels down;
				// after it ends, every AI car's start step is back at 6.
				slowed |= "slow".equals(g.getString((String)car, "sequence")) && g.getInt((String)car + ".animation", "slow[0].dy") == 2;
			}
		}
		assertTrue(slowed);
		assertEquals(0, g.getInt("PowerUps", "Slowdown"));
		for (Object car : g.cars("AI"))
		{
			assertEquals(6, g.getInt((String)car + ".animation", "start[0].dy"));
		}
	}

	@Test
	public void storeSellsPacksForCoins() throws Exception
	{
		GameDriver g = GameDriver.launch();
		g.tap("TopMenuArrowDown");
		g.tap("ButtonStore");
		assertTrue(g.waitPage("StorePage", 60));
		// Choosing slow-down shows its buy buttons and hides the other items. One single use costs
		// 50 of the 100 coins and raises the count from 3 to 4, in record 3 too.
		g.tap("ButtonSlowDownS");
		assertTrue(g.visible("ButtonSingleUseB"));
		assertFalse(g.visible("ButtonAirStrikeS"));
		g.tap("ButtonSingleUseB");
		assertEquals(50, g.getInt("StoreCoins", "text"));
		assertEquals(4, g.getInt("SlowDownNumber", "text"));
		assertEquals(50, GameDriver.record(1));
		assertEquals(4, GameDriver.record(3));

		// A pack of five is not affordable with the 50 coins left, so it opens NotEnoughCoinsPage
		// and leaves record 1 at 50; Ok goes back to the store.
		g.tap("ButtonPackOf5B");
		assertEquals("NotEnoughCoinsPage", g.page());
		assertEquals(50, GameDriver.record(1));
		g.tap("ButtonOk");
		assertEquals("StorePage", g.page());
		g.tap("ButtonClose");
		assertTrue(g.waitPage("SplashPage", 60));
	}

	@Test
	public void winPageButtons() throws Exception
	{
		GameDriver g = GameDriver.launch();
		g.enterLevel1();
		g.winLevel1();
		// From WinPage, the shop button opens the store, and Close returns to the win page rather
		// than the splash page.
		g.tap("ButtonShop");
		assertEquals("StorePage", g.page());
		g.tap("ButtonClose");
		assertEquals("WinPage", g.page());

		g.tap("ButtonReplay");
		assertTrue(g.waitPage("Level1", 60));
		assertEquals(0, g.getInt("Level1", "state"));
		g.winLevel1();
		g.tap("ButtonSelectLevel");
		assertTrue(g.waitPage("LevelsPage1", 60));

		// Two Back taps lead from the level page through the chapters to the splash page.
		g.tap("ButtonBack");
		g.tap("ButtonBack");
		assertTrue(g.waitPage("SplashPage", 60));
		g.enterLevel1();
		g.winLevel1();
		g.tap("ButtonNextLevel");
		assertTrue(g.waitPage("Level2", 60));
		// Next Level opens Level2, whose target is 4 where Level1's was 2.
		assertEquals(4, g.getInt("TextTarget", "text"));
	}

	@Test
	public void moreGamesAndLogoOpenTheStoreAddress() throws Exception
	{
		// Collects emulator messages whose text holds the game's store address; the listener is
		// added before launch so that no message is missed.
		final Vector urls = new Vector();
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable throwable)
			{
				if (text != null && text.indexOf("http://store.example/") >= 0)
				{
					urls.addElement(text);
				}
			}
		});
		GameDriver g = GameDriver.launch();
		g.tap("TopMenuArrowDown");
		g.tap("ButtonMoreGames");
		// The message can arrive after the tap returns, so the test polls up to 100 times with 20
		// ms sleeps.
		for (int i = 0; i < 100 && urls.size() < 1; ++i)
		{
			Thread.sleep(20);
		}
		assertEquals(1, urls.size());
		// Closes the menu so the splash page is back in state 0 before enterLevel1 taps its
		// background.
		g.tap("ButtonMenuArrowUp");
		g.enterLevel1();
		g.winLevel1();
		// The logo on WinPage opens the same address, giving a second message.
		g.tap("ButtonLogo");
		for (int i = 0; i < 100 && urls.size() < 2; ++i)
		{
			Thread.sleep(20);
		}
		assertEquals(2, urls.size());
	}

	@Test
	public void adBannerReachesTheAdStandIn() throws Exception
	{
		GameDriver g = GameDriver.launch();
		g.tap("BGSplash");
		g.waitPage("ChaptersPage", 60);
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Standard output is swapped only for the banner tap and restored in finally, so a failing
		// tap still leaves System.out as it was. The game must print that its ad timer started.
		System.setOut(new PrintStream(captured, true));
		try
		{
			g.tap("AdBanner");
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(captured.toString().indexOf("ad timer started") >= 0);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		GameDriver g = GameDriver.launch();
		assertSame(g.game, MIDletBridge.getCurrentMIDlet());
		final GameDriver game = g;
		// the frame that exits may wait forever in flushGraphics for a screen that is gone
		Thread player = new Thread()
		{
			public void run()
			{
				game.tap("ButtonExit");
			}
		};
		// The thread is a daemon, so a player thread stuck in that frame cannot keep the JVM
		// alive. The test polls appState until it reaches 6, then expects the emulator to hold a
		// different current MIDlet.
		player.setDaemon(true);
		player.start();
		for (int i = 0; i < 100 && g.game.appState != 6; ++i)
		{
			Thread.sleep(20);
		}
		assertEquals(6, g.game.appState);
		assertNotSame(g.game, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void progressIsReadBackOnTheNextLaunch() throws Exception
	{
		GameDriver g = GameDriver.launch();
		g.enterLevel1();
		g.winLevel1();
		// TotalStar's frame is the star count less one.
		int stars = g.getInt("TotalStar", "frame") + 1;
		g.tap("ButtonShop");
		g.tap("ButtonAirStrikeS");
		g.tap("ButtonSingleUseA");
		int coins = g.getInt("StoreCoins", "text");

		// Relaunching in the same emulator keeps the memory record store. The coins, the bought
		// air strike, the stars on box 1 and the unlock of box 2 must all be read back, while box
		// 3 stays locked.
		GameDriver next = g.relaunch();
		assertEquals("SplashPage", next.page());
		assertEquals(coins, next.getInt("TotalScore", "text"));
		assertEquals(4, next.getInt("AirStrikeNumber", "text"));
		assertEquals(3, next.getInt("SpeedUpNumber", "text"));
		assertEquals(stars + 1, next.getInt("LevelBox1", "frame"));
		assertEquals(1, next.getInt("LevelBox2", "frame"));
		assertEquals(0, next.getInt("LevelBox3", "frame"));

		// a platform name shorter than eight characters
		System.setProperty("microedition.platform", "J2ME");
		GameDriver third = next.relaunch();
		assertEquals(coins, third.getInt("TotalScore", "text"));
		// After a launch under the shorter platform name, the coins still read back and the store
		// holds 35 records.
		assertEquals(35, RecordStore.openRecordStore("TF4_0", false).getNumRecords());
	}

	@Test
	public void missingResourceShowsTheConsoleForm() throws Exception
	{
		GameDriver g = GameDriver.launch();
		// Loading a file that does not exist switches the display to the screen's form, whose
		// first item names the step that failed.
		g.screen.loadJsonFile("/missing.json");
		for (int i = 0; i < 100 && Display.getDisplay(g.game).getCurrent() != g.screen.form; ++i)
		{
			Thread.sleep(20);
		}
		assertSame(g.screen.form, Display.getDisplay(g.game).getCurrent());
		assertEquals("readJSONFromFile", ((StringItem)g.screen.form.get(0)).getText());
	}
}
