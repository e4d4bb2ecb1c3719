package language.chat.meet.talk.widget.messages

/** Told which range of list positions changed. */
interface RangeChangeNotifier {
    interface Listener {
        fun onRangeChanged(first: Int, second: Int)
    }
}
