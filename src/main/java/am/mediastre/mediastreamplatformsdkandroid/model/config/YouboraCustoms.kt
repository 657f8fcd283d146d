package am.mediastre.mediastreamplatformsdkandroid.model.config

/**
 * The media's "youbora_customs" object. No field of it is read yet, so none is declared and Gson
 * skips its keys.
 */
class YouboraCustoms
