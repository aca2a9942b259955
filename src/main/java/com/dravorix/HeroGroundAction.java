/*
 * A one-shot action: its first act tears down game.hero and gives the shared control listener
 * back, undoing the removal ControlListener made at the throw, and returning true ends the action.
 */
package com.dravorix;

import com.badlogic.gdx.scenes.scene2d.Action;

/**
 * Runs once the ball has faded after a miss: removes it, queuing its body where it still has one,
 * and gives control its listener back so the player can throw again.
 */
class HeroGroundAction extends Action {
	
	private MainGame game;
	
	HeroGroundAction(HeroContactListener listener) {
		game = listener.game;
	}
	
	@Override
	public final boolean act(float dt) {
		if (game.hero.body != null) MainGame.bodiesToDestroy.add(game.hero.body);
		game.hero.remove();
		game.hero = null;
		game.control.addListener(MainGame.controlListener);
		
		return true;
	}
}
