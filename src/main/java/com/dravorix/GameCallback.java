/*
 * Calls from the game out to its host. Sign-in and sign-out report back later through
 * MainGame.setSignedIn, not by a return value.
 */
package com.dravorix;

/**
 * The host's side of the game: the phone's games service, which signs in, keeps the leaderboard
 * and shows an ad at game over.
 */
public interface GameCallback {
	
	/** Hands a new best score to the leaderboard. */
	void saveScore(int score);
	
	void onGameOver();
	
	/** The host answers with MainGame.setSignedIn(true). */
	void signIn();
	
	/** The host answers with MainGame.setSignedIn(false). */
	void signOut();
}
