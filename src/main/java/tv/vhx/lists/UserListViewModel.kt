package tv.vhx.lists

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import tv.vhx.util.NetworkState

/** The model of a user's list: its loading state, shown by [UserListFragment]. */
abstract class UserListViewModel : ViewModel() {
    val networkState = MutableLiveData<NetworkState>()
}
