// Stand-in for io.nekohasekai.libbox.Notification (sing-box libbox, gomobile).
package io.nekohasekai.libbox;

public final class Notification {
    private final String typeName;
    private final String title;
    private final String body;

    /**
     * No setters or public constructor, unlike gomobile structs.
     */
    Notification(String typeName, String title, String body) {
        this.typeName = typeName;
        this.title = title;
        this.body = body;
    }

    public String getTypeName() { return typeName; }
    public String getTitle() { return title; }
    public String getBody() { return body; }
}
