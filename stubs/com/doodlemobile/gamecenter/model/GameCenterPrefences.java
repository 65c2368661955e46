// Stand-in for the outside game-center service's settings: whether its screen has been opened.
package com.doodlemobile.gamecenter.model;

public class GameCenterPrefences {

	/** True until the game center's screen has been opened once. */
	public static boolean isFirstOpen = true;

	public static boolean getIsFirstOpen() {
		return isFirstOpen;
	}
}
