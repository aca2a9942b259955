/*
 * Box2D contact listener that turns the ball's contacts into game events while time remains. Each
 * body's user data is a SpriteActor named after its part, and a pair matches when one side is
 * "hero", in either order. Board hits play sounds, the ground fades the ball, the limit removes
 * it, and passing sensor1 then sensor2 scores a basket.
 */
package com.dravorix;

import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

final class HeroContactListener implements ContactListener {
	
	final MainGame game;
	
	HeroContactListener(MainGame game) {
		this.game = game;
	}
	
	@Override
	public final void beginContact(Contact contact) {
		SpriteActor s1 = (SpriteActor) contact.getFixtureA().getBody().getUserData();
		SpriteActor s2 = (SpriteActor) contact.getFixtureB().getBody().getUserData();
		
		// Once countdown is 0 the round is over, so every contact is ignored.
		if (game.countdown != 0) {
			if ((s1.getName().equals("hero") && s2.getName().equals("board")) || (s2.getName().equals("hero") && s1.getName().equals("board"))) {
				if (!game.prefs.getBoolean("mute", false)) MainGame.assets.get("sndBoard.mp3", Sound.class).play();
			} else if ((s1.getName().equals("hero") && s2.getName().equals("boardOver")) || (s2.getName().equals("hero") && s1.getName().equals("boardOver"))) {
				if (!game.prefs.getBoolean("mute", false)) MainGame.assets.get("sndBoardOver.mp3", Sound.class).play(0.6f);
			} else if ((s1.getName().equals("hero") && s2.getName().equals("ground")) || (s2.getName().equals("hero") && s1.getName().equals("ground"))) {
				if (!game.prefs.getBoolean("mute", false)) MainGame.assets.get("sndGround.mp3", Sound.class).play();
				
				game.hero.addAction(
						Actions.sequence(Actions.alpha(0, 0.2f), new HeroGroundAction(this)));
			} else if ((s1.getName().equals("hero") && s2.getName().equals("limit")) || (s2.getName().equals("hero") && s1.getName().equals("limit"))) {
				// beginContact runs inside world.step, where Box2D forbids destroying bodies, so
				// the body is queued for MainGame.render to destroy.
				MainGame.bodiesToDestroy.add(game.hero.body);
				game.hero.remove();
				game.hero = null;
				game.control.addListener(MainGame.controlListener);
			} else if ((s1.getName().equals("hero") && s2.getName().equals("sensor1")) || (s2.getName().equals("hero") && s1.getName().equals("sensor1"))) {
				// render sets both sensors active again for each new ball.
				game.sensor1Sprite.active = false;
			} else if ((s1.getName().equals("hero") && s2.getName().equals("sensor2")) || (s2.getName().equals("hero") && s1.getName().equals("sensor2"))) {
				// Scores only if the ball crossed sensor1 first and this throw has not scored yet,
				// since sensor2 is cleared just below.
				if (!game.sensor1Sprite.active && game.sensor2Sprite.active) {
					game.sensor2Sprite.active = false;
					MainGame.bodiesToDestroy.add(game.hero.body);
					// After queueing, the actor drops its body and is moved by actions instead: to
					// sensor2's centre (metres * 32 = pixels) in 0.1 s, then faded.
					game.hero.body = null;
					
					game.hero.addAction(
							Actions.sequence(
									Actions.moveTo(game.sensor2Sprite.body.getPosition().x * 32 - game.hero.getWidth() / 2,
											game.sensor2Sprite.body.getPosition().y * 32 - game.hero.getHeight() / 2, 0.1f),
									Actions.alpha(0, 0.2f),
									new HeroBasketAction(this)));
					
					if (!game.prefs.getBoolean("mute", false)) MainGame.assets.get("sndBasket.mp3", Sound.class).play();
					
					game.basketSprite.addAction(Actions.sequence(
							Actions.delay(0.1f),
							Actions.scaleTo(0.9f, 0.9f, 0.1f),
							Actions.scaleTo(1, 1, 0.1f)));

					game.score += 10;
					// The +10 label is centred above sensor1 at full alpha; render then floats it
					// up and fades it.
					game.scoreText.setX(game.sensor1Sprite.body.getPosition().x * 32 - game.scoreText.getWidth() / 2);
					game.scoreText.setY(game.sensor1Sprite.body.getPosition().y * 32 + 20);
					game.scoreText.setScale(1);
					game.scoreText.setAlpha(1);
					
					// saveScore returns true only for a new best, and only that is forwarded.
					if (game.saveScore(game.score)) {
						game.callback.saveScore(game.score);
					}
					
					// Adds 7 seconds, capped at 20: 15 becomes 20, 10 becomes 17.
					game.countdown = Math.min(20, game.countdown + 7);
				}
			}
		}
	}
	
	@Override
	public final void preSolve(Contact contact, Manifold oldManifold) {
	}
	
	@Override
	public final void postSolve(Contact contact, ContactImpulse impulse) {
	}
	
	@Override
	public final void endContact(Contact contact) {
	}
}
