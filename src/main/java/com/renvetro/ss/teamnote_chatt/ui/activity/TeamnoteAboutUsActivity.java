package com.renvetro.ss.teamnote_chatt.ui.activity;

/**
 * The "about the app" screen that the settings open: the static about screen.
 */
public class TeamnoteAboutUsActivity extends AboutFivetalkActivity {
}
