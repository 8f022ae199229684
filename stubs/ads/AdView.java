package ads;

/**
 * Stand-in for the ad service, which can't be had here. It shows no ads: display is always true
 * and startTimer only reports that the ad timer started.
 */
public class AdView
{
	public static boolean display = true;

	public static void startTimer()
	{
		System.out.println("AdView: ad timer started");
	}
}
