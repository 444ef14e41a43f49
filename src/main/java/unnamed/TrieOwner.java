/*
 * Owns a trie root and checks a string range before delegating the search, rejecting null keys,
 * ranges outside the string and reversed ranges.
 */
package unnamed;

public final class TrieOwner {
	TrieNode root;

	int lookupCount = 0;

	public TrieOwner() {
		root = new TrieNode(this, '\0');
	}

public final Object find(String key, int first, int last){
	if(key == null) throw new NullPointerException("Key is null");
	if(first < 0 || last > key.length())
		throw new ArrayIndexOutOfBoundsException("Check first/last parameters");
	if(first > last)
		throw new IllegalArgumentException("first > last");
	return root.find(key, first, last);
}
}
