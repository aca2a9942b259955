/*
 * Game clock, run once a second, where each run takes one from MainGame.countdown. The run that
 * reaches zero ends the round. It detaches the control listener, fades and hides the HUD, and
 * fades out and removes any ball in flight. It then builds the score from digit sprites inside the
 * game-over group and pops that group's children one after another. Earlier runs tick a sound in
 * the last five seconds.
 */
package com.dravorix;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.utils.Timer;

final class CountdownTask extends Timer.Task {

	private MainGame game;

	CountdownTask(MainGame game) {
		this.game = game;
	}

	@Override
	public final void run() {
        game.countdown -= 1;
        if (game.countdown == 0) {
			game.control.removeListener(MainGame.controlListener);
			game.btnPause.removeListener(MainGame.controlListener);
			
			game.aiming = false;
			
			// Each 0.2 s fade is followed by an action that hides the same actor.
			game.btnPause.addAction(Actions.sequence(Actions.alpha(0, 0.2f),
					new HideButtonAction(game)));
			game.powerSprite.addAction(Actions.sequence(Actions.alpha(0, 0.2f),
					new HidePowerAction(game)));
			game.progressBg.addAction(Actions.sequence(Actions.alpha(0, 0.2f),
					new HideProgressBgAction(game)));
			game.progressLine.addAction(Actions.sequence(Actions.alpha(0, 0.2f),
					new HideProgressLineAction(game)));
			game.progressOver.addAction(Actions.sequence(Actions.alpha(0, 0.2f),
					new HideProgressOverAction(game)));
			
			// Game over countdown ; show the end screen.
			game.countdownTask.cancel();
			
			game.control.removeListener(MainGame.controlListener);
			game.aiming = false;
			game.manSprite.active = false;
			
			game.powerSprite.addAction(Actions.sequence(Actions.alpha(0, 0.2f)));
			
			if (game.hero != null) {
				game.hero.addAction(Actions.sequence(Actions.alpha(0, 0.2f),
						new RemoveHeroAction(game)));
			}
			
			if (!game.prefs.getBoolean("mute", false)) MainGame.assets.get("sndGameOver.mp3", Sound.class).play(1);
			
			// Display game over panel and score.
			Group g = game.gameOverGroup;
			
			game.disableMask.setAlpha(0);
			game.disableMask.setVisible(true);
			game.disableMask.addAction(Actions.sequence(Actions.alpha(1f, 1f)));
			
			String number = String.valueOf(game.score);
			Array digits = new Array();
			SpriteActor digit;
			
			// n is an int, so each width is truncated as it is added; with score 120 and 80-pixel
			// digits, n = 240.
			int n = 0;
			for (int i = 0; i < number.length(); i++) {
				digit = new SpriteActor("", 0, 570, game.numberAtlas.findRegion(number.substring(i, i + 1)));
				digits.add(digit);
				g.addActor(digit);
				
				n += digit.getWidth();
			}
			
			// Centres the number on the 1920-pixel width: (1920 - 240) / 2 = 840, so the digits
			// sit at 840, 920 and 1000.
			float x = (1920 - n) / 2f;
			for (int i = 0; i < digits.size; i++) {
				((SpriteActor) digits.get(i)).setX(x);
				x += ((SpriteActor) digits.get(i)).getWidth();
			}
			
			g.setVisible(true);
			SnapshotArray<Actor> array = g.getChildren();
			
			// Child i starts at scale 0 and grows to 1 over 1 s after waiting 0.2 * i s; the
			// digits, added last, pop last.
			for (int i = 0; i < array.size; i++) {
				array.get(i).setScale(0);
				if (i != array.size - 1) {
					array.get(i).addAction(Actions.sequence(
							Actions.delay(0.2f * i),
							Actions.scaleBy(1, 1, 1, Interpolation.elasticOut)));
				} else {
					// Only the last child calls back, so onGameOver fires once, about 0.2 * (size
					// - 1) + 1 s after this run.
					array.get(i).addAction(Actions.sequence(
							Actions.delay(0.2f * i),
							Actions.scaleBy(1, 1, 1, Interpolation.elasticOut),
							new GameOverCallbackAction(game)));
				}
            }
        } else {
            if (game.countdown <= 5) {
            	if (!game.prefs.getBoolean("mute", false)) {
            		MainGame.assets.get("sndTime.mp3", Sound.class).play(0.3f);
            	}
            }
        }
	}

}
