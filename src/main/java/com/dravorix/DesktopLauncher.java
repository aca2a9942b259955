/*
 * Creates the host first and MainGame with it, then stores the game back on the host so sign-in
 * answers can reach it, before the LWJGL3 window opens at 1280x720.
 */
package com.dravorix;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/**
 * Starts the game in a 16:9 desktop window, with the stand-in for the phone's games service.
 */
public final class DesktopLauncher {
	
	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Basketball");
		config.setWindowedMode(1280, 720);
		
		GamesServiceStub host = new GamesServiceStub();
		host.game = new MainGame(host);
		new Lwjgl3Application(host.game, config);
	}
}
