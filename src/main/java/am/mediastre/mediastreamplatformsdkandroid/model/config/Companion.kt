package am.mediastre.mediastreamplatformsdkandroid.model.config

/**
 * The player template's "companion" object (Template.companion), not a Kotlin companion object. No
 * field of it is read yet, so none is declared and Gson skips its keys.
 */
class Companion
