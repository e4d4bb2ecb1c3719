package language.chat.meet.talk.data

import android.content.Context
import com.obdario.common.model.PersonBean
import com.obdario.common.userprefs.PersonCache
import language.chat.meet.talk.conversation.PersonListHelper

/**
 * The conversation list: the cached persons with these ids that have a message to preview, newest
 * first.
 */
object PersonLoader {
    fun loadPersons(context: Context, ids: ArrayList<String>): ArrayList<PersonBean> {
        // Ids with no cached person are dropped, so the list may be shorter than ids.
        val persons = ArrayList(ids.mapNotNull { PersonCache.findByIdentify(it) })
        // A null from prepareConversations becomes an empty list.
        return PersonListHelper.prepareConversations(context, persons) ?: ArrayList()
    }
}
