/*
 * Carries one Sport; with only a getter, the reference stays as constructed.
 */
package com.renvetro.ss.teamnote_chatt.ui.model.rxbus;

import com.renvetro.ss.teamnote_chatt.ui.model.Sport;

public class SportModel {
    private Sport sport;

    public SportModel(Sport sport) {
        this.sport = sport;
    }

    public Sport getSport() {
        return sport;
    }


}
