package tv.vhx.browse
