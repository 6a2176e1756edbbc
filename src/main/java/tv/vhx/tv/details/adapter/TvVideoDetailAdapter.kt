/*
 * Details adapter for a video. After the base class adds the overview row, it signals that the
 * row's actions changed and installs a data source that returns a newly constructed
 * PagedArrays.Result.
 */
package tv.vhx.tv.details.adapter

import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.Row

import tv.vhx.api.models.video.Video
import tv.vhx.tv.utils.PagedArrays

class TvVideoDetailAdapter(video: Video, presenterSelector: PresenterSelector) : TvItemDetailsAdapter(video, presenterSelector) {

    init {
        detailsOverviewRow.notifyActionsChanged()
        this.dataSource = { PagedArrays.Result<Row>() }
    }
}
