/*
 * Leaf region of the territory tree: id and name.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

public class FriendPlazaTeritoryRegion {
  public int id;
  public String name;
}
