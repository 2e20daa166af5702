package com.garnotro.DVRoid.Q_RemotePro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
