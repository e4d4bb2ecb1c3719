package com.obdario.common.model

class PersonAdjectives {

    companion object {

        /**
         * Its length bounds the random index in PersonBean.getRandomLabelList.
         */
        private val ADJECTIVES = arrayOf(
            "Adorable",   //可爱的
            "Alluring",   //迷惑的
            "Cultured",   //有教养的
            "Dynamic",    //动态的
            "Energetic",  //有活力的
            "Glamorous",  //抚媚的
            "Lovely",     //可爱的
            "Pleasant",   //令人愉快的
            "Plucky",     //勇敢的
            "Thoughtful", //体贴的
            "Vivacious", //活泼活泼
            "Slim",//苗条
            "Diligent",//勤奋
            "Confident",//自信
            "Cheerful",//快乐的欢呼
            "Gentle",//温文尔雅
            "Friendly",//友善的
            "Promising"//有希望
        )

        /**
         * The shared array itself is returned, so a write by a caller changes it for everyone.
         */
        fun getAdjectives(): Array<String> {
            return ADJECTIVES
        }
    }
}
