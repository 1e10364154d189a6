// Stand-in for the game engine's loader activity (a host program, not rebuilt here):
// a plain Activity that the game's MainActivity extends.
package com.ideaworks3d.marmalade;

import android.app.Activity;

public class LoaderActivity extends Activity
{
}
