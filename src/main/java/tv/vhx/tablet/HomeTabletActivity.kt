package tv.vhx.tablet

import tv.vhx.home.HomeActivity

/**
 * The home screen on tablets: the same screen as on phones, which LauncherActivity leaves free to rotate.
 */
class HomeTabletActivity : HomeActivity()
