/*
 * Country node of a country, prefecture and region tree; countries sort by code.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.info;

import java.util.ArrayList;

public class FriendPlazaTeritoryCountry implements Comparable<FriendPlazaTeritoryCountry> {
  public String code;
  public String name;
  public ArrayList<FriendPlazaTeritoryPref> prefectures;
  @Override
  public int compareTo(FriendPlazaTeritoryCountry country) {
    // Lexicographic String order of code; a null code on either side throws.
    return this.code.compareTo(country.code);
  }
}
