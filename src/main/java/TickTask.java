/*
 * Timer callback that, on each run while the game's appState is 1, handles a tap and refreshes the
 * page; exceptions are printed.
 */
import java.util.TimerTask;

final class TickTask extends TimerTask
{
	private final GameScreen engine;

	TickTask(final GameScreen engine)
	{
		this.engine = engine;
	}

	public final void run()
	{
		try
		{
			if (GameScreen.getGame(this.engine).appState == 1)
			{
				GameScreen.getGame(this.engine).handleTap();
				GameScreen.getGame(this.engine).refreshPage();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
