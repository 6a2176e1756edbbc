package tv.vhx.tv.home.explore

import androidx.leanback.widget.ListRowPresenter

/** The browse rows: a header over a row of cards. */
class TvBrowseListRowPresenter : ListRowPresenter()
