package com.evdazo.hearing;

/** The settings screen: the game's one setting is the instrument, picked on its page. */
public class SettingsActivity extends ModalActivity {
    @Override
    protected String page() {
        return "instruments-pro";
    }
}
