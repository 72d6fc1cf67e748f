/*
 * Prefecture node holding its id, name and regions.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import java.util.ArrayList;

public class FriendPlazaTeritoryPref {

  public int id;
  public String name;
  public ArrayList<FriendPlazaTeritoryRegion> regions;
}
