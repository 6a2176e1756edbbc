package tv.vhx.support

/**
 * The help center on tablets and TVs: the same screen as on phones, in the activity VHXApplication opens there.
 */
class ZendeskTabletActivity : ZendeskActivity()
