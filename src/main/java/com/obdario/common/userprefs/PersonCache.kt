/*
 * Local cache of PersonBean rows kept through SugarRecord and grouped by the friend_State column,
 * whose values the doc comment lists (0 to delete, 1 friend, 2 pending, 3 blocked). Each query
 * getter builds a fresh list on every call and returns null if the query throws. The combined
 * getters nest each other: allFriends is the blocked list plus normalFriends, and normalFriends is
 * the pending list plus state-1 rows. The mark methods set a state and save through savePerson,
 * which matches rows by pid.
 */
package com.obdario.common.userprefs

import android.text.TextUtils
import com.orm.SugarRecord
import com.obdario.common.model.PersonBean

object PersonCache {
    /**
     * 获取黑名单和正常好友（待确认+已加好友）
     *
     * 根据不同的状态（0 待删除  1：已加好友 2：待确认-被邀请、拒绝-被邀请 3：不能加为好友（拉黑了）
     */
    val allFriends: ArrayList<PersonBean>?
        get() {
            try {
                val allPersons = ArrayList<PersonBean>()
                // If either inner getter returned null, this cast throws and the catch returns
                // null. So one failed query empties the whole result. For example, 2 blocked, 3
                // pending and 4 friends give 9 entries, with the blocked ones first.
                val blocked = blockedPersons as ArrayList<PersonBean>
                val normal = normalFriends as ArrayList<PersonBean>
                allPersons.addAll(blocked)
                allPersons.addAll(normal)
                return allPersons
            } catch (e: Exception) {
                return null
            }

        }

    /**
     * 获取正常好友的方法（1：已加好友 2：待确认-被邀请）
     */
    val normalFriends: ArrayList<PersonBean>?
        get() {
            try {
                // Appends the state-1 rows to a freshly built pending list, so pending people come
                // first. The id > 0 filter applies only to the state-1 query.
                val persons = pendingPersons as ArrayList<PersonBean>
                persons.addAll(
                    SugarRecord.find(
                        PersonBean::class.java,
                        "friend_State = ? and id > 0",
                        arrayOf("1"),
                        "",
                        "",
                        ""
                    )
                )
                return persons
            } catch (e: Exception) {
                return null
            }


        }


    // State(2)
    // 待确认的好友
    val pendingPersons: ArrayList<PersonBean>?
        get() {
            try {
                val pendingPersons = ArrayList<PersonBean>()
                pendingPersons.addAll(
                    SugarRecord.find(
                        PersonBean::class.java, "friend_State = ?", arrayOf("2"),
                        "", "", ""
                    )
                )
                return pendingPersons
            } catch (e: Exception) {
                return null
            }

        }

    // (State 3)
    // 黑名单
    val blockedPersons: ArrayList<PersonBean>?
        get() {
            try {
                val blackFriends = ArrayList<PersonBean>()
                blackFriends.addAll(
                    SugarRecord.find(
                        PersonBean::class.java, "friend_State = ?", arrayOf("3"),
                        "", "", ""
                    )
                )
                return blackFriends
            } catch (e: Exception) {
                return null
            }

        }

    /**
     * The identifiers of the cached persons who are not waiting for an answer to a friend
     * request (those are listed apart as applications).
     */
    fun getIds(): ArrayList<String> {
        val ids = ArrayList<String>()
        try {
            // Rows in states 0, 1 and 3 are all included. If the query throws, the list comes back
            // empty.
            SugarRecord.find(PersonBean::class.java, "friend_State != ?", arrayOf("2"), "", "", "")
                .mapTo(ids) { it.identify }
        } catch (e: Exception) {
        }
        return ids
    }

    fun findByIdentify(identify: String): PersonBean? {
        val persons: List<PersonBean>?
        try {
            persons = SugarRecord.find(
                PersonBean::class.java,
                "identify = ?", arrayOf(identify), "", "", ""
            )
        } catch (e: Exception) {
            return null
        }

        // Only the first match is returned; null means no row or a failed query.
        return if (persons != null && persons.size > 0) {
            persons[0]
        } else null
    }

    fun findByPid(pid: Int): PersonBean? {
        val persons: List<PersonBean>?
        try {
            persons = SugarRecord.find(
                PersonBean::class.java,
                "pid = ?", arrayOf(pid.toString()), "", "", ""
            )
        } catch (e: Exception) {
            return null
        }

        // The pid is bound as a string argument. Only the first matching row is used.
        return if (persons != null && persons.size > 0) {
            persons[0]
        } else null
    }

    fun deleteAll(persons: ArrayList<PersonBean>) {
        val all = persons.size
        val toDel = java.util.ArrayList<String>()
        for (i in 0 until all) {
            val person = persons[i]
            val identify = person.identify
            if (!TextUtils.isEmpty(identify)) {
                toDel.add(identify)
            }
            // State 0 is set on the in-memory bean before its row is deleted, so callers still
            // holding the bean see it as deleted.
            person.friendState = 0
            person.delete()

        }
    }

    fun savePerson(personBean: PersonBean?) {
        if (personBean != null) {
            // A failing lookup also gives null, so the bean is then inserted as new. For example,
            // if a cached row has id 7 and pid 42, a new bean with pid 42 receives id 7 and its
            // save overwrites row 7.
            val cachePerson = findByPid(personBean.pid)
            if (cachePerson == null) {
                personBean.save()
            } else {
                //id相同，才能更新对应item
                personBean.setId(cachePerson.getId())
                personBean.save()
            }

        }
    }

    /**
     * 修改状态 （拒绝好友）
     *
     * @param persons 要修改的联系人
     */
    fun markPending(persons: PersonBean) {
        // State 2 puts the person in pendingPersons, normalFriends and allFriends, and keeps them
        // out of getIds.
        persons.friendState = 2
        savePerson(persons)
    }

    /**
     * 修改状态 （同意好友）
     *
     * @param persons 要修改的联系人
     */
    fun markFriend(persons: PersonBean) {
        // State 1 lists the person in normalFriends only when the row's id is greater than 0.
        persons.friendState = 1
        savePerson(persons)
    }

    /**
     * 修改状态 （删除、被删除）
     *
     * @param persons 要修改的联系人
     */
    fun markDeleted(persons: PersonBean) {
        // State 0 keeps the saved row but leaves it out of every list getter; getIds still returns
        // it.
        persons.friendState = 0
        savePerson(persons)
    }

    /**
     * 修改状态 （拉黑）
     *
     * @param persons 要修改的联系人
     */
    fun markBlocked(persons: PersonBean) {
        // State 3 lists the person in blockedPersons, allFriends and getIds.
        persons.friendState = 3
        savePerson(persons)
    }

}
