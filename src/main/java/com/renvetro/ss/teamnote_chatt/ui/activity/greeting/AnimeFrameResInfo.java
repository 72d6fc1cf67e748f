/*
 * Pairs one animation frame's resource file name with its delay. AnimeResInfo copies these pairs
 * into its own frame list, and the empty constructor leaves null and 0.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.greeting;

public class AnimeFrameResInfo {

	private String resFileName;
	private int delay;

	public AnimeFrameResInfo() {
	}

	public AnimeFrameResInfo(String resFileName, int delay) {
		this.resFileName = resFileName;
		this.delay = delay;
	}

	public String getResFileName() {
		return resFileName;
	}

	public void setResFileName(String resFileName) {
		this.resFileName = resFileName;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

}
