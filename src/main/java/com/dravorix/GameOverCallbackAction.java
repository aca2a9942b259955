/*
 * Action that tells the callback the round is over, then finishes at once by returning true.
 */
package com.dravorix;

import com.badlogic.gdx.scenes.scene2d.Action;

final class GameOverCallbackAction extends Action {

	private MainGame game;

	GameOverCallbackAction(MainGame game) {
		this.game = game;
	}
	
	@Override
	public final boolean act(float dt) {
		game.callback.onGameOver();
		
		return true;
	}
}
