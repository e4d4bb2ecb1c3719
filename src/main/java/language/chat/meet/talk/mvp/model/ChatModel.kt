package language.chat.meet.talk.mvp.model

/**
 * The chat list's model; the person info presenter holds one.
 */
class ChatModel
