package app.io

val HEX_DIGITS: ByteArray = "0123456789abcdef".toByteArray(Charsets.UTF_8)

/**
 * newline is the index of the '\n' byte; bytes up to and including it are consumed, and the
 * terminator is not returned.
 */
fun okio.Buffer.readUtf8Line(newline: Long): String {
    // A CR just before the LF is dropped too. For "ab\r\n", newline is 3 and byte 2 is 13, so "ab"
    // is read and 2 bytes are skipped.
    if (newline > 0 && this[newline - 1] == 13.toByte()) {
        val line = readString(newline - 1, Charsets.UTF_8)
        skip(2L)
        return line
    }
    val line = readString(newline, Charsets.UTF_8)
    skip(1L)
    return line
}

/**
 * Matches the buffer's leading bytes against the okio Options trie without consuming them. Returns
 * the option index, -1 for no match, or -2 when selectTruncated is set and the buffer ends before
 * the trie decides.
 */
fun okio.Buffer.selectPrefix(options: okio.Options, selectTruncated: Boolean): Int {
    // An empty buffer cannot match anything yet.
    val head = this.head ?: return if (selectTruncated) -2 else -1
    var segment: okio.Segment? = head
    var data = head.data
    var pos = head.pos
    var limit = head.limit
    val trie = options.trie
    var offset = -1
    var trieIndex = 0

    navigateTrie@ while (true) {
        val firstByteMatch = trieIndex + 1
        // A negative node scans -n literal bytes; a non-negative node selects among n candidate
        // bytes.
        val scanOrSelect = trie[trieIndex]
        trieIndex += 2
        val prefixLen = trie[firstByteMatch]

        // prefixLen 不为 -1 时更新 offset
        if (prefixLen != -1) {
            // offset keeps the longest option already fully matched, and is returned if a later
            // byte fails.
            offset = prefixLen
        }
        if (segment == null) {
            break
        }
        var nextStep = 0

        if (scanOrSelect < 0) {
            // Scan: 依次匹配 -scanOrSelect 个字节
            val trieLimit = (-scanOrSelect) + trieIndex
            while (true) {
                val byte = data[pos++].toInt() and 255
                if (byte != trie[trieIndex++]) {
                    return offset
                }
                val scanComplete = trieIndex == trieLimit
                if (pos == limit) {
                    segment = segment!!.next!!
                    pos = segment.pos
                    data = segment.data
                    limit = segment.limit

                    // The segments form a ring, so coming back to head means every byte has been
                    // read.
                    if (segment === head) {
                        if (!scanComplete) {
                            break@navigateTrie
                        }
                        segment = null
                    }
                }
                if (scanComplete) {
                    nextStep = trie[trieIndex]
                    break
                }
            }
        } else {
            // Select: 在 scanOrSelect 个候选字节中查找当前字节
            val selectChoiceCount = scanOrSelect
            val byte = data[pos++].toInt() and 255
            val selectLimit = trieIndex + selectChoiceCount
            while (true) {
                if (trieIndex == selectLimit) {
                    return offset
                }
                if (byte == trie[trieIndex]) {
                    nextStep = trie[trieIndex + selectChoiceCount]
                    if (pos == limit) {
                        segment = segment!!.next!!
                        pos = segment.pos
                        data = segment.data
                        limit = segment.limit
                        if (segment === head) {
                            segment = null
                        }
                    }
                    break
                }
                trieIndex++
            }
        }
        // A non-negative step is an option index; a negative one is the negated trie position of
        // the next node.
        if (nextStep >= 0) {
            return nextStep
        }
        trieIndex = -nextStep
    }
    // Reached only when the buffer ran out mid-match.
    return if (selectTruncated) -2 else offset
}
