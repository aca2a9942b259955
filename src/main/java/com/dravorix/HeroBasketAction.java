/*
 * Inherits act unchanged, removing the ball and restoring control as after a miss.
 */
package com.dravorix;

/**
 * Runs once a scored ball has faded into the basket. Its body is already queued, so the rest is
 * the same as after a miss.
 */
final class HeroBasketAction extends HeroGroundAction {
	
	HeroBasketAction(HeroContactListener listener) {
		super(listener);
	}
}
