// Stand-in for io.nekohasekai.libbox.StringIterator (sing-box libbox, gomobile). Only the members the app calls.
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();
    String next();
    int len();
}
