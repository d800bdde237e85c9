package com.sadfxg.fasg;

import android.app.Application;

/**
 * Stand-in for an outside SDK that is injected into released APKs and that no registry serves.
 * It is only a plain Application with the constructor that MyApplication calls.
 */
public class App extends Application {

    public App(int flag) {
        super();
    }
}
