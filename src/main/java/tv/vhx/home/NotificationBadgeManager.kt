package tv.vhx.home

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import tv.vhx.VHXApplication

object NotificationBadgeManager {

    private val subjects = hashMapOf<String, BehaviorSubject<Boolean>>()

    /** Update showBadge for the library tab */
    fun updateShowBadgeForLibrary(show: Boolean) = updateShowBadgeForTab(HomeTabBarFragment.HomeTabBarItem.LISTS, show)

    /** Update showBadge for the provided tab */
    fun updateShowBadgeForTab(homeTabBarItem: HomeTabBarFragment.HomeTabBarItem, show: Boolean) {
        // The value is saved first, so a subject created later starts from it.
        VHXApplication.preferences.setShowBadgeForTab(homeTabBarItem.name, show)
        // If no subject exists yet, only the preference is written.
        subjects[homeTabBarItem.name]?.onNext(show)
    }

    /** Returns an observable object that will emit events to show or hide a badge on its corresponding tab */
    fun getBadgeObservable(homeTabBarItem: HomeTabBarFragment.HomeTabBarItem): Observable<Boolean> {
        if (!subjects.containsKey(homeTabBarItem.name)) {
            val hasBadge = VHXApplication.preferences.getShowBadgeForTab(homeTabBarItem.name)
            // A BehaviorSubject replays its latest value, so each new subscriber gets the current
            // badge state at once.
            subjects[homeTabBarItem.name] = BehaviorSubject.createDefault(hasBadge)
        }

        return subjects[homeTabBarItem.name]!!
    }
}
