/*
 * Holds three mutable public ints as one value, which the constructor sets together.
 */
package language.chat.meet.talk.widget.misc;

public class IntTriple {
    public int first;
    public int second;
    public int third;
    public IntTriple(int first, int second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
