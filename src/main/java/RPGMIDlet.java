/*
 * MIDlet entry point that shows a single RPGCanvas and opens a web page through platformRequest
 * before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class RPGMIDlet extends MIDlet
{
	public  static RPGMIDlet instance;
	private static Display   display;

	public RPGMIDlet()
	{
		instance = this;
		display  = Display.getDisplay(this);
	}

	public void startApp()
	{
		// The canvas is only created when nothing is displayed, so resuming after a pause keeps
		// the existing one.
		if(display.getCurrent()==null) display.setCurrent(new RPGCanvas());
	}

	public void pauseApp(){}

	public void destroyApp(boolean unconditional)
	{
		boolean isTravel=false;
		// isTravel is always false here, so the request is always attempted, and any failure still
		// reaches notifyDestroyed.
		if(!isTravel) {
			try {
				platformRequest("http://203.0.113.10/mobile/ad/index.jsp");
				isTravel=true;
			}catch(Exception e){}
		}
		notifyDestroyed();
	}
}
