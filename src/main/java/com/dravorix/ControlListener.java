/*
 * One listener instance serves the aiming area and every button, and tells them apart by the
 * listener actor. On control it writes the press point and a zeroed impulse into shared MainGame
 * fields, sets aiming, and expects touchDown, then touchDragged, then touchUp. On a button it acts
 * on release by the actor's name. A release with a nonzero impulse hands off to manSprite and
 * removes this listener from control; HeroGroundAction adds it back once the ball is gone.
 */
package com.dravorix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.utils.Timer;

/**
 * Takes the drag on "control" (aim and throw), a click on a button (by the actor's name) and the
 * back key.
 */
final class ControlListener extends InputListener {
	
	private MainGame game;
	
	ControlListener(MainGame game) {
		this.game = game;
	}
	
	@Override
	public final boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
		// The start point is taken in screen coordinates from Gdx.input, not from the actor-local
		// x and y. The impulse is cleared, so a press with no drag can never throw.
		if (event.getListenerActor() == game.control) {
			game.aiming = true;
			game.touchStartX = Gdx.input.getX();
			game.touchStartY = Gdx.input.getY();
			game.impulseX = 0;
			game.impulseY = 0;
		}
		// Returning true claims the touch for every actor, which scene2d requires before it
		// delivers touchUp to this listener, buttons included.
		return true;
	}
	
	@Override
	public final void touchDragged(InputEvent event, float x, float y, int pointer) {
		if (event.getListenerActor() == game.control && game.aiming) {
			game.updateAim();
			game.powerSprite.setAlpha(1);
		}
	}
	
	/**
	 * A release with an impulse starts the throw, and control loses this listener until the ball
	 * is gone. A button acts when the release is still over it.
	 */
	@Override
	public final void touchUp(InputEvent event, float x, float y, int pointer, int button) {
		Actor actor = event.getListenerActor();
		if (actor == game.control) {
			if (game.aiming) {
				game.aiming = false;
				game.powerSprite.setAlpha(0);
				// A press with no drag leaves both impulses at 0, so no throw starts and control
				// keeps this listener.
				if (game.impulseX != 0 || game.impulseY != 0) {
					game.manSprite.active = true;
					game.control.removeListener(this);
				}
			}
		} else if (actor.hit(x, y, true) != null) {
			String name = actor.getName();
			if (name.equals("btnPlay") || name.equals("btnRestart")) {
				game.loadScreen("game");
			} else if (name.equals("btnHome")) {
				game.loadScreen("main");
			} else if (name.equals("btnPause")) {
				// No physics and no countdown while paused; the mask keeps the court from touches.
				game.paused = true;
				game.countdownTask.cancel();
				game.disableMask.setVisible(true);
				game.groupPause.setVisible(true);
			} else if (name.equals("btnResume")) {
				game.paused = false;
				game.disableMask.setVisible(false);
				game.groupPause.setVisible(false);
				// Pause cancelled the task, so scheduling it again here restarts the countdown,
				// once a second after a 1 s delay, without doubling it.
				Timer.schedule(game.countdownTask, 1, 1);
			} else if (name.equals("btnMute") || name.equals("btnSound")) {
				// The button pressed names the new state: btnMute mutes and btnSound unmutes, and
				// each then shows the other button.
				boolean mute = name.equals("btnMute");
				game.prefs.putBoolean("mute", mute).flush();
				game.btnMute.setVisible(!mute);
				game.btnSound.setVisible(mute);
				if (mute) game.bgMusic.stop();
				else game.playMusic();
			} else if (name.equals("btnSignIn")) {
				game.callback.signIn();
			} else if (name.equals("btnSignOut")) {
				game.callback.signOut();
			}
		}
	}
	
	/**
	 * Back (Android) or Escape: quits from the menu, and goes back to the menu from a round.
	 */
	@Override
	public final boolean keyDown(InputEvent event, int keycode) {
		if (keycode == Keys.BACK || keycode == Keys.ESCAPE) {
			if (game.screen.equals("main")) Gdx.app.exit();
			else game.loadScreen("main");
		}
		// Every key is consumed, whether or not it is Back or Escape.
		return true;
	}
}
