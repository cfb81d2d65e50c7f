/*
 * One glitch request: position seed, iteration cap, damage fraction.
 */
package de.telvalix.android.photoglitch;

public class GlitchParams {
    public int seed = 1;
    public int maxIterations = 150;

    //Settings
    public float glitchiness = 0.0f;
}
