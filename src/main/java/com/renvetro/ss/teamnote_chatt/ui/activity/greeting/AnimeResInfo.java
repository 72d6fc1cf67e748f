/*
 * Describes one animation resource: a key, a thumbnail name, loop settings and an ordered list of
 * frames. The full constructor deep-copies the given frames. The list setter keeps the caller's
 * list as it is, without copying.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.greeting;

import java.util.ArrayList;
import java.util.List;

public class AnimeResInfo {

	private String key;
	private String thumbName;
	private int loopMaxCnt = 0;
	private boolean isUnlimitedLoop;

	private List<AnimeFrameResInfo> animeFrameResInfoList;

	public AnimeResInfo() {
	}

	public AnimeResInfo(String key,String thumbName, int loopMaxCnt, boolean isUnlimitedLoop, List<AnimeFrameResInfo> list) {
		this.key = key;
		this.thumbName = thumbName;
		this.loopMaxCnt = loopMaxCnt;
		this.isUnlimitedLoop = isUnlimitedLoop;

		// Each frame is rebuilt as a new AnimeFrameResInfo, so later edits to the caller's list or
		// its frames do not reach this object. A null list throws NullPointerException at size().
		animeFrameResInfoList = new ArrayList<AnimeFrameResInfo>();
		for (int i=0;i<list.size();i++) {
			AnimeFrameResInfo frameInfo = list.get(i);
			animeFrameResInfoList.add(new AnimeFrameResInfo(frameInfo.getResFileName(),frameInfo.getDelay()));
		}

	}

	public String getThumbName() {
		return thumbName;
	}

	public void setThumbName(String thumbName) {
		this.thumbName = thumbName;
	}

	public int getLoopMaxCnt() {
		return loopMaxCnt;
	}

	public void setLoopMaxCnt(int loopMaxCnt) {
		this.loopMaxCnt = loopMaxCnt;
	}

	public boolean isUnlimitedLoop() {
		return isUnlimitedLoop;
	}

	public void setUnlimitedLoop(boolean isUnlimitedLoop) {
		this.isUnlimitedLoop = isUnlimitedLoop;
	}

	public List<AnimeFrameResInfo> getAnimeFrameResInfoList() {
		return animeFrameResInfoList;
	}

	public void setAnimeFrameResInfoList(List<AnimeFrameResInfo> animeFrameResInfoList) {
		this.animeFrameResInfoList = animeFrameResInfoList;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

}
