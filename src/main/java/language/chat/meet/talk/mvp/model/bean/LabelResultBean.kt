/*
 * Holds a chosen-label list and a full-label list, compared by value.
 */
package language.chat.meet.talk.mvp.model.bean

import com.obdario.common.model.Label

data class LabelResultBean(val chooseList : ArrayList<Label>, val allList : ArrayList<Label>)
