/*
 * Hides its actor on the first act and ends at once, so hiding waits for the fade.
 */
package com.dravorix;

import com.badlogic.gdx.scenes.scene2d.Action;

/**
 * Hides its actor once the fade before it has finished.
 */
final class HidePowerAction extends Action {
	
	HidePowerAction(MainGame game) {
	}
	
	@Override
	public final boolean act(float dt) {		
		getActor().setVisible(false);
		return true;
	}
}
