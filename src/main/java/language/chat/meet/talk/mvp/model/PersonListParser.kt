/*
 * Turns a JSON array into a list of PersonBean, one per element and in array order.
 */
package language.chat.meet.talk.mvp.model

import com.obdario.common.model.PersonBean
import org.json.JSONArray
import org.json.JSONObject

class PersonListParser {
    fun parsePersons(array: JSONArray?): ArrayList<PersonBean> {
        val result = ArrayList<PersonBean>()
        // A null array gives an empty list. Every element must be a JSONObject, or the cast
        // throws.
        array?.let {
            (0 until it.length()).forEach {
                val json = array[it] as JSONObject
                val personBean = PersonBean(json)
                result.add(personBean)
            }
        }
        return result
    }
}
