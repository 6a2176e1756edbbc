/*
 * Each duration scales with DEBUG_ANIM_FACTOR; at 1 they stay 300, 300, 200.
 */
package tv.vhx.video

const val DEBUG_ANIM_FACTOR = 1
const val COLLAPSE_TRANSITION_DURATION = 300L*DEBUG_ANIM_FACTOR
const val EXPAND_TRANSITION_DURATION   = 300L*DEBUG_ANIM_FACTOR
const val DISMISS_TRANSITION_DURATION  = 200L*DEBUG_ANIM_FACTOR
