/**
 * Background thread that loads five JSON resource files on the engine in a fixed order, then
 * starts its timer, loads resources, and loads layers for each page named under the app pages
 * properties. Any exception stops the sequence and is printed.
 */
final class ResourceLoader extends Thread
{
	private final GameScreen engine;

	ResourceLoader(final GameScreen engine)
	{
		this.engine = engine;
	}

	public final void run()
	{
		try
		{
			this.engine.loadJsonFile("/data.json");
			this.engine.loadJsonFile("/cars.json");
			this.engine.loadJsonFile("/levels.json");
			this.engine.loadJsonFile("/lights.json");
			this.engine.loadJsonFile("/jet.json");
			this.engine.startTimer();
			this.engine.loadResources();
			
			int pageCount = this.engine.getInt("app", "pages.length");
			if (pageCount > 0)
			{
				String page;
				for (int i = 0; i < pageCount; i++)
				{
					page = (String)this.engine.properties.get("app.pages[" + i + "]");
					this.engine.loadLayers(page);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
