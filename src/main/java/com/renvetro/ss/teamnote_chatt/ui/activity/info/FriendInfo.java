/*
 * Mutable bean for one friend: nickname, username, location, distance, optional icon bytes,
 * introduction and two approval flags, all in private fields behind getters and setters. The whole
 * object is Java-serializable, icon bytes included. Strings start empty and numbers at zero, so an
 * unset field reads back null only for the icon.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import java.io.Serializable;

public class FriendInfo implements Serializable {
  private String nickName = "";
  private double latitude = 0;
  private double longitude = 0;
  private int distance = 0;
  private boolean hasIcon = false;
  /**
   * Stays null until setIcon is called. setIcon does not change hasIcon, and setHasIcon does not
   * change this array, so callers set both.
   */
  private byte[] iconBytes = null;
  private String username = "";
  private String introduction = "";
  private boolean isApprovalDisplay = false;
  private boolean isApprovalInvitation = false;

  /**
   * Keeps the caller's array reference as is, so later writes to that array show through getIcon.
   */
  public void setIcon(byte[] bytes){
    iconBytes = bytes;
  }

  public void setNickName(String name) {
    this.nickName = name;
  }

  public String getNickName() {
    return nickName;
  }

  public void setUsername(String name) {
    this.username = name;
  }

  public void setDistance(int dis) {
    this.distance = dis;
  }

  public void setLatitude(double lat) {
    this.latitude = lat;
  }

  public void setLongitude(double lng) {
    this.longitude = lng;
  }

  public void setHasIcon(boolean flag) {
    this.hasIcon = flag;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public int getDistance() {
    return distance;
  }

  public byte[] getIcon(){
    return iconBytes;
  }

  public String getUsername() {
    return username;
  }

  public boolean hasIcon() {
    return hasIcon;
  }

  public String getIntroduction() {
    return introduction;
  }

  public void setIntroduction(String introduction) {
    this.introduction = introduction;
  }

  public boolean isApprovalDisplay() {
    return this.isApprovalDisplay;
  }

  public void setApprovalDisplay(boolean isApprovalDisplay) {
    this.isApprovalDisplay = isApprovalDisplay;
  }

  public boolean isApprovalInvitation() {
    return this.isApprovalInvitation;
  }

  public void setApprovalInvitation(boolean isApprovalInvitation) {
    this.isApprovalInvitation = isApprovalInvitation;
  }
}
