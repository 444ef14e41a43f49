package unnamed;

/**
 * One character of a key in a TrieOwner's tree. A node holds a value when a key ends at it.
 */
final class TrieNode {
    private final TrieOwner owner;
    private final char c;
    private Object value;
    private TrieNode[] children;
    private int childCount;

    TrieNode(TrieOwner owner, char c) {
        this.owner = owner;
        this.c = c;
        this.value = null;
        this.children = null;
        this.childCount = 0;
    }

    /**
     * Adds the path of key below this node and stores value at its last character. A null
     * argument, an empty key or a key that is already present throws, and the tree keeps the value
     * it had.
     */
    final void insert(String key, Object value) {
        if (key == null || value == null) {
            throw new NullPointerException("Key or Object are null");
        }
        if (key.length() == 0) {
            throw new IllegalArgumentException("Empty key");
        }
        TrieNode node = this;
        // One node per character, and keys that share a prefix share its nodes: inserting "ab" and
        // then "ac" adds three nodes below this one.
        for (int i = 0; i < key.length(); i++) {
            char ch = key.charAt(i);
            TrieNode next = node.getChild(ch);
            if (next == null) {
                next = new TrieNode(owner, ch);
                node.addChild(next);
            }
            node = next;
        }
        // Nodes made on the way stay in the tree when this throws; only the stored value is kept.
        if (node.value != null) {
            throw new IllegalArgumentException("Duplicate key: " + key);
        }
        node.value = value;
    }

    /**
     * Walks key[first..last) from this node and returns the value stored where the range ends, or
     * null. Each step counts one lookup on the owner.
     */
    final Object find(String key, int first, int last) {
        TrieNode node = this;
        // A character with no child ends the walk with null. When first == last, the result is
        // this node's own value.
        for (int i = first; i < last && node != null; i++) {
            // The lookup is counted before the step, so a miss counts too.
            owner.lookupCount++;
            node = node.getChild(key.charAt(i));
        }
        return node == null ? null : node.value;
    }

    /**
     * Cuts every child array of this subtree down to the number of children it holds.
     */
    final void compact() {
        // This only shrinks the array; a later addChild on a trimmed, full array doubles it again.
        if (children != null && children.length > childCount) {
            TrieNode[] trimmed = new TrieNode[childCount];
            System.arraycopy(children, 0, trimmed, 0, childCount);
            children = trimmed;
        }
        for (int i = 0; i < childCount; i++) {
            children[i].compact();
        }
    }

    private TrieNode getChild(char ch) {
        for (int i = 0; i < childCount; i++) {
            if (children[i].c == ch) {
                return children[i];
            }
        }
        return null;
    }

    private void addChild(TrieNode child) {
        if (children == null) {
            // A node starts with room for four children and then doubles: 4, 8, 16.
            children = new TrieNode[4];
        } else if (childCount == children.length) {
            TrieNode[] grown = new TrieNode[childCount * 2];
            System.arraycopy(children, 0, grown, 0, childCount);
            children = grown;
        }
        children[childCount++] = child;
    }
}
