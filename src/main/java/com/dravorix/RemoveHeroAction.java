/*
 * Removes the ball after its fade, queueing its body for render to destroy; it does nothing if the
 * ball is already gone.
 */
package com.dravorix;

import com.badlogic.gdx.scenes.scene2d.Action;

final class RemoveHeroAction extends Action {
	
	private MainGame game;
	
	RemoveHeroAction(MainGame game) {
		this.game = game;
	}
	
	@Override
	public final boolean act(float dt) {
		if (game.hero != null) {
			MainGame.bodiesToDestroy.add(game.hero.body);
			game.hero.remove();
			game.hero = null;
		}
		
		return true;
	}
}
