/*
 * Each test builds a fresh headless app, replaces Gdx.gl, graphics, input and audio with Mockito
 * mocks, clears the preferences and makes a MainGame on a mocked GameCallback. start() then runs
 * create and resize and picks up the static stage. Input goes through the real Stage: click, drag
 * and throwBall feed screen coordinates to it, while mouse() sets what Gdx.input reports, because
 * the control listener reads the pointer from there. Assertions read MainGame's fields, its static
 * assets and stage, and verify calls on the shared music mock, on one mock per sound file and on
 * the callback.
 */
package com.dravorix;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.nio.IntBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;

/**
 * The game's jobs, headless: a real MainGame with its maps and listeners, on a mocked GL, graphics
 * (1280x720), input and audio. The timer is stopped, so the tests run the countdown themselves.
 */
public class MainGameTest {
	
	private HeadlessApplication app;
	private MainGame game;
	private Stage stage;
	private final GameCallback callback = mock(GameCallback.class);
	private final Music music = mock(Music.class);
	/**
	 * The app's dispose counts this latch down, so a test can wait until Gdx.app.exit has really
	 * shut the headless app down.
	 */
	private final CountDownLatch quit = new CountDownLatch(1);
	
	@Before
	public void setUp() {
		HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		config.preferencesDirectory = ".prefs/test/";
		app = new HeadlessApplication(new ApplicationAdapter() {
			@Override
			public void dispose() {
				quit.countDown();
			}
		}, config);
		// With the global timer stopped, scheduled tasks never fire by themselves. Tests tick by
		// calling countdownTask.run, while isScheduled still reports whether the task was
		// scheduled.
		Timer.instance().stop();
		
		GL20 gl = mock(GL20.class);
		// ShaderProgram checks compile status through glGetShaderiv and link status through
		// glGetProgramiv. Nonzero handles and a status of 1 there let shader setup pass on the
		// mock GL.
		when(gl.glCreateShader(anyInt())).thenReturn(1);
		when(gl.glCreateProgram()).thenReturn(1);
		doAnswer(i -> ((IntBuffer) i.getArgument(2)).put(0, 1)).when(gl).glGetShaderiv(anyInt(), anyInt(), any());
		// Only the link status reads 1. Other program queries, such as the counts of active
		// uniforms and attributes, read 0, so the shader reports none.
		doAnswer(i -> ((IntBuffer) i.getArgument(2)).put(0, i.getArgument(1).equals(GL20.GL_LINK_STATUS) ? 1 : 0))
				.when(gl).glGetProgramiv(anyInt(), anyInt(), any());
		Gdx.gl = Gdx.gl20 = gl;
		Gdx.graphics = mock(Graphics.class);
		when(Gdx.graphics.getWidth()).thenReturn(1280);
		when(Gdx.graphics.getHeight()).thenReturn(720);
		when(Gdx.graphics.getDeltaTime()).thenReturn(1 / 60f);
		Gdx.audio = mock(Audio.class);
		// Every Music gets the one shared mock. Each Sound gets its own mock, so sound(name) finds
		// the mock for one file through MainGame.assets.
		when(Gdx.audio.newMusic(any())).thenReturn(music);
		when(Gdx.audio.newSound(any())).thenAnswer(i -> mock(Sound.class));
		Gdx.input = mock(Input.class);
		// The preferences are cleared before the game exists, so a best score or mute flag left by
		// another test cannot leak in.
		prefs().clear();
		
		game = new MainGame(callback);
	}
	
	@After
	public void tearDown() throws InterruptedException {
		prefs().clear();
		prefs().flush();
		// stage is null when start() never ran or the test already disposed the game, which
		// prevents a second dispose.
		if (stage != null) game.dispose();
		// The next test's Timer waits for this app to be gone; otherwise the two can deadlock.
		app.exit();
		// The wait is bounded, so an exit that hangs cannot stall the whole suite.
		quit.await(5, TimeUnit.SECONDS);
	}
	
	private void start() {
		game.create();
		game.resize(1280, 720);
		// MainGame keeps its stage in a static field, so it is read only after create() has built
		// this test's stage.
		stage = MainGame.stage;
	}
	
	private Preferences prefs() {
		// This is the file the game writes, as the score and mute assertions rely on.
		return Gdx.app.getPreferences("preferences");
	}
	
	private SpriteActor find(String name) {
		return stage.getRoot().findActor(name);
	}
	
	private Sound sound(String name) {
		return MainGame.assets.get(name, Sound.class);
	}
	
	/** Presses and releases the mouse over the middle of an actor, as a player would. */
	private void click(Actor a) {
		// Converts the actor's local centre to stage coordinates and then to screen coordinates,
		// with y pointing down, which is what Stage.touchDown and touchUp take.
		Vector2 v = stage.stageToScreenCoordinates(a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2)));
		stage.touchDown((int) v.x, (int) v.y, 0, 0);
		stage.touchUp((int) v.x, (int) v.y, 0, 0);
	}
	
	private void mouse(int x, int y) {
		// ControlListener reads the press point from Gdx.input rather than from the event, so the
		// mock must report the same point the stage receives.
		when(Gdx.input.getX()).thenReturn(x);
		when(Gdx.input.getY()).thenReturn(y);
	}
	
	/** Presses at (300, 400) on screen and drags by (dx, dy) without releasing. */
	private void drag(int dx, int dy) {
		mouse(300, 400);
		stage.touchDown(300, 400, 0, 0);
		dragTo(dx, dy);
	}
	
	private void dragTo(int dx, int dy) {
		mouse(300 + dx, 400 + dy);
		stage.touchDragged(300 + dx, 400 + dy, 0);
	}
	
	private void throwBall(int dx, int dy) {
		drag(dx, dy);
		stage.touchUp(300 + dx, 400 + dy, 0, 0);
		// The ball appears a few frames after release, when the thrower's animation reaches its
		// frame. Up to 30 frames are allowed, half a second at the mocked 1/60 s.
		for (int i = 0; i < 30 && game.hero == null; i++) game.render();
		assertNotNull(game.hero);
	}
	
	private void renderUntilBallGone() {
		// 300 frames give 5 s of mocked time for the ball to land, fade and be removed.
		for (int i = 0; i < 300 && game.hero != null; i++) game.render();
		assertNull(game.hero);
	}
	
	/** Puts the ball at a pixel position, moving down. */
	private void place(float x, float y) {
		// Converts pixels to metres at 32 per metre, as MapLoader does. An angle of 0 and a fixed
		// downward velocity make the outcome independent of the throw.
		game.hero.body.setTransform(x / 32, y / 32, 0);
		game.hero.body.setLinearVelocity(0, -5);
	}
	
	@Test
	public void startShowsTheMenuWithMusicAndHandsTheStoredBestToTheHost() {
		prefs().putInteger("score", 30);
		start();
		
		assertEquals("main", game.screen);
		assertTrue(find("btnPlay").isVisible() && find("btnSignIn").isVisible() && find("btnMute").isVisible());
		assertFalse(find("btnSignOut").isVisible() || find("btnSound").isVisible());
		verify(music).setLooping(true);
		verify(music).play();
		verify(callback).saveScore(30);
		
		// A cloud past the left edge wraps round to the right.
		SpriteActor cloud = find("cloud");
		// -10 m is -320 px, well past the left edge. After one render the cloud must sit right of
		// 1920 px, the width the game shows.
		cloud.body.setTransform(-10, cloud.body.getPosition().y, 0);
		game.render();
		assertTrue(cloud.body.getPosition().x * 32 > 1920);
	}
	
	@Test
	public void playStartsTheTimedRound() {
		start();
		click(find("btnPlay"));
		
		assertEquals("game", game.screen);
		assertTrue(game.countdownTask.isScheduled());
		assertEquals(20, game.countdown);
		assertEquals(1, game.progressLine.getScaleX(), 0);
		// The pause button sits 20 px in from the top right corner of what shows (1920x1080).
		assertEquals(1900, game.btnPause.getRight(), 1);
		assertEquals(1240, game.btnPause.getTop(), 1);
	}
	
	@Test
	public void aDragAimsAndAReleaseThrowsTheBall() {
		start();
		click(find("btnPlay"));
		// The power arrow's frames in atlas order; a longer drag must pick a later index.
		Array power = MainGame.assets.get("power.atlas", TextureAtlas.class).getRegions();
		
		drag(20, -20);
		int shortFrame = power.indexOf(game.powerSprite.region, true);
		// Back at the start point the arrow keeps its direction.
		dragTo(0, 0);
		// On a y-down screen, (20, -20) points up and right, atan2(20, 20) = 45 degrees. At (0, 0)
		// there is no direction to take, so the angle must stay at 45.
		assertEquals(45, game.powerSprite.getRotation(), 0.01f);
		dragTo(45, -45);
		assertEquals(1, game.powerSprite.getColor().a, 0);
		assertEquals(45, game.powerSprite.getRotation(), 0.01f);
		assertTrue(power.indexOf(game.powerSprite.region, true) > shortFrame);
		
		// The release happens at the last dragged point, (300 + 45, 400 - 45).
		stage.touchUp(345, 355, 0, 0);
		assertTrue(game.manSprite.active);
		// The listener has removed itself from control at release, leaving control with none.
		assertEquals(0, game.control.getListeners().size);
		assertEquals(0, game.powerSprite.getColor().a, 0);
		// Frame 12 comes after 0.24 s, the 15th frame at 60 a second.
		for (int i = 0; i < 14; i++) game.render();
		assertNull(game.hero);
		game.render();
		assertNotNull(game.hero);
		assertFalse(game.manSprite.active);
		verify(sound("sndPush.mp3")).play(0.5f);
		Vector2 v = game.hero.body.getLinearVelocity();
		// Up and right in Box2D's y-up world, matching the up-right drag on screen.
		assertTrue(v.x > 0 && v.y > 0);
		
		// No new throw while the ball is in flight.
		drag(45, -45);
		// control lost its listener at release, so this press cannot set aiming.
		assertFalse(game.aiming);
	}
	
	@Test
	public void aThrowThroughTheHoopScoresAndAddsTimeUpTo20() {
		start();
		click(find("btnPlay"));
		// With the timer stopped nothing ticks during the throw, so the countdown can only move
		// from 15 through the score's bonus, and the test expects it to stop at 20.
		game.countdown = 15;
		throwBall(45, -45);
		// The loop stops at the first frame with a score, so its effects are checked before the
		// fade moves on.
		for (int i = 0; i < 200 && game.score == 0; i++) game.render();
		
		assertEquals(10, game.score);
		assertEquals(20, game.countdown);
		assertEquals(1, game.scoreText.getColor().a, 0);
		verify(sound("sndBasket.mp3")).play();
		// The first score beats the cleared best of 0, so it is both stored and handed to the
		// host.
		assertEquals(10, prefs().getInteger("score"));
		verify(callback).saveScore(10);
		assertTrue(game.basketSprite.hasActions());
		
		float y = game.scoreText.getY();
		renderUntilBallGone();
		for (int i = 0; i < 20; i++) game.render();
		assertEquals(0, game.scoreText.getColor().a, 0);
		assertTrue(game.scoreText.getY() > y);
		// HeroBasketAction has given control its listener back.
		assertEquals(1, game.control.getListeners().size);
	}
	
	@Test
	public void aScoreNeedsSensor1ThenSensor2AndTimeLeft() {
		start();
		click(find("btnPlay"));
		throwBall(45, -45);
		
		// Into sensor2 alone: no score.
		place(1560, 735);
		for (int i = 0; i < 5; i++) game.render();
		// Through both once time is up: no score.
		game.countdown = 0;
		// From 860 px, moving down, the ball passes sensor1 and then sensor2, the order a score
		// needs; with the countdown at 0 it must still not count.
		place(1560, 860);
		for (int i = 0; i < 20; i++) game.render();
		assertEquals(0, game.score);
		
		game.countdown = 5;
		// The same drop with time left scores, so the earlier zero came only from the countdown.
		place(1560, 860);
		for (int i = 0; i < 20; i++) game.render();
		assertEquals(10, game.score);
	}
	
	@Test
	public void aMissOnTheGroundOrPastALimitLetsThePlayerThrowAgain() {
		start();
		click(find("btnPlay"));
		
		// A short drag gives a weak throw that lands on the ground.
		throwBall(5, -5);
		renderUntilBallGone();
		verify(sound("sndGround.mp3")).play();
		assertEquals(1, game.control.getListeners().size);
		
		throwBall(45, -45);
		// -250 px is left of the screen, past a limit. The ball is gone after one frame, without
		// the fade a landing gets.
		place(-250, 800);
		game.render();
		assertNull(game.hero);
		assertEquals(1, game.control.getListeners().size);
		
		// Board and rim hits play their sounds.
		throwBall(45, -45);
		place(1615, 900);
		game.render();
		verify(sound("sndBoard.mp3")).play();
		place(1480, 840);
		game.render();
		verify(sound("sndBoardOver.mp3")).play(0.6f);
		assertEquals(0, game.score);
	}
	
	@Test
	public void theCountdownTicksThenEndsTheRoundWithRestartAndHome() {
		start();
		click(find("btnPlay"));
		// A two-digit score, which the game-over panel shows as two digit actors.
		game.score = 25;
		game.countdown = 7;
		game.countdownTask.run();
		game.render();
		// One tick from 7 leaves 6 of the 20 seconds, so after a render the bar is scaled to 6/20
		// = 0.3.
		assertEquals(6 / 20f, game.progressLine.getScaleX(), 0);
		// No warning sound at 6; the next tick, down to 5, plays it at volume 0.3.
		verify(sound("sndTime.mp3"), never()).play(anyFloat());
		game.countdownTask.run();
		verify(sound("sndTime.mp3")).play(0.3f);
		// Five more ticks take the countdown from 5 to 0 and end the round.
		for (int i = 0; i < 5; i++) game.countdownTask.run();
		
		assertEquals(0, game.countdown);
		verify(sound("sndGameOver.mp3")).play(1);
		// Both listeners are removed, so once time is up neither the court nor the pause button
		// answers.
		assertEquals(0, game.control.getListeners().size);
		assertEquals(0, game.btnPause.getListeners().size);
		assertTrue(game.disableMask.isVisible() && game.gameOverGroup.isVisible());
		// Panel, two buttons, and the score's two digits.
		assertEquals(5, game.gameOverGroup.getChildren().size);
		// 150 frames, 2.5 s of mocked time, let the ending animations finish, and the host's
		// onGameOver has fired by then.
		for (int i = 0; i < 150; i++) game.render();
		assertFalse(game.progressBg.isVisible() || game.btnPause.isVisible());
		assertEquals(1, game.disableMask.getColor().a, 0);
		verify(callback).onGameOver();
		
		click(game.gameOverGroup.findActor("btnRestart"));
		assertEquals("game", game.screen);
		assertEquals(0, game.score);
		assertEquals(20, game.countdown);
		// A countdown of 1 and a single tick end the new round at once, so Home can be reached
		// quickly.
		game.countdown = 1;
		game.countdownTask.run();
		for (int i = 0; i < 150; i++) game.render();
		click(game.gameOverGroup.findActor("btnHome"));
		assertEquals("main", game.screen);
	}
	
	@Test
	public void pauseFreezesTheRoundUntilResume() {
		start();
		click(find("btnPlay"));
		throwBall(45, -45);
		
		click(game.btnPause);
		assertTrue(game.paused && game.groupPause.isVisible());
		assertFalse(game.countdownTask.isScheduled());
		Vector2 ball = game.hero.body.getPosition().cpy();
		for (int i = 0; i < 10; i++) game.render();
		// After ten renders the ball is exactly where it was, so no world step runs while paused.
		assertEquals(ball, game.hero.body.getPosition());
		
		click(game.groupPause.findActor("btnResume"));
		assertFalse(game.paused || game.groupPause.isVisible());
		assertTrue(game.countdownTask.isScheduled());
		game.render();
		// A single render after resume moves the ball again.
		assertNotEquals(ball, game.hero.body.getPosition());
	}
	
	@Test
	public void soundAndMuteFlipThePreferenceTheButtonsAndTheMusic() {
		start();
		click(find("btnMute"));
		assertTrue(prefs().getBoolean("mute"));
		assertTrue(find("btnSound").isVisible());
		assertFalse(find("btnMute").isVisible());
		verify(music).stop();
		
		// Muted, the music and the sounds stay silent.
		game.resume();
		click(find("btnPlay"));
		game.countdown = 5;
		// A tick in the warning range plays no sound while muted.
		game.countdownTask.run();
		verify(sound("sndTime.mp3"), never()).play(anyFloat());
		
		click(game.btnPause);
		assertTrue(game.btnSound.isVisible());
		click(game.btnSound);
		assertFalse(prefs().getBoolean("mute"));
		assertTrue(game.btnMute.isVisible());
		verify(music, times(2)).play();
	}
	
	@Test
	public void signInAndOutAskTheHostWhoseAnswerSwapsTheButtons() {
		start();
		click(find("btnSignIn"));
		verify(callback).signIn();
		// The mocked host never answers, so the test makes the call a host would.
		game.setSignedIn(true);
		assertTrue(find("btnSignOut").isVisible());
		assertFalse(find("btnSignIn").isVisible());
		
		click(find("btnSignOut"));
		verify(callback).signOut();
	}
	
	@Test
	public void backGoesFromARoundToTheMenuAndQuitsFromTheMenu() throws InterruptedException {
		start();
		click(find("btnPlay"));
		stage.keyDown(Keys.ESCAPE);
		assertEquals("main", game.screen);
		
		stage.keyDown(Keys.BACK);
		// Gdx.app.exit disposes the headless app, which counts the latch down.
		assertTrue(quit.await(5, TimeUnit.SECONDS));
	}
	
	@Test
	public void lifecyclePausesResumesResizesAndFrees() {
		start();
		game.pause();
		verify(music).pause();
		game.resume();
		verify(music, times(2)).play();
		game.resize(1600, 900);
		assertEquals(1600, stage.getViewport().getScreenWidth());
		
		game.dispose();
		stage = null;
		// dispose unloads every asset the game loaded.
		assertEquals(0, MainGame.assets.getLoadedAssets());
	}
	
	@Test
	public void onlyAHigherScoreIsANewBest() {
		start();
		// An equal score is not a new best; only a strictly higher one is stored.
		assertTrue(game.saveScore(10));
		assertFalse(game.saveScore(10));
		assertFalse(game.saveScore(9));
		assertTrue(game.saveScore(11));
		assertEquals(11, prefs().getInteger("score"));
	}
}
