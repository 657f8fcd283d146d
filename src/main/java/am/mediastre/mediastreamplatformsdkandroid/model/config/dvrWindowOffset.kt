package am.mediastre.mediastreamplatformsdkandroid.model.config

/**
 * The media's "dvr" object (ConfigMain.dvrWindowOffset). No field of it is read yet, so none is
 * declared and Gson skips its keys.
 */
class dvrWindowOffset
