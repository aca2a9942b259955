/*
 * Prints results to the console and posts each sign-in answer to the game's render thread.
 */
package com.dravorix;

import com.badlogic.gdx.Gdx;

/**
 * A stand-in for the phone's games service, which is not rebuilt here: sign-in and sign-out always
 * succeed, the leaderboard is the best score printed to the console, and the game-over ad is a
 * printed line.
 */
final class GamesServiceStub implements GameCallback {
	
	MainGame game;
	private int best;
	
	@Override
	public void saveScore(int score) {
		if (score > best) {
			best = score;
			System.out.println("Leaderboard: best score " + score);
		}
	}
	
	@Override
	public void onGameOver() {
		System.out.println("Game over (the host would show an ad here)");
	}
	
	@Override
	public void signIn() {
		System.out.println("Signed in");
		Gdx.app.postRunnable(() -> game.setSignedIn(true));
	}
	
	@Override
	public void signOut() {
		System.out.println("Signed out");
		Gdx.app.postRunnable(() -> game.setSignedIn(false));
	}
}
