// Stand-in for the download-to-go library's item states (com.kaltura.dtg.DownloadState).
package com.kaltura.dtg;

public enum DownloadState {
    NEW, INFO_LOADED, IN_PROGRESS, PAUSED, COMPLETED, FAILED
}
