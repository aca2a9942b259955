/*
 * Application class holding all state for a ball-throwing game on a 1920x1440 virtual stage, with
 * Box2D at 32 pixels per metre. loadScreen clears the world and stage, then builds the "main" or
 * "game" screen from a JSON map through MapLoader; the game's other classes read and change its
 * package fields directly. A throw runs through updateAim, which turns a drag into impulseX and
 * impulseY, and render, which spawns and launches the ball from them. Bodies and joints are queued
 * rather than destroyed on the spot, and render destroys them once the world is unlocked.
 */
package com.dravorix;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Animation.PlayMode;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.FillViewport;
import com.badlogic.gdx.utils.viewport.Viewport;

public final class MainGame extends ApplicationAdapter {
	
	String screen = "";
	
	/**
	 * Set in resize to the larger ratio of the viewport's screen size to 1920x1440; turns
	 * virtual-pixel offsets into screen pixels.
	 */
	private static float uiScale;
	
	private OrthographicCamera camera;
	
	private JsonValue mapData;
	private float mapWidth, mapHeight;
	private boolean signedIn;
	private String mapColor;
	/**
	 * Joints to destroy at the end of render, filled by reset.
	 */
	private static Array joints;
	
	private SpriteBatch batch;
	private Viewport viewport;
	static Stage stage;
	
	static World world;
	
	static AssetManager assets;
	
	SpriteActor hero, scoreText;
	SpriteActor progressOver, progressLine, progressBg;
	
	private SpriteActor btnSignIn, btnSignOut;
	
	private Array clouds;
	
	static InputListener controlListener;
	SpriteActor control;
	/**
	 * Bodies waiting for render to destroy them outside world.step.
	 */
	static Array bodiesToDestroy;
	
	Timer.Task countdownTask;
	
	TextureAtlas numberAtlas;
	private Animation manAnimation;
	private Array powerRegions;
	private float powerForce;
	
	Preferences prefs;
	int screenWidth, screenHeight;
	
	GameCallback callback;
	
	Music bgMusic;
	float spareFloat;
	boolean paused;
	
	SpriteActor btnSound, btnMute, btnPause;
	Group groupPause;
	
	// Game sprites
	SpriteActor boardSprite, boardOverSprite, basketSprite, manSprite, powerSprite;
	SpriteActor sensor1Sprite, sensor2Sprite;
	SpriteActor disableMask;
	Group gameOverGroup;
	
	/**
	 * Seconds left, 20 at most; render scales the progress line by countdown / 20.
	 */
	int countdown;
	
	int score;
	/**
	 * Touch start is in screen pixels; zero impulses mean no throw is ready.
	 */
	float touchStartX, touchStartY, impulseX, impulseY;
	boolean aiming;
	
	float basketOffset, sensorSpacing;
	
	public MainGame(GameCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Tears down the current screen: every joint and body is listed into the destroy queues, and
	 * one render call destroys them at its end; with screen empty that render does no screen
	 * update.
	 */
	private void reset() {
		screen = "";
		mapColor = null;
		paused = false;
		hero = null;
		score = 0;
		aiming = false;
		countdown = 20;
		
		countdownTask.cancel();
		
		if (world != null) {
			world.clearForces();
			world.getJoints(joints);
			world.getBodies(bodiesToDestroy);
		}
		render();
		
		stage.clear();
	}
	
	final void playMusic() {
		if (!prefs.getBoolean("mute", false)) {
			bgMusic.setVolume(0.2f);
			bgMusic.setLooping(true);
			bgMusic.play();
		}
	}
	
	/**
	 * Actors are added in load order, so later ones draw on top.
	 */
	final void loadScreen(String s) {
		reset();
		
		screen = s;
		if (screen.equals("main")) {
			mapData = new JsonReader().parse(Gdx.files.internal(screen + ".hmp"));

			MapLoader.loadActors("sky", mapData,
					stage.getRoot());
			clouds = MapLoader.loadActors("cloud", mapData,
					stage.getRoot());
			// Each cloud drifts left at a random 0.1 to 1.0 metres per second; render wraps them
			// round.
			for (int i = 0; i < clouds.size; i++) {
				((SpriteActor) clouds.get(i)).body.setLinearVelocity(
						(float) (-0.1f - Math.random() * 0.9f), 0);
			}
			
			MapLoader.loadActors("bg", mapData,
					stage.getRoot());
			
			MapLoader.loadActors("board", mapData,
					stage.getRoot());
			MapLoader.loadActors("basket", mapData,
					stage.getRoot());
			MapLoader.loadActors("boardOver", mapData,
					stage.getRoot());
			MapLoader.loadActors("hero", mapData,
					stage.getRoot());
			MapLoader.loadActors("btn", mapData,
					stage.getRoot());
			
			btnSignIn = (SpriteActor) MapLoader.loadActors("btnSignIn", mapData, stage.getRoot()).first();
			btnSignOut = (SpriteActor) MapLoader.loadActors("btnSignOut", mapData, stage.getRoot()).first();
			// Must follow loading both sign-in buttons, since setSignedIn shows one of them.
			setSignedIn(signedIn);
			
			btnSound = (SpriteActor) MapLoader.loadActors("btnSound", mapData, stage.getRoot()).first();
			btnMute = (SpriteActor) MapLoader.loadActors("btnMute", mapData, stage.getRoot()).first();
			// When muted the sound button shows, otherwise the mute button, so the visible one
			// offers the other state.
			if (prefs.getBoolean("mute", false)) {
				btnMute.setVisible(false);
				btnSound.setVisible(true);
			} else {
				btnSound.setVisible(false);
				btnMute.setVisible(true);
			}
		} else if (screen.equals("game")) {
			mapData = new JsonReader().parse(Gdx.files.internal(screen + ".hmp"));

			MapLoader.loadActors("sky", mapData,
					stage.getRoot());
			clouds = MapLoader.loadActors("cloud", mapData,
					stage.getRoot());
			for (int i = 0; i < clouds.size; i++) {
				((SpriteActor) clouds.get(i)).body.setLinearVelocity(
						(float) (-0.1f - Math.random() * 0.9f), 0);
			}
			
			MapLoader.loadActors("bg", mapData,
					stage.getRoot());
			
			boardSprite = (SpriteActor) MapLoader.loadActors("board", mapData,
					stage.getRoot()).first();
			basketSprite = (SpriteActor) MapLoader.loadActors("basket", mapData,
					stage.getRoot()).first();
			boardOverSprite = (SpriteActor) MapLoader.loadActors("boardOver", mapData,
					stage.getRoot()).first();
			
			manSprite = (SpriteActor) MapLoader.loadActors("man", mapData,
					stage.getRoot()).first();
			manSprite.animation = manAnimation;
			manSprite.active = false;
			
			powerSprite = (SpriteActor) MapLoader.loadActors("power", mapData,
					stage.getRoot()).first();
			powerSprite.setAlpha(0);
			
			sensor1Sprite = (SpriteActor) MapLoader.loadActors("sensor1", mapData,
					stage.getRoot()).first();
			sensor2Sprite = (SpriteActor) MapLoader.loadActors("sensor2", mapData,
					stage.getRoot()).first();
			
			progressBg = (SpriteActor) MapLoader.loadActors("progressBg", mapData,
					stage.getRoot()).first();
			progressLine = (SpriteActor) MapLoader.loadActors("progressLine", mapData,
					stage.getRoot()).first();
			progressOver = (SpriteActor) MapLoader.loadActors("progressOver", mapData,
					stage.getRoot()).first();
			
			scoreText = (SpriteActor) MapLoader.loadActors("txtScore", mapData,
					stage.getRoot()).first();
			scoreText.setAlpha(0);
			
			// A bare actor covering the whole 1920x1440 area serves as the touch surface for
			// controlListener.
			control = new SpriteActor("control");
			stage.addActor(control);
			control.setSize(1920, 1440);
			control.addListener(controlListener);
			
			btnPause = (SpriteActor) MapLoader.loadActors("btnPause", mapData,
					stage.getRoot()).first();
			
			disableMask = (SpriteActor) MapLoader.loadActors("disableMask", mapData,
					stage.getRoot()).first();
			disableMask.setVisible(false);
			
			gameOverGroup = MapLoader.loadGroup("groupGameOver", mapData,
					stage.getRoot());
			groupPause = MapLoader.loadGroup("groupPause", mapData,
					stage.getRoot());
			btnSound = groupPause.findActor("btnSound");
			btnMute = groupPause.findActor("btnMute");
			if (prefs.getBoolean("mute", false)) {
				btnMute.setVisible(false);
				btnSound.setVisible(true);
			} else {
				btnSound.setVisible(false);
				btnMute.setVisible(true);
			}
			
			// basketOffset is in pixels (body metres * 32); sensorSpacing stays in metres.
			basketOffset = basketSprite.getX() - boardSprite.body.getPosition().x * 32;
			sensorSpacing = sensor1Sprite.body.getPosition().x - boardSprite.body.getPosition().x;
			
			// Zero delay makes the first run immediate, so countdown is already 19 just after the
			// screen loads.
			Timer.schedule(countdownTask, 0, 1);
		}
		
		mapWidth = mapData.getInt("map_width", 0);
		mapHeight = mapData.getInt("map_height", 0);
		mapColor = mapData.getString("map_color", null);
		
		// An empty actor holds keyboard focus so controlListener also gets key events, on both
		// screens.
		SpriteActor keyboardActor = new SpriteActor("");
		stage.addActor(keyboardActor);
		keyboardActor.addListener(controlListener);
		stage.setKeyboardFocus(keyboardActor);
		
		render();
	}
	
	/**
	 * Needs the main screen's sign-in buttons to be loaded.
	 */
	public final void setSignedIn(boolean b) {
		signedIn = b;
		btnSignIn.setVisible(!b);
		btnSignOut.setVisible(b);
	}
	
	/**
	 * Writes n only if no score is stored or n is strictly higher, flushing at once; with 30
	 * stored, 30 returns false and 40 true.
	 */
	public final boolean saveScore(int n) {
		boolean b = false;
		if (!prefs.contains("score") || n > prefs.getInteger("score")) {
			prefs.putInteger("score", n);
			prefs.flush();
			b = true;
		}
		return b;
	}
	
	/**
	 * Acts only while aiming is set; the impulse points from the touch start to the current touch,
	 * with screen y flipped to world y up.
	 */
	final void updateAim() {
		if (aiming) {
			// Compute the distance between start and current touch.
			float d = (float) Math.sqrt(Math.pow(touchStartX - Gdx.input.getX(), 2) + Math.pow(touchStartY - Gdx.input.getY(), 2));
			
			// Compute aim.
			float dirX = (touchStartX - Gdx.input.getX()) / d;
			float dirY = (touchStartY - Gdx.input.getY()) / d;
			
			// Rounding can push dirX just past 1 or -1, where acos gives NaN.
			if (dirX < -1) dirX = -1;
			if (dirX > 1) dirX = 1;
			
			// Compute power.
			powerForce = Math.min(450, d / 200f * 450 / uiScale);
			// Power is 450 per 200 drag pixels at uiScale 1, capped at 450, so a 100-pixel drag
			// gives 225; with 10 regions that picks round(4.5) = 5.
			powerSprite.region = (TextureRegion) powerRegions.get(Math.round(powerForce / 450f * (powerRegions.size - 1)));
			
			// Update power aim; with no drag (d == 0, no direction) it keeps the last one.
			if (touchStartY - Gdx.input.getY() < 0) {
				// Screen y grows downward, so this branch is a drag below the start; acos gives 0
				// to 180 degrees and the branch picks the sign.
				powerSprite.setRotation((float) (Math.acos(dirX) * 180.0 / Math.PI) + 180);
			} else if (d > 0) {
				powerSprite.setRotation((float) (-Math.acos(dirX) * 180.0 / Math.PI) + 180);
			}
			
			// Compute impulses.
			if (d == 0) {
				// With d = 0 the direction is 0 / 0 = NaN, so both impulses are zeroed, which also
				// keeps render from launching.
				impulseX = 0;
				impulseY = 0;
			} else {
				// Example: a drag from (500, 800) to (600, 700) at uiScale 1 gives d = 141.4, dirX
				// = -0.707, dirY = 0.707, power 318.2 and impulse (225, 225), up and right.
				impulseX = -dirX * powerForce;
				impulseY = dirY * powerForce;
			}
		}
	}
	
	@Override
	public final void create () {
		// A task takes Gdx.app when it is made, so it is made here and not with the game.
		countdownTask = new CountdownTask(this);
		batch = new SpriteBatch();
		controlListener = new ControlListener(this);
		bodiesToDestroy = new Array();
		joints = new Array();
		
		screenWidth = Gdx.graphics.getWidth();
		screenHeight = Gdx.graphics.getHeight();
		
		assets = new AssetManager();
		Gdx.input.setCatchBackKey(true);
		// The assets.get calls below need these assets fully loaded by the time loadAssets
		// returns.
		MapLoader.loadAssets(false);
		
		prefs = Gdx.app.getPreferences("preferences");
		// Hands the stored best score to the callback at start-up.
		if (prefs.contains("score")) {
			callback.saveScore(prefs.getInteger("score"));
		}
		
		// 60x45 metres is the 1920x1440 virtual size divided by 32.
		camera = new OrthographicCamera(60f, 45f);
		viewport = new FillViewport(1920f, 1440f);
		
		world = new World(new Vector2(0.0f, -10f), true);
		world.setContactListener(new HeroContactListener(this));
		
		stage = new Stage(viewport, batch);
		Gdx.input.setInputProcessor(stage);
		
		bgMusic = assets.get("hiphop.mp3", Music.class);
		playMusic();
		
		numberAtlas = assets.get("number.atlas", TextureAtlas.class);
		manAnimation = new Animation(0.02f, assets.get("man.atlas", TextureAtlas.class).getRegions(), PlayMode.NORMAL);
		powerRegions = assets.get("power.atlas", TextureAtlas.class).getRegions();
		
		// loadScreen calls reset, which uses countdownTask and world, so it must run after both
		// exist.
		loadScreen("main");
	}
	
	@Override
	public final void dispose() {
		reset();
		
		batch.dispose();
		stage.dispose();
		assets.clear();

		if (world != null) world.dispose();
		
		System.gc();
	}
	
	@Override
	public final void pause() {
		bgMusic.pause();
		super.pause();
	}
	
	@Override
	public final void render() {
		// mapColor is parsed each frame as a colour string; while it is null the last clear colour
		// stays.
		if (mapColor != null) {
			Color c = Color.valueOf(mapColor);
			Gdx.gl.glClearColor(c.r, c.g, c.b, 1);
		}
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		// Centres the map: a 2400-pixel-wide map puts the root at x = -240 and the camera at (960
		// + 240) / 32 = 37.5 metres.
		stage.getRoot().setPosition((1920 - mapWidth) * 0.5f, (1440 - mapHeight) * 0.5f);
		camera.position.set((960 - stage.getRoot().getX()) / 32f, (720 - stage.getRoot().getY()) / 32f, 0);
		camera.update();
		
		if (screen.equals("game")) {
			if (!paused) {
				// Offsetting by the negative root position pins these groups to the virtual
				// screen, not the map.
				groupPause.setPosition(-stage.getRoot().getX(), -stage.getRoot().getY());
				gameOverGroup.setPosition(-stage.getRoot().getX(), -stage.getRoot().getY());
				
				// Insets the button 20 virtual pixels, scaled by uiScale, from the top-right
				// corner, with screen y measured down, then converts to root coordinates.
				Vector2 v = new Vector2(Gdx.graphics.getWidth() - (btnPause.getWidth() + 20) * uiScale, (btnPause.getHeight() + 20) * uiScale);
				v = stage.screenToStageCoordinates(v);
				btnPause.setPosition(v.x - stage.getRoot().getX(), v.y - stage.getRoot().getY());
				
				for (int i = 0; i < clouds.size; i++) {
					// A cloud whose body x in pixels is more than half its width left of zero
					// re-enters past the map's right edge at a new random speed.
					if (((SpriteActor) clouds.get(i)).body.getPosition().x * 32 < -((SpriteActor) clouds.get(i)).getWidth() * 0.5f) {
						((SpriteActor) clouds.get(i)).body.setTransform((mapWidth + ((SpriteActor) clouds.get(i)).getWidth() * 0.5f) / 32f, ((SpriteActor) clouds.get(i)).body.getPosition().y, ((SpriteActor) clouds.get(i)).body.getAngle());
						((SpriteActor) clouds.get(i)).body.setLinearVelocity(
								(float) (-0.1f - Math.random() * 0.9f), 0);
					}
				}
				
				// The label rises 5 pixels, grows by 0.01 scale and loses 0.05 alpha per frame, so
				// it is gone 20 frames after a basket.
				if (scoreText.getColor().a > 0) {
					scoreText.setY(scoreText.getY() + 5);
					scoreText.setScale(scoreText.getScaleX() + 0.01f);
					scoreText.setAlpha(Math.max(scoreText.getColor().a - 0.05f, 0));
				}
				
				// Game update if screen is active.
				world.step(1 / 30f, 8, 3);
				// Physics advances a fixed 1/30 s each frame, while actions use the real frame
				// time.
				stage.act(Gdx.graphics.getDeltaTime());
				
				v = new Vector2((10) * uiScale, (progressBg.getHeight() + 10) * uiScale);
				v = stage.screenToStageCoordinates(v);
				
				progressBg.setPosition(v.x - stage.getRoot().getX(), v.y - stage.getRoot().getY());
				progressOver.setPosition(progressBg.getX(), progressBg.getY());
				
				v = new Vector2((17) * uiScale, (progressLine.getHeight() + 17) * uiScale);
				v = stage.screenToStageCoordinates(v);
				
				progressLine.setPosition(v.x - stage.getRoot().getX(), v.y - stage.getRoot().getY());
				// Origin at the left edge so the line shrinks toward the left: countdown 10 draws
				// it at half width.
				progressLine.setOrigin(0, 0);
				progressLine.setScaleX(countdown / 20f);
				
				// While no ball exists and the thrower is inactive, the man animation is held at
				// its first frame.
				if (hero == null && !manSprite.active) {
					manSprite.stateTime = 0;
				}
				
				// Launch needs the man animation to have run 12 frames (12 * 0.02 = 0.24 s) and a
				// non-zero aim.
				if (hero == null && manSprite.stateTime >= manSprite.animation.getFrameDuration() * 12 && (impulseX != 0 || impulseY != 0)) {
					// Create hero sprite.
					hero = (SpriteActor) MapLoader.loadActors("hero", mapData, stage.getRoot()).first();
					// Taking the basket's index pushes the basket one place up, so the basket
					// draws over the ball.
					hero.setZIndex(basketSprite.getZIndex());
					
					// Apply force impulses.
					hero.body.applyLinearImpulse(new Vector2(impulseX, impulseY), hero.body.getPosition(), true);
					
					manSprite.active = false;
					
					// Activate sensors.
					sensor1Sprite.active = true;
					sensor2Sprite.active = true;
					
					if (!prefs.getBoolean("mute", false)) {
						assets.get("sndPush.mp3", Sound.class).play(0.5f);
					}
				}
				
				// Scale pivots: the basket squashes from its top, and the power arrow turns about
				// a point 15% along its width.
				basketSprite.setOriginY(basketSprite.getHeight());
				powerSprite.setOriginX(powerSprite.getWidth() * 0.15f);
			}
			
			// While paused the stage is drawn but neither it nor the world advances.
			stage.draw();
		} else if (!screen.isEmpty()) {			
			// Game update if screen is active.
			world.step(1 / 30f, 8, 3);
			stage.act(Gdx.graphics.getDeltaTime());
			stage.draw();
			
			for (int i = 0; i < clouds.size; i++) {
				if (((SpriteActor) clouds.get(i)).body.getPosition().x * 32 < -((SpriteActor) clouds.get(i)).getWidth() * 0.5f) {
					((SpriteActor) clouds.get(i)).body.setTransform((mapWidth + ((SpriteActor) clouds.get(i)).getWidth() * 0.5f) / 32f, ((SpriteActor) clouds.get(i)).body.getPosition().y, ((SpriteActor) clouds.get(i)).body.getAngle());
					((SpriteActor) clouds.get(i)).body.setLinearVelocity(
							(float) (-0.1f - Math.random() * 0.9f), 0);
				}
			}
		}
		
		// Box2D forbids destroying during a step; joints go first because destroying a body also
		// destroys its joints.
		if (!world.isLocked()) {
			// Destroy queued joints.
			for (int i = 0; i < joints.size; i++) {
				world.destroyJoint((Joint) joints.get(i));
			}
			
			// Destroy queued bodies.
			for (int i = 0; i < bodiesToDestroy.size; i++) {
				world.destroyBody((Body) bodiesToDestroy.get(i));
			}
			
			joints.clear();
			bodiesToDestroy.clear();
		}
	}
	
	@Override
	public final void resize(int width, int height) {
		super.resize(width, height);
		
		viewport.update(width, height);
		
		// FillViewport covers the screen and crops: on 1280x720, 1920x1440 scales by 2/3 to
		// 1280x960, so uiScale = 0.667.
		uiScale = Math.max(viewport.getScreenWidth() / 1920f, viewport.getScreenHeight() / 1440f);
		
		if (!Gdx.graphics.isFullscreen()) {
			screenWidth = width;
			screenHeight = height;
		}
	}
	
	@Override
	public final void resume() {
		super.resume();
		
		// Load assets when resuming application.
		if (!assets.update()) assets.finishLoading();
		playMusic();
	}
}
