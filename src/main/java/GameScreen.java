/*
 * Shows a full-screen game whose pages, layers, animations and resources all live in one flat
 * Hashtable keyed by dotted paths such as "page.layers[0]" or "hero.x". loadJsonFile flattens
 * bundled JSON into that table, and it stores numbers as Double, text as String, and Images and
 * Players as cached objects. The constructor draws a splash screen, seeds the record store and
 * starts a ResourceLoader. startTimer then schedules a TickTask at the configured frame rate. On
 * each frame, drawLayers paints a page's layers in list order and handleTouchLayers hit-tests the
 * last press. Both share press coordinates, the selected item and the popup flag with the Code
 * object.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is built with key events unsuppressed. Everything is drawn into the GameCanvas
 * off-screen buffer and shown only when flushGraphics runs.
 */
public final class GameScreen extends GameCanvas
{
	/**
	 * The Code object whose public fields (screen size, press state, selection, popup flag, page
	 * names) are read and written here every frame.
	 */
	private Code game;
	

	public  Display display;
	public  Form form;
	
	/**
	 * Created in startTimer to run tickTask repeatedly, frameDelay milliseconds apart.
	 */
	private Timer frameTimer;
	private TimerTask tickTask;
	
	private long startTime;
	
	private Graphics graphics;
	
	
	/**
	 * Pixel limit for table cell text; a longer string is trimmed a character at a time and then
	 * gets "..." appended.
	 */
	private int maxTextWidth = 300;
	/**
	 * Holds the 35 integer slots seeded by the constructor; record IDs start at 1, so they run
	 * from 1 to 35.
	 */
	private RecordStore recordStore;

	
	public GameScreen(Code game, Display display) {
		super(false);
		
		setFullScreenMode(true);
		
		graphics = this.getGraphics();
		this.flushGraphics();
		
		// game must be set before the size is copied and before the shared table is handed over
		// below.
		this.game = game;
		this.display = display;
		// The canvas becomes current before its size is read, so getWidth and getHeight report the
		// full-screen size.
		this.display.setCurrent(this);
		
		// Every clip reset in this class returns to this screen size.
		this.game.screenWidth = this.getWidth();
		this.game.screenHeight = this.getHeight();
		
		// game.resources refers to this same table, so the game logic and this screen see each
		// other's writes at once.
		properties = new Hashtable();
		this.game.resources = properties;
		
		defaults = new Hashtable();
		defaults.put("Length", "0");
		
		form = new Form("SKJ Test Console");
		form.addCommand(this.game.backCommand);
		form.setCommandListener(this.game);
		
		Image splash = null;
		try {
			splash = Image.createImage("/splash.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The splash is drawn through a fixed 400 by 240 clip; the clip is reset to the screen
		// size afterwards so later drawing is not cut off.
		this.graphics.setClip(0, 0, 400, 240);
		if (splash != null) {
			this.graphics.drawImage(splash, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		this.graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
		this.flushGraphics();
		
		 String dataStore = "db.j2me.rms" ;
		 String storeName = "TF4_0";
		
		// On the first launch the store gets 35 records, each holding the text "0"; they are later
		// read and written by ID through getRecordInt/setRecordInt.
		if(dataStore.compareTo("db.j2me.rms") == 0){
			try {
				recordStore = RecordStore.openRecordStore(storeName, true);
				String numstr = "0";
				byte[] data = numstr.getBytes();
				// Seeding happens only when the store is empty, so values saved in earlier runs
				// survive a restart.
				if (recordStore.getNumRecords() == 0) {
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
					recordStore.addRecord(data, 0, data.length);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
		
		// The loader is started last, once the property table and record store exist; it receives
		// this screen as its target.
		ResourceLoader resourceLoader = new ResourceLoader(this);
		resourceLoader.start();
	}

	/**
	 * Static accessor for the screen's Code object.
	 */
	static Code getGame(GameScreen engine) {
		return engine.game;
	}

	/**
	 * app.FrameRate must hold a nonzero Double by the time the delay is computed; otherwise the
	 * cast or the division throws.
	 */
	public final void startTimer() {
		this.frameTimer = new Timer();
		this.tickTask = new TickTask(this);
		
        String platform = System.getProperty("microedition.platform");
        if (platform == null) {
            platform = "";
        }
        // Keeps at most eight characters, e.g. "Nokia305/xyz" becomes "Nokia305", while "" stays
        // "" because Math.min guards short names.
        this.game.platformName = platform.substring(0, Math.min(8, platform.length()));
		
		
		// Only the first eight characters of the platform name are compared; a shorter or missing
		// name matches neither.
		if (this.game.platformName.compareTo("Nokia305") == 0){
			// setInt stores a Double, which is the type the frame-delay computation below casts
			// to.
			this.setInt("app", "FrameRate", 30);
		} else if (this.game.platformName.compareTo("Nokia311") == 0) {
			this.setInt("app", "FrameRate", 25);
		}
		
		// initSaveData runs after the platform frame-rate override and before the rate is read.
		this.game.initSaveData();
		
		// Integer division gives the period in milliseconds: 30 fps gives 1000 / 30 = 33 ms, and
		// 25 fps gives 40 ms.
		this.frameDelay = 1000 / ((Double)properties.get("app.FrameRate")).intValue();
		
		this.startTime = System.currentTimeMillis();
		
		// The first tick comes after one period. Timer.schedule with a period is fixed-delay, so
		// each run is timed from when the previous one actually ran.
		this.frameTimer.schedule(this.tickTask, this.frameDelay, this.frameDelay);
	}
	
	
	
	/**
	 * Runs when the canvas is hidden. Only a running level (currentPage starting with "Level",
	 * with state 1) is paused: the popup flag is raised, the pause menu is shown and the level
	 * moves to state 2. currentPage must be at least five characters long for substring to
	 * succeed.
	 */
	public final void hideNotify() {
		if (this.game.currentPage.substring(0, 5).compareTo("Level") == 0 && this.getInt(this.game.levelName, "state") == 1) {
			this.game.popupOpen = 1;
			this.game.showPauseMenu();
			
			this.changePage(this.game.levelName, 2);
		}
	}

	public final void showNotify() {
	}


	/**
	 * Walks page.layers[0..length-1], where each entry names a layer, and loads the image of every
	 * layer that has a src. A missing length reads as Integer.MIN_VALUE, so the loop does not run,
	 * but the page is still marked created.
	 */
	public final void loadLayers(String page) {
		int length = this.getInt(page, "layers.length");
		
		for (int l = 0; l < length; ++l) {
			String layer = (String)properties.get(page + ".layers[" + String.valueOf(l) + "]");
			
			this.loadLayerImage(layer);
		}
		
		this.setString("loading_page", "state", "pageCreated");
	}
	
	
	
	/**
	 * Resets the press coordinates, press state, selection and touch target to -1 or "", so a
	 * touch made on the previous page is not applied to the new one. It also restarts the page
	 * clock and the pass counter.
	 */
	public final void changePage(String pageName, int state) {
		this.setInt(pageName, "state", state);
		this.pageStartTime = System.currentTimeMillis();
		
		pagePasses = -1;
		game.pressX = -1;
		game.pressY = -1;
		game.pressState = -1;
		
		game.selectedItem = "";
		game.pressTarget = "";
		
		this.setString("app", "currentPage", pageName);
	}
	
	
	
	/**
	 * Caches the loaded image under "<layer>.image", where drawLayers, drawFrame and
	 * drawBitmapText look for it. Only layers with a src add 3 to loadProgress.
	 */
	private void loadLayerImage(String layer) {
		String src = (String)this.properties.get(layer + ".src");
		
		if (src != null) {
			Image image = this.loadImage(src);
			this.properties.put(layer + ".image", image);
			
			this.loadProgress += 3;
		}
	}
	
	
	/**
	 * Uses the same list, DELETED and visible filters as drawLayers. Because later layers
	 * overwrite selectedItem, the last matching layer in the list wins. Bounds are strict: with x
	 * 10 and w 20, only pressX values 11 to 29 hit. width and height come from the last drawLayers
	 * pass, so a layer that was never drawn has size 0 and cannot be hit.
	 */
	public final void handleTouchLayers(String pageName) {
		int length = this.getInt(pageName, "layers.length");
		
		for (int l = 0; l < length; ++l) {
			String layer = (String)properties.get(pageName + ".layers[" + String.valueOf(l) + "]");
			
			// Every index below layers.length must name a layer; a missing entry would be null
			// here.
			if (layer.compareTo("DELETED") == 0) {
				continue;
			}
			
			String visible = this.getString(layer, "visible");
			
			if (visible.compareTo("false") == 0) {
				continue;
			}
			
			int x = ((Double)properties.get(layer+ ".x")).intValue();
			int y = ((Double)properties.get(layer + ".y")).intValue();
			
			Double pw = (Double)properties.get(layer + ".width");
			int w = 0;
			if (pw != null) {
				w = pw.intValue();
			}
			
			Double ph = (Double)properties.get(layer + ".height");
			int h = 0;
			if (ph != null) {
				h = ph.intValue();
			}
			
			if ((this.game.pressState == 1 || this.game.appState == 2) && this.game.pressX > x && this.game.pressX < x + w && this.game.pressY > y && this.game.pressY < y + h) {
				this.game.selectedItem = layer;
				this.game.pressTarget = "";
			}
		}
	}
	
	
	/**
	 * Layers are painted in list order, so later entries cover earlier ones. The type string picks
	 * how each one is drawn. Image, frame and animation layers write their drawn size back to
	 * width and height for hit-testing.
	 */
	public final void drawLayers(String pageName) {
		int length = this.getInt(pageName, "layers.length");
		
		for (int l = 0; l < length; ++l) {
			String layer = (String)properties.get(pageName + ".layers[" + String.valueOf(l) + "]");
			
			if (layer.compareTo("DELETED") == 0) {
				continue;
			}
			
			String visible = this.getString(layer, "visible");
			
			if (visible.compareTo("false") == 0) {
				continue;
			}
			
			// x and y are read before any animation step, so updateVehicle below receives the
			// position from before this frame's move.
			int x = ((Double)properties.get(layer+ ".x")).intValue();
			int y = ((Double)properties.get(layer + ".y")).intValue();
			
			Double pw = (Double)properties.get(layer + ".width");
			int w = 0;
			if (pw != null) {
				w = pw.intValue();
			}
			
			Double ph = (Double)properties.get(layer + ".height");
			int h = 0;
			if (ph != null) {
				h = ph.intValue();
			}
			
			String state = this.getString(layer, "state");
			
			String type = this.getString(layer, "type");
			
			// The per-type methods expect their fields (frames, sequence, color, text, font,
			// cells) to be present in the table.
			if (type.compareTo("image") == 0) {
				Image image = (Image)this.properties.get(layer + ".image");
				
				if (image != null) {	
					this.graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
					
					// Records the image size as the layer's hit area.
					this.properties.put(layer + ".width", new Double(image.getWidth()));
					this.properties.put(layer + ".height", new Double(image.getHeight()));
				}
			} else if (type.compareTo("frame") == 0) {
				int frame = this.getInt(layer, "frame");
				
				this.drawFrame(layer, frame, x, y);
			} else if (type.compareTo("animation") == 0) {
				String animation = this.getString(layer, "sequence");
				
				if (visible != "false") {
					this.animateSprite(layer, animation);
				}
			} else if (type.compareTo("trim.animation") == 0) {
				String animation = this.getString(layer, "sequence");
				
				if (visible != "false") {
					this.animateSprite(layer, animation);
				}
			} else if (type.compareTo("rectangle") == 0) {
				int red = this.getInt(layer, "color.red");
				int green = this.getInt(layer, "color.green");
				int blue = this.getInt(layer, "color.blue");
				
				this.setColor(red, green, blue);
				
				String fill = this.getString(layer, "fill");
					
				
				if (fill.compareTo("true") == 0) {
					this.graphics.fillRect(x, y, w, h);
				} else {
					this.graphics.drawRect(x, y, w, h);
				}
			} else if (type.compareTo("text") == 0) {
				int red = this.getInt(layer, "color.red");
				int green = this.getInt(layer, "color.green");
				int blue = this.getInt(layer, "color.blue");
				
				this.setColor(red, green, blue);
				
				String text = this.getString(layer, "text");
				this.drawString(text, x, y);
			} else if (type.compareTo("image.text") == 0) {
				String text = this.getString(layer, "font");
				
				this.drawBitmapText(layer, 0, x, y, text);
			} else if (type.compareTo("ui.layer.widget.menuList.text") == 0) {
				this.drawTable(layer, x, y, w, h);
			}
			
			// Called for every layer that passed the DELETED and visible checks, whatever its
			// type.
			game.updateVehicle(layer, x, y);
		}
	}
	
	

	
	/**
	 * Images are cached by resource path under "app.Resources.images.", so a file used by several
	 * layers is decoded once. Paths starting with "http" are not loaded and yield null. A load
	 * failure is appended to the console form, which is then shown.
	 */
	private Image loadImage(String resource) {
		Image image = null;
		image = (Image)this.properties.get("app.Resources.images." + resource);
		
		if (image == null) {
			try {
				if (!resource.startsWith("http")) {
					image = Image.createImage(resource);
					this.properties.put("app.Resources.images." + resource, image);			
				}
			} catch (Exception e) {
				this.form.append("createImage " + resource);
				this.display.setCurrent(this.form);
				e.printStackTrace();
			}
		}
		
		return image;
	}
	
	
	/**
	 * Period of 100 ms (10 fps) until startTimer recomputes it from app.FrameRate.
	 */
	private int frameDelay = 1000 / 10;
	
	
	
	/**
	 * Loads audio players, then the images listed in images.src, then font sheets. Every missing
	 * length reads as Integer.MIN_VALUE, which skips that loop.
	 */
	public final void loadResources() {
		int length = this.getInt("app.Resources.audio", "length");
		
		for (int i = 0; i < length; ++i) {
			String item = this.getString("app.Resources", "audio[" + String.valueOf(i) + "]");
			
			Player player = null;
			String resource = (String)properties.get(item + ".filename");
			System.out.println("FILE " + resource);
			
			// Only names ending in ".mp3" get a content type; others are passed an empty type
			// string.
			String type = "";
			
			if (resource.endsWith(".mp3")) {
				type = "audio/mp3";
			}
			
			try {
				// Players are cached by filename, so items that share a file get the same realized
				// Player. Each item also gets its own "<item>.player" key.
				player = (Player)this.properties.get("app.Resources.audio." + resource);
				
				if (player == null) {
					player = Manager.createPlayer(this.getClass().getResourceAsStream(resource), type);
					player.realize();
					
					this.properties.put("app.Resources.audio." + resource, player);
					
					this.properties.put(item + ".player", player);
					this.loadProgress += 3;
				} else {
					this.properties.put(item + ".player", player);
					this.loadProgress += 3;
				}
			} catch (Exception e) {
				this.form.append("createAudio " + e.getMessage() + " " + item);
				this.display.setCurrent(this.form);
				e.printStackTrace();
			}
		}
		
		length = this.getInt("images", "src.length");
		
		for (int i = 0; i < length; ++i) {
			String resource = this.getArrayItem("images", "src", i);
			
			this.loadImage(resource);
		}
		
		length = this.getInt("app.Resources.fonts", "length");
		
		// Each font name is loaded like a layer: "<font>.src" becomes "<font>.image", the glyph
		// sheet drawBitmapText uses.
		for (int i = 0; i < length; ++i) {
			String font = this.getString("app.Resources", "fonts[" + String.valueOf(i) + "]");
			
			this.loadLayerImage(font);
		}
	}

	public final void keyPressed(int key) {
	}

	
	public final void keyReleased(int key) {
	}

	
	/**
	 * Only records the press; handleTouchLayers looks for pressState 1 on the next frame.
	 */
	public final void pointerPressed(int x, int y) {
			this.game.pressState = 1;
			this.game.pressX = x;
			this.game.pressY = y;
	}

	public final void pointerDragged(int x, int y) {
	}

	public final void pointerReleased(int x, int y) {
		// The game clears its pointer fields first, then sets the release flag so it is not wiped.
		this.game.clearPointer();
		this.game.pointerReleased = 1;
	}
	
	
	/**
	 * Both layers must have an animation sequence. The test runs both ways because
	 * collidesDirection only checks whether the second layer's corners fall inside the first
	 * layer's box.
	 */
	public final boolean collides(String layer1, String layer2, String collisionType) {
		String anim1 = this.getString(layer1, "sequence");
		String anim2 = this.getString(layer2, "sequence");
		
		if (anim1.length() > 0 && anim2.length() > 0 && (collidesDirection(layer1, layer2, collisionType) || collidesDirection(layer2, layer1, collisionType))) {
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * The first box is shifted 11 pixels against the named direction; "AI" or an unknown type
	 * leaves it unshifted or at 0,0. The result is true when any corner of layer2 lies inside it,
	 * edges included. Example: layer1 at 0,0 with w and h 10, tested with "Left", moves to x 11; a
	 * layer2 corner at 15,5 gives 11≤15, 0≤5, 21≥15, 10≥5, so it collides. w and h are the keys
	 * animateSprite sets for trim animations.
	 */
	private boolean collidesDirection(String layer1, String layer2, String collisionType) {
		int x = 0;
		int y = 0;
		
		if (collisionType.compareTo("Left") == 0) {
			x = this.getInt(layer1, "x") + 11;
			y = this.getInt(layer1, "y");
		} else if (collisionType.compareTo("Right") == 0) {
			x = this.getInt(layer1, "x") - 11;
			y = this.getInt(layer1, "y");
		} else if (collisionType.compareTo("Up") == 0) {
			x = this.getInt(layer1, "x");
			y = this.getInt(layer1, "y") + 11;
		} else if (collisionType.compareTo("Down") == 0) {
			x = this.getInt(layer1, "x");
			y = this.getInt(layer1, "y") - 11;
		} else if (collisionType.compareTo("AI") == 0) {
			x = this.getInt(layer1, "x");
			y = this.getInt(layer1, "y");
		}
		
		int w1 = this.getInt(layer1, "w");
		int h1 = this.getInt(layer1, "h");
		
		int x2 = this.getInt(layer2, "x");
		int y2 = this.getInt(layer2, "y");
		
		int w2 = this.getInt(layer2, "w");
		int h2 = this.getInt(layer2, "h");
		
		if (x <= x2 && y <= y2 && x + w1 >= x2 && y + h1 >= y2) {
			return true;
		} else if (x <= x2 + w2 && y <= y2 && x + w1 >= x2 + w2 && y + h1 >= y2) {
			return true;
		} else if (x <= x2 && y <= y2 + h2 && x + w1 >= x2 && y + h1 >= y2 + h2) {
			return true;
		} else if (x <= x2 + w2 && y <= y2 + h2 && x + w1 >= x2 + w2 && y + h1 >= y2 + h2) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Sets the small bold system font on every call. measureText with "SYSTEM" measures with
	 * whatever font the Graphics holds, so it matches this font once a drawString has run.
	 */
	private void drawString(String text, int ox, int oy) {
		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		
		this.graphics.drawString(text, ox, oy, Graphics.TOP | Graphics.LEFT);
	}

	
	/**
	 * frames[n] gives a cell of the sprite sheet. The whole sheet is drawn shifted by -fx,-fy
	 * under a clip the size of that cell. Example: a 16 by 16 cell at fx 32, fy 0 drawn at 100,50
	 * puts the sheet at 68,50, clipped to 100,50,16,16.
	 */
	private void drawFrame(String layer, int frame, int ox, int oy) {
		String frameString = String.valueOf(frame);
		
		int fx = ((Double)properties.get(layer + ".frames[" + frameString + "].x")).intValue();
		int fy = ((Double)properties.get(layer + ".frames[" + frameString + "].y")).intValue();
		int fw = ((Double)properties.get(layer + ".frames[" + frameString + "].w")).intValue();
		int fh = ((Double)properties.get(layer + ".frames[" + frameString + "].h")).intValue();
		
		this.graphics.setClip(ox, oy, fw, fh);
		
		Image image = (Image)properties.get(layer + ".image");
		
		if (image != null) {
			this.graphics.drawImage(image, ox - fx, oy - fy, Graphics.TOP | Graphics.LEFT);
		}
		
		// Resets the clip so later drawing is not limited to the cell.
		this.graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
		
		
		// The cell size becomes the layer's hit area.
		this.properties.put(layer + ".width", new Double(fw));
		this.properties.put(layer + ".height", new Double(fh));
	}
	
	
	/**
	 * Advances one step of the named sequence per call. It moves the layer by the step's dx and dy
	 * (0 when absent), stores the new position and frame, draws that frame and moves the index on.
	 * While a popup is open, only layers whose pause is 0 are moved; a missing pause reads as
	 * Integer.MIN_VALUE and freezes the layer.
	 */
	private void animateSprite(String layer, String animation) {
		String animationType = this.getString(layer, "type");
		
		int animationIndex = this.getInt(layer, "animationIndex");
		int pause = this.getInt(layer, "pause");
		
		int animationLength = this.getInt(layer, "animation." + animation + ".length");
		
		Object dxValue = properties.get(layer + ".animation." + animation + "[" + animationIndex + "].dx");
		Object dyValue = properties.get(layer + ".animation." + animation + "[" + animationIndex + "].dy");
		
		int dx = 0;
		int dy = 0;
		
		if (dxValue != null) {
			dx = ((Double)dxValue).intValue();
		}
		
		if (dyValue != null) {
			dy = ((Double)dyValue).intValue();
		}
		
		// Every step needs a frame value; dx and dy are optional.
		int frame = ((Double)properties.get(layer + ".animation." + animation + "[" + animationIndex + "].frame")).intValue();
		
		int px = ((Double)properties.get(layer + ".x")).intValue();
		int py = ((Double)properties.get(layer + ".y")).intValue();
		
		px += dx;
		py += dy;
		
		if (this.game.popupOpen == 0) {
			properties.put(layer + ".x", new Double(px));
			properties.put(layer + ".y", new Double(py));
			
			properties.put(layer + ".currentFrame", new Double(frame));
		} else {
			if (pause == 0) {
				properties.put(layer + ".x", new Double(px));
				properties.put(layer + ".y", new Double(py));
				
				properties.put(layer + ".currentFrame", new Double(frame));
			}
		}
		
		// Trimmed frames carry offsets fx and fy, which are subtracted from the draw position.
		// Their size is stored as w and h, the keys collidesDirection reads.
		if (animationType.compareTo("trim.animation") == 0) {
			int fx = getInt(layer + ".frames[" + frame + "]", "fx");
			int fy = getInt(layer + ".frames[" + frame + "]", "fy");
			int fw = getInt(layer + ".frames[" + frame + "]", "w");
			int fh = getInt(layer + ".frames[" + frame + "]", "h");
			
			setInt(layer, "w", fw);
			setInt(layer, "h", fh);
			
			px = px - fx;
			py = py - fy;
		}
		
		// Wraps around the sequence: with length 4 the index goes 0, 1, 2, 3, 0. An index already
		// past the end is neither advanced nor reset. The index advances even when the position
		// was not stored above.
		if (animationIndex < animationLength - 1) {
			++animationIndex;
		} else if (animationIndex == animationLength - 1) {
			animationIndex = 0;
		}
		
		properties.put(layer + ".animationIndex", new Double(animationIndex));
		
		this.drawFrame(layer, frame, px, py);
	}
	

	/**
	 * Draws a scrolling list. Up to vRows rows are drawn, starting at data index dataStartRow and
	 * stepping down by cellOffsetY. Example: dataStartRow 2, vRows 3 and 4 items draw items 2 and
	 * 3. A press with pressState 2 inside a cell's cellW by cellH box selects that data index and
	 * stores it in sRow.
	 */
	private void drawTable(String obj, int px, int py, int w, int h) {
		int dataIndex = this.getInt(obj, "dataStartRow");
		int rows = this.getInt(obj, "vRows");
		int selectedRow = this.getInt(obj, "sRow");
		int selectedFrame = this.getInt(obj, "sFrame");
		int unselectedFrame = this.getInt(obj, "usFrame");
		int cellHeight = this.getInt(obj, "cellOffsetY");
		int fontOffsetX = this.getInt(obj, "cellTextXOffset");
		int fontOffsetY = this.getInt(obj, "cellTextYOffset");
		int cellY = py;
		int cellW = this.getInt(obj, "cellW");
		int cellH = this.getInt(obj, "cellH");
		int length = this.getInt(obj, "data.length");
		
		// A missing data.length reads as Integer.MIN_VALUE and is clamped to 0, which shows the
		// two placeholder rows.
		if (length < 0) {
			length = 0;
		}
		
		if (length == 0) {
			drawFrame(obj, unselectedFrame, px, py);
			this.setColor(255, 255, 255);
			
			String text = "No recordings in file system.";
			
			this.drawString(text, px + fontOffsetX, py + fontOffsetY);
			
			
			py += cellHeight;
			
			drawFrame(obj, unselectedFrame, px, py);
			this.setColor(255, 255, 255);
			
			text = "Save a recording to use it from here.";
			
			this.drawString(text, px + fontOffsetX, py + fontOffsetY);
			
			return;
		}
		
		String[] data = new String[length];
		
		for (int i = 0; i < length; ++i) {
			String item = this.getString(obj, "data[" + String.valueOf(i) + "]");
			data[i] = item;
		}
		
		for (int i = dataIndex; i < length && i < dataIndex + rows; ++i) {
			if (i != selectedRow) {
				drawFrame(obj, unselectedFrame, px, cellY);
			} else {
				drawFrame(obj, selectedFrame, px, cellY);
			}
			
			int size = this.measureText(data[i], 0, "SYSTEM");
			
			if (size > this.maxTextWidth) {
				// Trims from the end until the text fits; the "..." added afterwards can push the
				// final width past the limit.
				while (size > this.maxTextWidth) {
					data[i] = data[i].substring(0, data[i].length() - 1);
					size = this.measureText(data[i], 0, "SYSTEM");
				}
				
				data[i] = data[i] + "...";
			}
			

			this.setColor(255, 255, 255);
			this.drawString(data[i], px + fontOffsetX, cellY + fontOffsetY);
			
			
			if (this.game.pressState == 2 && this.game.pressX > px && this.game.pressX < px + cellW && this.game.pressY > cellY && this.game.pressY < cellY + cellH) {
				this.game.selectedItem = obj;
				// The target is the data index, not the visible row number.
				this.game.pressTarget = String.valueOf(i);
				
				this.setInt(obj, "sRow", i);
				
				System.out.println("touchLayer: " + this.game.selectedItem);
				System.out.println("touchLayerPart: " + this.game.pressTarget);
			}
			
			cellY += cellHeight;
		}
		
		
		this.properties.put(obj +  ".width", new Double(w));
		this.properties.put(obj +  ".height", new Double(h));
	}
	
	

	/**
	 * Copies the off-screen buffer to the display; nothing drawn above is visible until this runs.
	 */
	public final void repaintScreen() {
		this.flushGraphics();
	}
	
	
	/**
	 * Draws a value with a bitmap font whose glyph strip is indexed by xOffsets.
	 */
	private void drawBitmapText(String obj, int language, int px, int py, String font) {
		// The value comes from "<obj>.text", or is the object's own name when that is missing. A
		// Double is formatted by type3: "integer" truncates, "double" and "String" use
		// Double.toString. Any other type3 leaves the placeholder "a".
		Object text = properties.get(obj + ".text");
		
		String type = this.getString(obj, "type3");
		String textvalue = "a";
		
		int fontHeight = getInt(font, "height");
		
		if (text == null) {
			text = obj;
		}
		
		if (text.getClass().getName().compareTo("java.lang.Double") == 0) {
			Double number = (Double)text;
			
			if (type.compareTo("integer") == 0) {
				int intnumber = number.intValue();
				textvalue = Integer.toString(intnumber);
			} else if (type.compareTo("double") == 0) {
				textvalue = number.toString();
			} else if (type.compareTo("String") == 0) {
				textvalue = number.toString();
			}
		} else if (text.getClass().getName().compareTo("java.lang.String") == 0) {
			textvalue = (String)text;
		}
		
		// "SYSTEM" draws in black with the device font. Any other name is a bitmap font whose
		// xOffsets hold glyph start positions in the sheet for characters from space (32) upward.
		if (font.compareTo("SYSTEM") == 0) {
			this.setColor(0, 0, 0);
			this.drawString(textvalue, px, py);
		} else {
			if (textvalue.length() > 0) {
				int fieldWidth = 0;
				int clipx = 0;
				
				for (int i = 0; i < textvalue.length(); ++i) {
					char ch = textvalue.charAt(i);
					
					if (ch < ' ' || ch >= 130) {
						// outside the font's range: nothing is drawn, and the previous glyph's
						// width is skipped
						this.graphics.setClip(px, py, 0, fontHeight);
					} else {
						// Glyph width is the gap between neighbouring offsets. For 'A' (65),
						// letter is 33, the width is xOffsets[34] - xOffsets[33], and the sheet is
						// drawn at px - xOffsets[33].
						char letter = (char)(ch - 32);
						
						int xOffset2 = this.getInt(font, "xOffsets[" + String.valueOf(letter + 1) + "]");
						int xOffset1 = this.getInt(font, "xOffsets[" + String.valueOf((int)letter) + "]");
						fieldWidth = xOffset2 - xOffset1;
						this.graphics.setClip(px, py, fieldWidth, fontHeight);
						clipx = px - xOffset1;
					}
					
					Image image = (Image)properties.get(font + ".image");
					if (image != null) {
						this.graphics.drawImage(image, clipx, py, Graphics.TOP | Graphics.LEFT);
					}
					
					this.graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
					
					// Each glyph advances by its width plus a 1-pixel gap.
					px  = px + fieldWidth + 1;
				}
			}
		}
	}
	
	private void setColor(int r, int g, int b) {
		this.graphics.setColor(r, g, b);
	}
	
	/**
	 * Lets the MIDlet clean up through destroyApp before telling the runtime it has exited.
	 */
	public final void exitApp()
	{
		this.game.destroyApp(true);
		this.game.notifyDestroyed();
	}

	
	

	
	/**
	 * platformRequest returns true when the MIDlet must exit before the request can be handled; a
	 * thrown error is shown on the console form and gives false.
	 */
	public final boolean openBrowser(String url) {
		try {
			return this.game.platformRequest(url);
		} catch (Exception e) {
			this.form.append("openBrowser ");
			this.display.setCurrent(this.form);
			e.printStackTrace();
			
			return false;
		}
	}
	
	
	
	/**
	 * Increased by 3 for each loaded audio item and each layer or font with a src.
	 */
	private int loadProgress;
	
	
	private Random random = new Random();
	
	/**
	 * The remainder lies between -ceiling and ceiling, so Math.abs gives 0 to ceiling. For ceiling
	 * 5 the result is 0 to 5, and ceiling must not be -1.
	 */
	public final int randomInt(int floor, int ceiling) {
		return Math.abs(this.random.nextInt() % (ceiling + 1));
	}
	
	

	/**
	 * Looks up "<object>.<property>". The Double is truncated toward zero (2.9 gives 2), and a
	 * missing key returns Integer.MIN_VALUE as a not-found marker. A String value would fail the
	 * cast.
	 */
	public final int getInt(String objectName, String propertyName) {
		Double n = (Double)properties.get(objectName + "." + propertyName);
		
		if (n != null) {
			return n.intValue();
		}
		
		return Integer.MIN_VALUE;
	}
	
	
	/**
	 * Strings come back as stored, Doubles as their truncated integer text (3.7 gives "3"), and
	 * missing or other values as "".
	 */
	public final String getString(String objectName, String propertyName) {
		Object t = properties.get(objectName + "." + propertyName);
		
		if (t == null) {
			return "";
		}
		
		String string = "";
		String type = t.getClass().getName();
		
		if (type.compareTo("java.lang.String") == 0) {
			string = (String)t;
			if (string != null) {
				return string;
			}
		} else if (type.compareTo("java.lang.Double") == 0) {
			Double number = (Double)t;
			return String.valueOf(number.intValue());
		}
		
		return "";
	}
	
	
	
	/**
	 * Reads "<object>.<property>.length" first; an index at or past it, or a missing length, gives
	 * "".
	 */
	public final String getArrayItem(String objectName, String propertyName, int index) {
		int length = this.getInt(objectName, propertyName + ".length");
		
		String text = "";
		
		if (index < length) {
			text = this.getString(objectName, propertyName + "[" + String.valueOf(index) + "]");
		}
		
		return text;
	}
	
	
	public final Image getImage(String objectName, String propertyName) {
		return (Image)properties.get(objectName + "." + propertyName);
	}

	
	
	public final void setInt(String objectName, String propertyName, int number) {
		properties.put(objectName + "." + propertyName, new Double(number));
	}
	
	
	public final void setString(String objectName, String propertyName, String string) {
		properties.put(objectName + "." + propertyName, string);
	}
	
	/**
	 * Writes "<object>.<property>.<item>[i].<itemProperty>" and grows the item length to i + 1
	 * when needed. With length 2, writing index 4 makes it 5 and leaves indices 2 and 3 unset.
	 */
	public final void setAnimationValue(String objectName, String propertyName, String itemName, int itemIndex, String itemProperty, int value) {
		int length = this.getInt(objectName + "." + propertyName, itemName + ".length");
		
		if (length <= itemIndex) {
			this.setInt(objectName + "." + propertyName + "." + itemName, "length", itemIndex + 1);
		}
		
		properties.put(objectName + "." + propertyName + "." + itemName + "[" + String.valueOf(itemIndex) + "]" + "." + itemProperty, new Double(value));
	}
	
	
	public final void loadJsonFile(String filename) {
		try {
			// Reads the resource byte by byte and maps each byte straight to a char, so each
			// multi-byte UTF-8 sequence becomes several chars.
			InputStream jsonstream = this.getClass().getResourceAsStream(filename);
			DataInputStream is = new DataInputStream(jsonstream);
			
			int bite = 0;
			StringBuffer stringbuffer = new StringBuffer();
			
			while (bite != -1) {
				bite = is.read();
				if (bite != -1) {
						stringbuffer.append((char)bite);				
				}
			}
			is.close();
			
			JsonObject rootobj = new JsonObject(stringbuffer.toString());
			
			// A failure anywhere, including a missing resource, is appended to the console form,
			// which is then shown.
			this.readJsonObject(rootobj);
		} catch (Exception e) {
			this.form.append("readJSONFromFile");
			this.display.setCurrent(this.form);
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Flattens one JSON object into the table. Each key is pushed with an empty index, handled,
	 * then popped, so the two stacks always hold the path to the current value. Example:
	 * {"app":{"FrameRate":30}} stores "app.FrameRate" as Double 30. Objects recurse, arrays store
	 * their length then their items, null becomes the string "null", numbers become Double and
	 * other values are stored as String.
	 */
	private void readJsonObject(JsonObject cobj) {
		Enumeration keys = cobj.keys();
		
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			
			try {
				JsonObject jo = cobj.getObject(key);
				
				if (jo != null) {
					this.keyStack.push(key);
					this.indexStack.push("");
					this.readJsonObject(jo);
				} else {
					JsonArray ja = cobj.getArray(key);
					
					if (ja != null) {
						this.keyStack.push(key);
						this.indexStack.push("");
						
						int length = ja.length();
						this.setInt(this.buildPath(), "length", length);
						
						for (int i = 0; i < length; ++i) {
							this.readJsonArrayItem(ja, i);
						}
					} else if (cobj.isNull(key)) {
						this.keyStack.push(key);
						this.indexStack.push("");
						
						this.properties.put(this.buildPath(), "null");
					} else {
						// A NaN from getDouble is taken to mean the value is not numeric, so it is
						// read again as a string.
						double number = cobj.getDouble(key);
						
						if (Double.isNaN(number)) {
							String string = cobj.getString(key);
							
							if (string.compareTo("true") == 0 || string.compareTo("false") == 0) {
								this.keyStack.push(key);
								this.indexStack.push("");
								
								this.properties.put(this.buildPath(), string);
							} else {
								this.keyStack.push(key);
								this.indexStack.push("");
								
								this.properties.put(this.buildPath(), string);
							}
						} else {
							this.keyStack.push(key);
							this.indexStack.push("");
							
							this.properties.put(this.buildPath(), new Double(number));
						}
					}
				}
				
				this.keyStack.pop();
				this.indexStack.pop();
			} catch (Exception e) {
				System.out.println("readObjectValue ");
				String sceneName = this.getString("app", "currentPage");
				System.out.println("cScene " + sceneName);
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Array elements push an empty key with index i, so buildPath appends "[i]" to the array's own
	 * name, e.g. "page.layers[1]". Nested arrays give "a[0][1]".
	 */
	private void readJsonArrayItem(JsonArray cobj, int i) {
		try {
			Object item = cobj.get(i);
			JsonObject jo = item instanceof JsonObject ? (JsonObject)item : null;
			
			if (jo != null) {
				this.keyStack.push("");
				this.indexStack.push(String.valueOf(i));
				
				this.readJsonObject(jo);
			} else {
				Object element = cobj.get(i);
				JsonArray ja = element instanceof JsonArray ? (JsonArray)element : null;
				
				if (ja != null) {
					this.keyStack.push("");
					this.indexStack.push(String.valueOf(i));
					
					int length = ja.length();
					this.setInt(this.buildPath(), "length", length);
					
					for (int j = 0; j < length; ++j) {
						this.readJsonArrayItem(ja, j);
					}
				} else if (JsonObject.NULL.equals(cobj.get(i))) {
					this.keyStack.push("");
					this.indexStack.push(String.valueOf(i));
					
					this.properties.put(this.buildPath(), "null");
				} else {
					// NaN is the default for elements that are not numbers, which sends them to
					// the string branch.
					double number = cobj.getDouble(i, Double.NaN);
					
					if (Double.isNaN(number)) {
						Object o = cobj.get(i);
						
						if (o != null) {
							String string = o.toString();
						
							if (string.compareTo("true") == 0 || string.compareTo("false") == 0) {
								this.keyStack.push("");
								this.indexStack.push(String.valueOf(i));
								
								this.properties.put(this.buildPath(), string);
							} else {
								this.keyStack.push("");
								this.indexStack.push(String.valueOf(i));
								
								this.properties.put(this.buildPath(), string);
							}
						} else {
							throw new JsonException("JSONArray[" + i + "] not found.");
						}
					} else {
						this.keyStack.push("");
						this.indexStack.push(String.valueOf(i));
						
						this.properties.put(this.buildPath(), new Double(number));
					}
				}
			}
			
			this.keyStack.pop();
			this.indexStack.pop();
		} catch (Exception e) {
			System.out.println("readObjectValue ");
			String sceneName = this.getString("app", "currentPage");
			System.out.println("cScene " + sceneName);
			e.printStackTrace();
		}
	}
	
	
	private Hashtable defaults;
	/**
	 * Parallel stacks: entry i is either a key with an empty index or an empty key with an array
	 * index. They are pushed and popped together.
	 */
	private Stack keyStack = new Stack();
	private Stack indexStack = new Stack();
	/**
	 * The single store for all game data, also shared as game.resources.
	 */
	public Hashtable properties;
	
	
	/**
	 * Joins the stack entries with dots, dropping the dot before an index. Trace for keys [page,
	 * layers, ""] and indices ["", "", "0"]: "page." → "page.layers." → the trailing dot is
	 * removed → "page.layers[0]".
	 */
	private String buildPath() {
		int count = keyStack.size();
		StringBuffer path = new StringBuffer();
		
		for (int i = 0; i < count; ++i) {
			String key = (String)keyStack.elementAt(i);
			String index = (String)indexStack.elementAt(i);
			
			if (key.length() > 0) {
				path.append(key);
			}
			
			if (index.length() > 0) {
				if (path.charAt(path.length() - 1) == '.') {
					path = path.deleteCharAt(path.length() - 1);
				}
				
				path.append("[" + index + "]");
			}
			
			if (i < count - 1) {
				path.append(".");
			}
		}
		
		return path.toString();
	}

	
	/**
	 * Stores the value as decimal text in record ID index, which must be between 1 and 35.
	 */
	public final void setRecordInt(int index, int value) {
		String numstr = String.valueOf(value);
		byte[] data = numstr.getBytes();
		
		
		try {
			recordStore.setRecord(index, data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns 0 for an ID past the record count; otherwise parses the stored decimal text.
	 */
	public final int getRecordInt(int index) {
		String data = "";
		
		try {
			
			if (index > recordStore.getNumRecords()) {
				return 0;
			}
			
			byte[] value = recordStore.getRecord(index);
			data = new String(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return Integer.parseInt(data);
	}
	
	
	/**
	 * The bitmap width is the sum of glyph widths plus one pixel per glyph. Two glyphs of widths 5
	 * and 6 give 1 + 6 + 7 - 1 = 13; an empty message gives 0. Characters outside 32–129 add
	 * nothing.
	 */
	private int measureText(String message, int language, String font) {
		int spaceWidth = 1;
		int messageWidth = spaceWidth;
		
		if (font.compareTo("SYSTEM") == 0) {
			messageWidth = this.graphics.getFont().stringWidth(message);
		} else {
			int fontHeight = this.getInt(font, "height");
			
			for (int i = 0; i < message.length(); ++i) {
				int fieldWidth = 0;
				char ch = message.charAt(i);
				
				if (ch < ' ' || ch >= 130) {
					// characters outside the font's range add no width
				} else {
					char letter = (char)(ch - 32);
					
					int xOffset2 = this.getInt(font, "xOffsets[" + String.valueOf(letter + 1) + "]");
					int xOffset1 = this.getInt(font, "xOffsets[" + String.valueOf((int)letter) + "]");
					fieldWidth = xOffset2 - xOffset1;
					
					messageWidth += fieldWidth + spaceWidth;
				}
			}
			
			messageWidth = messageWidth - spaceWidth;
		}
		
		return messageWidth;
	}
	
	
	/**
	 * Set by changePage to the time the current page was entered.
	 */
	public long pageStartTime;
	
	

	/**
	 * Reset to -1 by changePage whenever a page is entered.
	 */
	public int pagePasses;
	
	
}
