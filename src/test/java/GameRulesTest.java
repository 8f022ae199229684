/*
 * Checks the rules that the player-facing features rest on by running the game. Where an exact
 * situation is needed, the tests write properties directly with set or setString before counting
 * frames. Tests on later levels first call unlockAll, which writes the unlock records and
 * relaunches, then open the level with play. The collision test calls GameScreen.collides on two
 * cars placed by hand, without running a frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * The rules that the jobs rest on: spawn zones, lane rotation, queues and glow, score decay, star
 * thresholds, AI turns and the sides of a collision.
 */
public class GameRulesTest
{
	@Test
	public void redLaneQueuesGlowsAndStopsSpawning() throws Exception
	{
		// a breaker may keep its queue in any of the five lane stacks
		String[] stacks = { "stack1", "stack4", "stack5" };
		// Each stack gets its own fresh launch, and the breaker's stack is changed before Start so
		// the level uses it from the first car.
		for (int s = 0; s < stacks.length; ++s)
		{
			GameDriver g = GameDriver.launch();
			g.enterLevel1();
			g.screen.setString("Level1.map.breaker.B1", "stack", stacks[s]);
			g.tap("ButtonStart");
			// Waits until B1's flag turns "true", then runs 60 more frames so the queue can
			// settle.
			for (int i = 0; i < 1000 && !"true".equals(g.getString("Level1.map.B1", "flag")); ++i)
			{
				g.tick(1);
			}
			assertEquals("true", g.getString("Level1.map.B1", "flag"));
			g.tick(60);
			List queue = g.queue("B1");
			// Four user cars wait at B1, and they are all the active user cars; the front one
			// stops between x 201 and 253.
			assertEquals(4, queue.size());
			assertEquals(4, g.cars("User").size());
			int front = g.getInt((String)queue.get(0), "x");
			assertTrue("stopped at " + front, front > 200 && front < 254);
			for (int i = 0; i < 4; ++i)
			{
				String car = (String)queue.get(i);
				// Only the last car in the queue, the one furthest right, glows; the others keep
				// the start sequence.
				assertEquals(stacks[s] + " " + car, i == 3 ? "glow" : "start", g.getString(car, "sequence"));
				if (i > 0)
				{
					int gap = g.getInt(car, "x") - g.getInt((String)queue.get(i - 1), "x");
					// Neighbours stand 31 to 47 pixels apart, and the last car is at x 350 or
					// more, that is 200 + 5 * 30.
					assertTrue("gap " + gap, gap > 30 && gap <= 30 + 11 + 6);
				}
			}
			assertTrue(g.getInt((String)queue.get(3), "x") >= 200 + 5 * 30);
		}
	}

	@Test
	public void spawnsTakeTheLanesInTurn() throws Exception
	{
		// Level 10 is on the second level page, which play reaches with the right arrow.
		GameDriver g = GameDriver.launch().unlockAll();
		g.play(10);
		StringBuffer users = new StringBuffer();
		StringBuffer ai = new StringBuffer();
		List before = new java.util.ArrayList();
		for (int i = 0; i < 1000 && (users.length() < 4 || ai.length() < 4); ++i)
		{
			g.tick(1);
			List now = g.cars("User");
			now.addAll(g.cars("AI"));
			for (Object car : now)
			{
				// A car counts as new when it was not in the previous frame's list, and its spawn
				// spot tells its lane. A user car at x 13 or an AI car at y 70 is lane a, and any
				// other is lane b; alternating spawns give abab for both groups.
				if (!before.contains(car))
				{
					// a new car: which lane it came from
					if ("User".equals(g.getString((String)car, "group")))
					{
						users.append(g.getInt((String)car, "x") == 13 ? 'a' : 'b');
					}
					else
					{
						ai.append(g.getInt((String)car, "y") == 70 ? 'a' : 'b');
					}
				}
			}
			before = now;
		}
		assertEquals("abab", users.substring(0, 4));
		assertEquals("abab", ai.substring(0, 4));
	}

	@Test
	public void waitingCarsLoseAPointEverySixtyFramesDownToOne() throws Exception
	{
		GameDriver g = GameDriver.launch();
		g.enterLevel1();
		g.tap("ButtonStart");
		String waiting = (String)g.waitQueue("B1", 400).get(0);
		// A waiting car starts at 10 points and loses one every 60 frames. After 120 frames it has
		// lost 2 or 3, depending on where its first step fell; AI cars keep 10, and a score of 1
		// drops no further.
		assertEquals(10, g.getInt(waiting, "score"));
		g.tick(120);
		int lost = 10 - g.getInt(waiting, "score");
		assertTrue("lost " + lost, lost == 2 || lost == 3);
		for (Object car : g.cars("AI"))
		{
			assertEquals(10, g.getInt((String)car, "score"));
		}
		g.set(waiting, "score", 1);
		g.tick(61);
		assertEquals(1, g.getInt(waiting, "score"));
	}

	@Test
	public void starsFollowTheScoreThresholds() throws Exception
	{
		GameDriver g = GameDriver.launch();
		g.enterLevel1();
		// Level1's target is 2: gold from 12 points, silver from 6
		int[][] plays = { { 6, 6, 3 }, { 6, 5, 2 }, { 3, 3, 2 }, { 3, 2, 1 } };
		for (int p = 0; p < plays.length; ++p)
		{
			if (p > 0)
			{
				g.tap("ButtonReplay");
				g.waitPage("Level1", 60);
			}
			g.tap("ButtonStart");
			g.releaseAfterAi(22);
			List released = g.cars("User");
			int first = 1000;
			int second = 1000;
			for (Object car : released)
			{
				int x = g.getInt((String)car, "x");
				// Keeps the two smallest x values, the two released cars nearest the left edge;
				// any other user car gets score 0.
				second = Math.min(second, Math.max(first, x));
				first = Math.min(first, x);
			}
			for (Object car : released)
			{
				int x = g.getInt((String)car, "x");
				g.set((String)car, "score", x == first ? plays[p][0] : x == second ? plays[p][1] : 0);
			}
			g.finishWin();
			assertEquals(plays[p][0] + plays[p][1], g.getInt("LevelScore", "text"));
			assertEquals("play " + p, plays[p][2] - 1, g.getInt("TotalStar", "frame"));
			// Only the first play beats the stored best, so only it shows NewHS, and Scores.Level1
			// keeps the 3 from that play.
			assertEquals(p == 0, g.visible("NewHS"));
			assertEquals(3, g.getInt("Scores.Level1", "score"));
		}
	}

	@Test
	public void powerUpsLastTheirPassesWhileCarsKeepEntering() throws Exception
	{
		// boost stays for 100 playing passes and slowdown for 150, counted from the Yes tap (whose
		// last three frames play), and each ends on the pass after
		String[][] powers = { { "ButtonSpeedUp", "Boost", "100" }, { "ButtonSlowDown", "Slowdown", "150" } };
		for (int p = 0; p < powers.length; ++p)
		{
			GameDriver g = GameDriver.launch();
			g.enterLevel1();
			g.tap("ButtonStart");
			g.tap(powers[p][0]);
			g.tap("ButtonYes");
			// Counting starts at 3 because the last three frames of the Yes tap already play. The
			// loop stops on the pass where the flag clears, so boost gives 101 and slowdown 151.
			int passes = 3;
			for (; passes < 400 && g.getInt("PowerUps", powers[p][1]) == 1; ++passes)
			{
				g.tick(1);
			}
			assertEquals(powers[p][1], Integer.parseInt(powers[p][2]) + 1, passes);
			// Cars keep spawning during the power-up: at least two user cars are active when it
			// ends.
			assertTrue(g.cars("User").size() >= 2);
		}
	}

	@Test
	public void aiCarsTurnWhereTheirLaneTurns() throws Exception
	{
		GameDriver g = GameDriver.launch().unlockAll();
		g.play(3);
		String turning = null;
		for (int i = 0; i < 1000 && turning == null; ++i)
		{
			g.tick(1);
			for (Object car : g.cars("AI"))
			{
				// Finds an AI car heading Down at x 330 on level 3 and allows up to 30 frames for
				// it to turn Left between y 11 and 16. Two frames later its y must be unchanged
				// and its x lower.
				if (g.getInt((String)car, "x") == 330 && "Down".equals(g.getString((String)car, "direction")))
				{
					turning = (String)car;
				}
			}
		}
		for (int i = 0; i < 30 && "Down".equals(g.getString(turning, "direction")); ++i)
		{
			g.tick(1);
		}
		assertEquals("Left", g.getString(turning, "direction"));
		int y = g.getInt(turning, "y");
		assertTrue("turned at " + y, y > 10 && y <= 16);
		g.tick(2);
		assertEquals(y, g.getInt(turning, "y"));
		assertTrue(g.getInt(turning, "x") < 330);
	}

	@Test
	public void collisionsLookAheadElevenPixelsInTheDirectionOfTravel() throws Exception
	{
		GameDriver g = GameDriver.launch();
		// Car1 stands still; Car2 comes from each side in turn
		Object[][] cases = { { "Left", 30, 16, 241, 100, Boolean.TRUE }, { "Left", 30, 16, 242, 100, Boolean.FALSE },
				{ "Right", 30, 16, 159, 100, Boolean.TRUE }, { "Right", 30, 16, 158, 100, Boolean.FALSE },
				{ "Up", 16, 30, 200, 141, Boolean.TRUE }, { "Up", 16, 30, 200, 142, Boolean.FALSE },
				{ "Down", 16, 30, 200, 59, Boolean.TRUE }, { "Down", 16, 30, 200, 58, Boolean.FALSE },
				{ "AI", 30, 16, 230, 100, Boolean.TRUE }, { "AI", 30, 16, 231, 100, Boolean.FALSE },
				{ "AI", 30, 16, 200, 116, Boolean.TRUE }, { "AI", 30, 16, 200, 117, Boolean.FALSE } };
		// The columns are Car2's side, both cars' width and height, Car2's x and y, and the
		// expected result, with Car1 at 200,100. A car moving Left hits at x 241 but not at 242,
		// that is 200 + 30 + 11; Right, Up and Down mirror this at 159, 141 and 59. Side AI has no
		// look-ahead: 230 = 200 + 30 and 116 = 100 + 16 still touch.
		for (int i = 0; i < cases.length; ++i)
		{
			String side = (String)cases[i][0];
			for (int c = 1; c <= 2; ++c)
			{
				g.set("Car" + c, "w", ((Integer)cases[i][1]).intValue());
				g.set("Car" + c, "h", ((Integer)cases[i][2]).intValue());
			}
			g.set("Car1", "x", 200);
			g.set("Car1", "y", 100);
			g.set("Car2", "x", ((Integer)cases[i][3]).intValue());
			g.set("Car2", "y", ((Integer)cases[i][4]).intValue());
			assertEquals(side + " case " + i, cases[i][5], Boolean.valueOf(g.screen.collides("Car1", "Car2", side)));
		}
		g.screen.setString("Car1", "sequence", "");
		assertFalse(g.screen.collides("Car1", "Car2", "AI"));
	}
}
