// Stand-in for the book viewer engine's Cocos2d-x helper (part of the native renderer, which cannot
// be had here): only the activity the engine runs in.
package org.quanozo.lib;

import android.app.Activity;

public class Cocos2dxHelper {

    public static Activity sActivity;
}
