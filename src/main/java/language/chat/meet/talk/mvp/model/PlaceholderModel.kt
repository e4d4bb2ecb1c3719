package language.chat.meet.talk.mvp.model

/**
 * 占位符 model
 */
class PlaceholderModel
